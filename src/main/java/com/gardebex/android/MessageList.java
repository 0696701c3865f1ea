/*
 * Shows the message thread for one friend, or for one group when a group id is passed in, and lets
 * the user write to it or delete it. onCreate reads the intent extras and calls getData, which
 * fetches "message/list" and shows the result bottom-anchored in a SimpleTextListAdapter. The
 * options menu depends on whether groupId is null. Writing a message runs TextEntryActivity for a
 * result; onActivityResult posts the text and then calls getData again. Every request shares the
 * progressDialog field: it is shown before the request and dismissed in the success handler, for
 * getData and the group delete also when the request fails.
 */
package com.gardebex.android;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.gardebex.android.network.HTTPRequestHelper;
import com.gardebex.android.network.SimpleTextListAdapter;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageList extends ListActivity {
	/**
	 * Set in onCreate by casting the application context, so the app's Application class must be
	 * MainApplication or the cast throws.
	 */
	MainApplication mainApp = null;
	private String friendId;
	/**
	 * Null means this is a one-to-one friend thread. This null check picks the menu items, and the
	 * value is also sent with every message request.
	 */
	private String groupId;
	private String friendName;
	/**
	 * Request code passed to startActivityForResult for the text entry screen and matched again in
	 * onActivityResult.
	 */
	private static final int NEW_MESSAGE = 11;
	/**
	 * name of friendId for INTENT start
	 */
	public static final String	INTENT_ACTION_FRIEND_ID				= "INTENT_ACTION_MESSAGELIST_FRIEND_ID";
	/**
	 * name of groupId for INTENT start
	 */
	public static final String	INTENT_ACTION_GROUP_ID				= "INTENT_ACTION_MESSAGELIST_GROUP_ID";
	/**
	 * name of friendName for INTENT start
	 */
	public static final String	INTENT_ACTION_FRIEND_NAME			= "INTENT_ACTION_MESSAGELIST_FRIEND_NAME";
	/**
	 * name of approved for INTENT start
	 */
	public static final String	INTENT_ACTION_FRIEND_APPROVED		= "INTENT_ACTION_MESSAGELIST_FRIEND_APPROVED";
	/**
	 * One dialog reference shared by getData, the message post and the group delete. Each new
	 * request overwrites it, so only the latest dialog is reachable for dismissal.
	 */
	private ProgressDialog progressDialog;

	/*
	 * Activity events
	 */
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainApp = (MainApplication)this.getApplicationContext();
		Intent i = getIntent();
		friendId = i.getStringExtra(INTENT_ACTION_FRIEND_ID);
		groupId = i.getStringExtra(INTENT_ACTION_GROUP_ID);
		friendName = i.getStringExtra(INTENT_ACTION_FRIEND_NAME);
		Log.d("Gardebex", "MessageList" + friendId);

		setTitle(friendName);
		getListView().setStackFromBottom(true);
		// The layout must supply the list and an empty view that is a TextView, because the next
		// statement casts the empty view to set the help text.
		setContentView(R.layout.basic_list);
		((TextView) getListView().getEmptyView()).setText(R.string.message_help);

		registerForContextMenu(getListView());

		getData();
	}

	/**
	 * Sends fid and gid as query parameters (either may be null) and, on success, replaces the
	 * whole adapter with the response's "data" array. Called from onCreate, from the Refresh menu
	 * item and after a message is sent.
	 */
	public void getData() {
		progressDialog = ProgressDialog.show(this, "working . . .", "get Data");
		HTTPRequestHelper helper = new HTTPRequestHelper(
				this.getApplicationContext());
		RequestParams params = new RequestParams();
		params.put("fid", friendId);
		params.put("gid",groupId);
		helper.performRESTGet("message", "list", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject obj) {
						try {
							// Dismissed before parsing, so the dialog also closes when the
							// response has no "data" array and the JSONException path is taken.
							progressDialog.dismiss();
							JSONArray items = obj.getJSONArray("data");
							setListAdapter(new SimpleTextListAdapter(
									MessageList.this, items));
							// Bottom stacking is applied again once an adapter is attached,
							// keeping the list anchored to its last rows.
							getListView().setStackFromBottom(true);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFinish() {
						// also after a failed request
						progressDialog.dismiss();
					}
				});
	}

	/**
	 * Menue definieren
	 */
	private static final int MENU_REFRESH = Menu.FIRST + 4;
	private static final int MENU_WRITE_MESSAGE = Menu.FIRST + 5;
	private static final int MENU_FRIEND_ON_MAP = Menu.FIRST + 6;
	/**
	 * Ids are offsets from Menu.FIRST and must stay distinct, because onMenuItemSelected
	 * dispatches on them in one switch.
	 */
	private static final int MENU_DELETE_FRIEND = Menu.FIRST + 1;
	private static final int MENU_DELETE_GROUP = Menu.FIRST + 2;
	private static final int MENU_ADD_GROUPFRIENDS = Menu.FIRST + 3;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(4, MENU_REFRESH, Menu.NONE, "Refresh")
		.setIcon(R.drawable.ic_menu_refresh);
		menu.add(4, MENU_WRITE_MESSAGE, Menu.NONE,"Write Message").setIcon(
				android.R.drawable.ic_menu_edit);
		// A friend thread offers Delete Friend. A group thread offers Add Friends and Delete Group
		// instead. Refresh and Write Message are always present.
		if(groupId==null){
			menu.add(4, MENU_DELETE_FRIEND, Menu.NONE,"Delete Friend").setIcon(
			android.R.drawable.ic_menu_delete);
		}else{
			menu.add(4, MENU_ADD_GROUPFRIENDS, Menu.NONE,"Add Friends").setIcon(
			android.R.drawable.ic_menu_add);
			menu.add(4, MENU_DELETE_GROUP, Menu.NONE,"Delete Group").setIcon(
			android.R.drawable.ic_menu_delete);
		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		AlertDialog.Builder alertbox;
		Intent i;
		Intent textEntry;
		switch (item.getItemId()) {
		case MENU_DELETE_FRIEND:
			alertbox = new AlertDialog.Builder(this);
			alertbox.setMessage(getResources().getString(
							R.string.friend_dialog_delete_title, friendName));

			// DeleteFriendDialog handles the Yes click with this friend's id. The No button has a
			// null listener, so it only closes the dialog.
			alertbox.setPositiveButton("Yes", new DeleteFriendDialog(this,
							friendId));

			alertbox.setNegativeButton("No", null);
			alertbox.show();
			break;
		case MENU_DELETE_GROUP:
			alertbox = new AlertDialog.Builder(this);
			alertbox.setMessage(getResources().getString(
							R.string.group_dialog_delete_title, friendName));

			// The group delete is handled by the inner listener below, which reads groupId from
			// this activity.
			alertbox.setPositiveButton("Yes",
					new MessageList.DeleteGroupDialogInnerClass(MessageList.this));

			alertbox.setNegativeButton("No", null);
			alertbox.show();
			break;
		case MENU_REFRESH:
			getData();
			break;
		case MENU_ADD_GROUPFRIENDS:
			  // GroupFriendList receives the group id and display name under this class's extra
			  // keys.
			  i = new Intent(this, GroupFriendList.class);
			  i.putExtra(INTENT_ACTION_GROUP_ID, groupId);
			  i.putExtra(INTENT_ACTION_FRIEND_NAME,friendName);
			  startActivity(i);
			break;
		case MENU_WRITE_MESSAGE:
			textEntry = new Intent(this, TextEntryActivity.class);
			textEntry.putExtra("title", "Write a Message");
			// The entered text comes back in onActivityResult under NEW_MESSAGE, as the "value"
			// extra.
			startActivityForResult(textEntry, NEW_MESSAGE);
			TrackingController.trackEvent("/chat/write");
			break;
		case MENU_FRIEND_ON_MAP:
			Intent mapIntent = new Intent(this, Gardebex.class);
			mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mapIntent.putExtra(Gardebex.INTENT_GARDEBEX_FOCUS, Gardebex.INTENT_GARDEBEX_FOCUS_MAP);
			getApplicationContext().startActivity(mapIntent);
			TrackingController.trackEvent("/chat/map");
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Handles the Yes click of the group delete dialog. It posts dbId=groupId to "group/delete".
	 * On success the server's "msg" is shown and the main Gardebex screen is opened; on failure
	 * only the message is shown. activity is always MessageList.this here, so
	 * activity.progressDialog is the same shared field.
	 */
	private class DeleteGroupDialogInnerClass implements
			DialogInterface.OnClickListener {
		MessageList activity;

		public DeleteGroupDialogInnerClass(MessageList activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			RequestParams params = new RequestParams();
			params.put("dbId", groupId);
			activity.progressDialog = ProgressDialog.show(MessageList.this,
						"working . . .", "sending Data", true, true);
			HTTPRequestHelper helper = new HTTPRequestHelper(
					MessageList.this.getApplicationContext());
			helper.performRESTPost("group", "delete", params,
						new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(JSONObject res) {
								try {
									activity.progressDialog.dismiss();
									if (res.getBoolean("success")) {
										Constants.showMessage(
												MessageList.this, res
														.getString("msg"));
										startActivity(new Intent(MessageList.this, Gardebex.class));
									} else {
										Constants.showMessage(
												MessageList.this, res
														.getString("msg"));
									}
								} catch (JSONException e) {
									Log.e("JSONException:", e.getMessage());
								}

							}

							@Override
							public void onFinish() {
								// also after a failed request
								activity.progressDialog.dismiss();
							}
						});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
					Intent data) {

		switch (requestCode) {
		case NEW_MESSAGE:
			// A null intent or an empty "value" sends nothing.
			if (data != null) {
				String value = data.getStringExtra("value");
				if (value != null && value.length() > 0) {
					TrackingController.trackEvent("/chat/write");
					RequestParams params = new RequestParams();
					params.put("friendId", friendId);
					params.put("groupId", groupId);
					params.put("text", value);
					progressDialog = ProgressDialog.show(this, "working . . .",
							"sending Data", true, true);
					HTTPRequestHelper helper = new HTTPRequestHelper(
							this.getApplicationContext());
					// Posts friendId, groupId and text to "message/detail". A successful reply
					// triggers getData, which opens a fresh progress dialog and reloads the
					// thread.
					helper.performRESTPost("message", "detail", params,
							new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(JSONObject res) {
									try {
										progressDialog.dismiss();
										if (res.getBoolean("success")) {
											Constants.showMessage(
													MessageList.this, res
															.getString("msg"));
											getData();
										} else {
											Constants.showMessage(
													MessageList.this, res
															.getString("msg"));
										}
									} catch (JSONException e) {
										Log.e("JSONException:", e.getMessage());
									}

								}
							});
				}
			}
			break;
		default:
			break;
		}
	}



}
