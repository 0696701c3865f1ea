/*
 * Robolectric tests for the friends tab against the test server, with the device's contacts served
 * by a stub provider. The test invites a contact, confirms another user's invitation, shows a
 * friend with a position on the map, opens a thread and deletes a pending invitation. Each step
 * that reloads the list waits until every row is laid out before it looks rows up by name. The
 * test finishes with a refused reload to check that its progress dialog closes.
 */
package com.gardebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 9: the friends tab. */
@RunWith(RobolectricTestRunner.class)
public class FriendTest {
	private String email;

	/** The device's contacts: contact 1 has a phone and an email, contact 2 only a phone. */
	public static class ContactsOfTheDevice extends Host.DeviceProvider {
		/**
		 * Static so the test can set it before the app queries a new provider instance; it stays
		 * null until set.
		 */
		static String contactEmail;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Contact lookups under "/contacts/" get one row with the id and "Contact <id>" as the
			// name; all other queries get a single "data1" column.
			String path = uri.getPath();
			if (path.startsWith("/contacts/")) {
				MatrixCursor contact = new MatrixCursor(new String[] { "_id", "display_name" });
				contact.addRow(new Object[] { uri.getLastPathSegment(), "Contact " + uri.getLastPathSegment() });
				return contact;
			}
			MatrixCursor data = new MatrixCursor(new String[] { "data1" });
			// Every contact has a phone, but an email row is given only when the first selection
			// argument is "1", so contact 2 has no email.
			if (path.endsWith("/phones")) {
				data.addRow(new Object[] { "0612345678" });
			} else if ("1".equals(args[0])) {
				data.addRow(new Object[] { contactEmail });
			}
			return data;
		}
	}

	@Before
	public void setUp() throws Exception {
		Host.startServer();
		email = Host.newEmail("befriender");
		Host.logIn(email);
		// Registered under the contacts authority so the app's contact queries reach this stub.
		Robolectric.setupContentProvider(ContactsOfTheDevice.class, ContactsContract.AUTHORITY);
	}

	private FriendTab openFriends() throws Exception {
		Gardebex gardebex = Robolectric.buildActivity(Gardebex.class).setup().get();
		// Tab 4 must hold a FriendTab, or the cast fails.
		gardebex.tabHost.setCurrentTab(4);
		FriendTab friends = (FriendTab) gardebex.getLocalActivityManager().getCurrentActivity();
		Host.await(() -> friends.getListAdapter() != null);
		return friends;
	}

	private static void reloaded(FriendTab friends, Runnable action) throws Exception {
		Host.reloaded(friends, action);
		// Also waits until every row is laid out, since row() searches only laid-out children.
		Host.await(() -> friends.getListView().getChildCount() == friends.getListAdapter().getCount());
	}

	/**
	 * The add item must start a contact pick for a result; the picked contact URI is then returned
	 * as if the user chose it.
	 */
	private static void pick(FriendTab friends, String contact) {
		friends.findViewById(R.id.action_bar_add).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(friends).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_TYPE, picker.intent.getType());
		shadowOf(friends).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
				.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contact)));
	}

	/** The row of the friend with that name. */
	private static View row(FriendTab friends, String name) {
		// Throws an AssertionError when no laid-out row has that name, which fails the test.
		for (int i = 0; i < friends.getListView().getChildCount(); i++) {
			View row = friends.getListView().getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.item_name)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no row of " + name);
	}

	/**
	 * Checks the question of the latest dialog, then answers it with the positive button.
	 */
	private static void yes(String expectedQuestion) {
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(expectedQuestion, shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void invitesFromContactsConfirmsDeletesAndShowsOnMap() throws Exception {
		FriendTab friends = openFriends();
		assertEquals(0, friends.getListAdapter().getCount());
		assertEquals(friends.getString(R.string.friend_help), ((TextView) friends.getListView().getEmptyView()).getText());

		// a contact without email is refused here, one with email is invited
		pick(friends, "2");
		// A contact without an email is refused with a message and nothing is sent.
		assertEquals(friends.getString(R.string.friend_no_email), Host.awaitMessage());
		ContactsOfTheDevice.contactEmail = Host.newEmail("contact");
		reloaded(friends, () -> pick(friends, "1"));
		assertEquals(1, friends.getListAdapter().getCount());
		View invited = row(friends, "Contact 1");
		// The user's own pending invitation shows "Invitation sent" and keeps button 1 for
		// deleting it.
		assertEquals("Invitation sent", ((TextView) invited.findViewById(R.id.item_description)).getText());
		assertEquals(View.VISIBLE, invited.findViewById(R.id.item_button1).getVisibility());

		// another user's invitation is confirmed, a name with a percent sign too; without a position
		// the friend is not on the map
		String asker = Host.newEmail("100%asker");
		// The name keeps the '%' and must come through unchanged in the row and in the dialog
		// text.
		String askerName = asker.substring(0, asker.indexOf('@'));
		Host.register(asker);
		Host.call(asker, "friend/addfriend", "friendId", Host.register(email));
		reloaded(friends, () -> friends.findViewById(R.id.action_bar_refresh).performClick());
		// Button 1 of the incoming invitation asks to delete it; the negative answer keeps it, and
		// button 2 then confirms it.
		row(friends, askerName).findViewById(R.id.item_button1).performClick();
		AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(friends.getString(R.string.friend_dialog_delete_title, askerName), shadowOf(delete).getMessage().toString());
		delete.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		reloaded(friends, () -> {
			row(friends, askerName).findViewById(R.id.item_button2).performClick();
			yes(friends.getString(R.string.friend_dialog_confirm_title, askerName));
		});
		// After the reload the approved asker is adapter row 1.
		JSONObject approved = (JSONObject) friends.getListAdapter().getItem(1);
		assertEquals(1, approved.getInt("approved"));
		// Without a position, an approved friend's button 2 is hidden.
		assertEquals(View.GONE, row(friends, askerName).findViewById(R.id.item_button2).getVisibility());

		// with a position, south of the equator too, the friend is shown on the map
		Host.call(asker, "user_position/detail", "latitude", "-33.75", "longitude", "151.25");
		reloaded(friends, () -> friends.findViewById(R.id.action_bar_refresh).performClick());
		Button onMap = (Button) row(friends, askerName).findViewById(R.id.item_button2);
		assertEquals(friends.getString(R.string.friend_button_onmap), onMap.getText().toString());
		assertEquals(View.GONE, row(friends, askerName).findViewById(R.id.item_button1).getVisibility());
		onMap.performClick();
		// The map is started from the application context, so its intent is read from the
		// application's shadow.
		Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Gardebex.INTENT_GARDEBEX_FOCUS_MAP, map.getIntExtra(Gardebex.INTENT_GARDEBEX_FOCUS, 0));
		// Starting the tab screen with that intent opens the map tab, centred on the friend:
		// -33.75 degrees becomes -33.75 × 1E6 = -33750000 in microdegrees.
		Gardebex gardebex = Robolectric.buildActivity(Gardebex.class, map).setup().get();
		MapTab mapTab = (MapTab) gardebex.getLocalActivityManager().getCurrentActivity();
		assertEquals(-33750000, ((com.google.android.maps.MapView) mapTab.findViewById(R.id.map_view))
				.getMapCenter().getLatitudeE6());

		// a tap opens the thread
		row(friends, askerName).performClick();
		Intent thread = shadowOf(friends).getNextStartedActivity();
		assertEquals(MessageList.class.getName(), thread.getComponent().getClassName());
		assertEquals(approved.getString("fid"), thread.getStringExtra(MessageList.INTENT_ACTION_FRIEND_ID));

		// the pending invitation is deleted
		row(friends, "Contact 1").findViewById(R.id.item_button1).performClick();
		yes(friends.getString(R.string.friend_dialog_delete_title, "Contact 1"));
		assertEquals("Contact 1 is no longer your friend", Host.awaitMessage());
		assertFalse(Host.text(email, "friend/list").contains("Contact 1"));
		assertTrue(Host.text(email, "friend/list").contains(askerName));

		// a refused reload closes its progress dialog
		Host.refuseApp();
		friends.findViewById(R.id.action_bar_refresh).performClick();
		Host.awaitLoaded();
	}
}
