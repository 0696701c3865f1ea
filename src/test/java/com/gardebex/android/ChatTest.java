/*
 * Robolectric tests for the chat tab and for MessageList threads of friends and of groups. Each
 * test starts the test server, signs in a fresh user and befriends a second registered user. The
 * screens are driven through menu items, action bar items and list clicks, and the outcome is
 * checked both on screen and through direct server calls with Host. Tests finish with the app
 * refused and then wait for loading to end, so a failed reload must also close its progress
 * dialog.
 */
package com.gardebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 7 and 8: the chat tab and message threads of friends and groups. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private String email;
	private String friend;
	private String friendId;
	private String friendName;

	@Before
	public void setUp() throws Exception {
		Host.startServer();
		email = Host.newEmail("chatter");
		Host.logIn(email);
		friend = Host.newEmail("friend");
		friendId = Host.register(friend);
		// Screens show a friend by the part of the email before '@', so the expected name is
		// derived the same way.
		friendName = friend.substring(0, friend.indexOf('@'));
		Host.befriend(email, friend, friendId);
		// every screen is reached from the tab screen, which starts the tracking
		Robolectric.buildActivity(Gardebex.class).setup();
	}

	/**
	 * Joins each row's "message" with a trailing ';', so rows "one" and "two" give "one;two;" and
	 * an empty adapter gives "".
	 */
	private static String messages(ListAdapter adapter) {
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			texts.append(((JSONObject) adapter.getItem(i)).optString("message")).append(';');
		}
		return texts.toString();
	}

	@Test
	public void chatTabListsTheLastMessagePerFriendAndOpensTheThread() throws Exception {
		Gardebex gardebex = Robolectric.buildActivity(Gardebex.class).setup().get();
		// Tab 3 must hold a ChatTab, or the cast below fails.
		gardebex.tabHost.setCurrentTab(3);
		ChatTab chat = (ChatTab) gardebex.getLocalActivityManager().getCurrentActivity();
		// The list is filled by an asynchronous request, so the test waits for the adapter before
		// reading it.
		Host.await(() -> chat.getListAdapter() != null);
		assertEquals(0, chat.getListAdapter().getCount());
		assertEquals(chat.getString(R.string.chat_help), ((TextView) chat.getListView().getEmptyView()).getText());

		// The friend writes first and the user answers, so the chat row must show the later
		// message only.
		Host.call(friend, "message/detail", "friendId", Host.register(email), "text", "Hi there");
		Host.call(email, "message/detail", "friendId", friendId, "text", "Hello back");
		Host.reloaded(chat, () -> chat.findViewById(R.id.action_bar_refresh).performClick());
		assertEquals("Hello back;", messages(chat.getListAdapter()));
		// Row views are laid out after the adapter is set, so the test waits for a child before
		// reading its name.
		Host.await(() -> chat.getListView().getChildCount() > 0);
		assertEquals(friendName, ((TextView) chat.getListView().getChildAt(0).findViewById(R.id.item_name)).getText());

		chat.getListView().performItemClick(chat.getListView().getChildAt(0), 0, 0);
		Intent thread = shadowOf(chat).getNextStartedActivity();
		assertEquals(MessageList.class.getName(), thread.getComponent().getClassName());
		assertEquals(friendId, thread.getStringExtra(MessageList.INTENT_ACTION_FRIEND_ID));
		assertEquals(friendName, thread.getStringExtra(MessageList.INTENT_ACTION_FRIEND_NAME));

		// a refused reload closes its progress dialog
		Host.refuseApp();
		chat.findViewById(R.id.action_bar_refresh).performClick();
		Host.awaitLoaded();
	}

	/** Writes through the menu and TextEntryActivity; returns the text entry screen used. */
	private static TextEntryActivity write(MessageList thread, String text, boolean done) {
		// Menu item 6 starts the text entry for a result; the entry screen's result code and
		// intent are handed back with receiveResult.
		shadowOf(thread).clickMenuItem(6);
		ShadowActivity.IntentForResult entry = shadowOf(thread).getNextStartedActivityForResult();
		TextEntryActivity textEntry = Robolectric.buildActivity(TextEntryActivity.class, entry.intent).setup().get();
		((EditText) textEntry.findViewById(R.id.text)).setText(text);
		textEntry.findViewById(done ? R.id.btnDone : R.id.btnCancel).performClick();
		// Done and Cancel both finish the entry screen; only Done sets a result.
		assertTrue(textEntry.isFinishing());
		shadowOf(thread).receiveResult(entry.intent, shadowOf(textEntry).getResultCode(),
				shadowOf(textEntry).getResultIntent());
		return textEntry;
	}

	@Test
	public void friendThreadListsWritesAndDeletesTheFriend() throws Exception {
		Intent intent = new Intent().putExtra(MessageList.INTENT_ACTION_FRIEND_ID, friendId)
				.putExtra(MessageList.INTENT_ACTION_FRIEND_NAME, friendName);
		MessageList thread = Robolectric.buildActivity(MessageList.class, intent).setup().get();
		Host.await(() -> thread.getListAdapter() != null);
		assertEquals(thread.getString(R.string.message_help), ((TextView) thread.getListView().getEmptyView()).getText());
		assertEquals(friendName, thread.getTitle());

		Host.call(friend, "message/detail", "friendId", Host.register(email), "text", "one");
		Host.reloaded(thread, () -> shadowOf(thread).clickMenuItem(5));
		assertEquals("one;", messages(thread.getListAdapter()));
		// Threads stack from the bottom so the newest message sits at the end.
		assertTrue(thread.getListView().isStackFromBottom());

		TextEntryActivity entry = write(thread, "two", true);
		// The entry title is set by the thread, and the extra shows it on the entry screen.
		assertEquals("Write a Message", entry.getTitle());
		assertEquals("Message sent", Host.awaitMessage());
		Host.await(() -> thread.getListAdapter().getCount() == 2);
		assertEquals("one;two;", messages(thread.getListAdapter()));
		// A cancelled entry and an empty text must both send nothing; the pause lets any stray
		// request arrive before the count of 2 is checked on the server.
		write(thread, "never", false);
		write(thread, "", true);
		Thread.sleep(200);
		assertEquals(2, Host.call(email, "message/list", "fid", friendId).getJSONArray("data").length());

		// Menu item 2 asks to delete the friend; confirming it returns to the tab screen.
		shadowOf(thread).clickMenuItem(2);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(thread.getString(R.string.friend_dialog_delete_title, friendName), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(friendName + " is no longer your friend", Host.awaitMessage());
		assertEquals(Gardebex.class.getName(), shadowOf(thread).getNextStartedActivity().getComponent().getClassName());
		assertFalse(Host.text(email, "friend/list").contains(friendName));

		Host.refuseApp();
		shadowOf(thread).clickMenuItem(5);
		Host.awaitLoaded();
	}

	@Test
	public void groupThreadAddsFriendsAndDeletesTheGroup() throws Exception {
		// The group is created on the server directly; being the user's only group, it is the
		// first in the list.
		Host.call(email, "group/detail", "name", "Hikers");
		String groupId = Host.call(email, "group/list").getJSONArray("data").getJSONObject(0).getString("id");
		Intent intent = new Intent().putExtra(MessageList.INTENT_ACTION_GROUP_ID, groupId)
				.putExtra(MessageList.INTENT_ACTION_FRIEND_NAME, "Hikers");
		MessageList thread = Robolectric.buildActivity(MessageList.class, intent).setup().get();
		Host.await(() -> thread.getListAdapter() != null);

		write(thread, "Saturday?", true);
		assertEquals("Message sent", Host.awaitMessage());
		Host.await(() -> thread.getListAdapter().getCount() == 1);

		// Menu item 4 opens the group's member screen with the same group id.
		shadowOf(thread).clickMenuItem(4);
		Intent members = shadowOf(thread).getNextStartedActivity();
		assertEquals(GroupFriendList.class.getName(), members.getComponent().getClassName());
		assertEquals(groupId, members.getStringExtra(MessageList.INTENT_ACTION_GROUP_ID));

		// Menu item 3 asks to delete the group, and confirming it leaves the user with no groups.
		shadowOf(thread).clickMenuItem(3);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(thread.getString(R.string.group_dialog_delete_title, "Hikers"), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Group Hikers deleted", Host.awaitMessage());
		assertEquals(Gardebex.class.getName(), shadowOf(thread).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, Host.call(email, "group/list").getJSONArray("data").length());
	}
}
