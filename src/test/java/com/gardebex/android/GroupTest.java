/*
 * Robolectric tests for the groups tab and for GroupFriendList, the screen where a group's members
 * are chosen. The first test names groups through the add item and TextEntryActivity, reloads and
 * opens a group's thread. The second builds a group owned by another user, a befriended friend and
 * a pending asker, then ticks the friend in and out and confirms the asker. Results are checked on
 * screen and through server calls; each test ends with a refused reload that must close its
 * progress dialog.
 */
package com.gardebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 10 and 11: the groups tab and a group's members. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {
	private String email;

	@Before
	public void setUp() throws Exception {
		Host.startServer();
		email = Host.newEmail("organiser");
		Host.logIn(email);
	}

	/** Names a new group through the add item and TextEntryActivity. */
	private static void add(GroupTab groups, String name) {
		// The add item must start TextEntryActivity for a result, titled with the add_item text.
		groups.findViewById(R.id.action_bar_add).performClick();
		ShadowActivity.IntentForResult entry = shadowOf(groups).getNextStartedActivityForResult();
		TextEntryActivity text = Robolectric.buildActivity(TextEntryActivity.class, entry.intent).setup().get();
		assertEquals(groups.getString(R.string.add_item), text.getTitle());
		((EditText) text.findViewById(R.id.text)).setText(name);
		text.findViewById(R.id.btnDone).performClick();
		// Hands the entry screen's result code and intent back as the system would.
		shadowOf(groups).receiveResult(entry.intent, shadowOf(text).getResultCode(), shadowOf(text).getResultIntent());
	}

	@Test
	public void groupsAreListedCreatedAndOpened() throws Exception {
		Gardebex gardebex = Robolectric.buildActivity(Gardebex.class).setup().get();
		// Tab 5 must hold a GroupTab, or the cast fails.
		gardebex.tabHost.setCurrentTab(5);
		GroupTab groups = (GroupTab) gardebex.getLocalActivityManager().getCurrentActivity();
		Host.await(() -> groups.getListAdapter() != null);
		assertEquals(0, groups.getListAdapter().getCount());
		assertEquals(groups.getString(R.string.group_help), ((TextView) groups.getListView().getEmptyView()).getText());
		// The title is checked where the action bar shows it.
		assertEquals(groups.getString(R.string.title_group), ((TextView) groups.findViewById(
				com.sybevo.android.greendroid.R.id.gd_action_bar_title)).getText().toString());

		// Each successful load sets a new adapter, so comparing with this instance tells when the
		// list has been fetched again.
		ListAdapter before = groups.getListAdapter();
		// A name of only spaces trims to nothing, so no group must be created; the pause gives any
		// stray request time to arrive first.
		add(groups, "  ");
		Thread.sleep(200);
		assertEquals(0, Host.call(email, "group/list").getJSONArray("data").length());
		add(groups, "Hikers");
		Host.await(() -> groups.getListAdapter() != before && groups.getListAdapter().getCount() == 1);
		JSONObject group = (JSONObject) groups.getListAdapter().getItem(0);
		assertEquals("Hikers", group.getString("name"));

		// A group made on the server shows only after a refresh.
		Host.call(email, "group/detail", "name", "Cyclists");
		Host.reloaded(groups, () -> groups.findViewById(R.id.action_bar_refresh).performClick());
		assertEquals(2, groups.getListAdapter().getCount());

		Host.await(() -> groups.getListView().getChildCount() == 2);
		// Row 0 is Hikers, so its id and name must reach the thread.
		groups.getListView().performItemClick(groups.getListView().getChildAt(0), 0, 0);
		Intent thread = shadowOf(groups).getNextStartedActivity();
		assertEquals(MessageList.class.getName(), thread.getComponent().getClassName());
		assertEquals(group.getString("id"), thread.getStringExtra(MessageList.INTENT_ACTION_GROUP_ID));
		assertEquals("Hikers", thread.getStringExtra(MessageList.INTENT_ACTION_FRIEND_NAME));

		// a refused reload closes its progress dialog
		Host.refuseApp();
		groups.findViewById(R.id.action_bar_refresh).performClick();
		Host.awaitLoaded();
	}

	@Test
	public void membersAreTickedInAndOutAndPendingFriendsConfirmed() throws Exception {
		// without friends, one's own group has nobody to add
		Host.call(email, "group/detail", "name", "Solo");
		// The only group, Solo, is the first in the list.
		String soloId = Host.call(email, "group/list").getJSONArray("data").getJSONObject(0).getString("id");
		GroupFriendList empty = Robolectric.buildActivity(GroupFriendList.class,
				new Intent().putExtra(MessageList.INTENT_ACTION_GROUP_ID, soloId)).setup().get();
		Host.await(() -> empty.getListAdapter() != null);
		// With no friends the member list is empty and shows its help text.
		assertEquals(empty.getString(R.string.groupfriend_help), ((TextView) empty.getListView().getEmptyView()).getText());

		// a member who did not make the group adds friends to it too
		String owner = Host.newEmail("owner");
		String emailId = Host.register(email);
		Host.register(owner);
		Host.befriend(owner, email, emailId);
		Host.call(owner, "group/detail", "name", "Hikers");
		String groupId = Host.call(owner, "group/list").getJSONArray("data").getJSONObject(0).getString("id");
		// The owner adds the user to Hikers with state "yes", making the user a member who did not
		// create the group.
		Host.call(owner, "group/addfriend", "groupId", groupId, "friendId", emailId, "state", "yes");
		Intent intent = new Intent().putExtra(MessageList.INTENT_ACTION_GROUP_ID, groupId)
				.putExtra(MessageList.INTENT_ACTION_FRIEND_NAME, "Hikers");
		// The user now has an approved friend and, from the asker, a pending invitation.
		String friend = Host.newEmail("member");
		String friendId = Host.register(friend);
		Host.befriend(email, friend, friendId);
		String asker = Host.newEmail("asker");
		Host.register(asker);
		Host.call(asker, "friend/addfriend", "friendId", Host.register(email));

		GroupFriendList members = Robolectric.buildActivity(GroupFriendList.class, intent).setup().get();
		ListView list = members.getListView();
		// Three rows are expected; below, row 1 is the friend's and row 2 the asker's.
		Host.await(() -> members.getListAdapter() != null && list.getChildCount() == 3);
		assertEquals("Hikers", members.getTitle());
		// The friend is not yet in the group, so the box starts unticked.
		CheckBox box = (CheckBox) list.getChildAt(1).findViewById(R.id.bcheck);
		assertFalse(box.isChecked());

		// ticked in, the friend lists the group and reads its thread; ticked out, no more
		box.performClick();
		String friendName = friend.substring(0, friend.indexOf('@'));
		assertEquals(friendName + " added to Hikers", Host.awaitMessage());
		// Ticked in, the friend lists the group and can read its messages; ticked out, the message
		// is gone from the friend's view.
		assertTrue(Host.text(friend, "group/list").contains("Hikers"));
		Host.call(email, "message/detail", "groupId", groupId, "text", "Saturday?");
		assertTrue(Host.text(friend, "message/list", "gid", groupId).contains("Saturday?"));
		box.performClick();
		assertEquals(friendName + " removed from Hikers", Host.awaitMessage());
		assertFalse(Host.text(friend, "message/list", "gid", groupId).contains("Saturday?"));

		// a pending row confirms the friend, an approved row opens the friend's thread
		String askerName = asker.substring(0, asker.indexOf('@'));
		// Clicking the pending row asks to confirm the asker, and confirming reloads the list.
		Host.reloaded(members, () -> {
			list.performItemClick(list.getChildAt(2), 2, 2);
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(members.getString(R.string.friend_dialog_confirm_title, askerName),
					shadowOf(ask).getMessage().toString());
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		});
		// After the reload the asker's row is approved.
		assertEquals(1, ((JSONObject) members.getListAdapter().getItem(2)).getInt("approved"));

		// An approved row opens the friend's thread instead of a dialog.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent thread = shadowOf(members).getNextStartedActivity();
		assertEquals(MessageList.class.getName(), thread.getComponent().getClassName());
		assertEquals(friendId, thread.getStringExtra(MessageList.INTENT_ACTION_FRIEND_ID));

		// Menu item 5 reloads the member list.
		Host.reloaded(members, () -> shadowOf(members).clickMenuItem(5));

		// a refused reload closes its progress dialog
		Host.refuseApp();
		shadowOf(members).clickMenuItem(5);
		Host.awaitLoaded();
	}
}
