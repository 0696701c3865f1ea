/*
 * Lists the members of one group, fetched from "group"/"friendlist" with the group id taken from
 * the launching intent. Tapping a member whose "approved" is 0 asks for confirmation, and on yes
 * posts to "friend"/"acceptfriend" and reloads the list. Tapping an approved member opens
 * MessageList for that friend. Refresh comes from the options menu. The progressDialog field is
 * shared by getData, the confirm listener and their callbacks.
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
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardebex.android.network.GroupFriendListAdapter;
import com.gardebex.android.network.HTTPRequestHelper;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupFriendList extends ListActivity {

	private String title;
	private String groupId;
	/**
	 * Menu.FIRST + 4, which is 5; it is used only to match the item in onMenuItemSelected.
	 */
	private static final int MENU_REFRESH = Menu.FIRST + 4;
	int PICK_CONTACT;
	private ProgressDialog progressDialog;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		
		
		// Both values come from the caller's intent, and the friend-name key carries the group's
		// title here.
		title = i.getStringExtra("INTENT_ACTION_MESSAGELIST_FRIEND_NAME");
		groupId = i.getStringExtra("INTENT_ACTION_MESSAGELIST_GROUP_ID");
		setTitle(title);
		
		setContentView(R.layout.basic_list);

		((TextView) getListView().getEmptyView()).setText(R.string.groupfriend_help);

		registerForContextMenu(getListView());
		getData();
		
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		JSONObject item = (JSONObject) getListView().getItemAtPosition(position);
		
		
		// optInt gives 0 when "approved" is missing or not a number, so such rows also take the
		// confirm path.
		if(item.optInt("approved") == 0){
		
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			
			alertbox.setMessage(getResources().getString(R.string.friend_dialog_confirm_title,item.optString("name")));

			// Yes runs the accept request. No has a null listener, so that button only closes the
			// dialog.
			alertbox.setPositiveButton("Yes", new ConfirmFriendDialogInnerClass(this, item));
			
			alertbox.setNegativeButton("No", null);

			alertbox.show();
		} else {
			Intent i = new Intent(this, MessageList.class);
			i.putExtra("INTENT_ACTION_MESSAGELIST_FRIEND_ID", item.optString("fid"));
			i.putExtra("INTENT_ACTION_MESSAGELIST_FRIEND_NAME", item.optString("name"));
			i.putExtra("INTENT_ACTION_MESSAGELIST_FRIEND_APPROVED", item.optString("approved"));
			startActivity(i);
		}
	}

	public void getData() {

		progressDialog = ProgressDialog.show(this, "working . . .",
				"get Data");
		HTTPRequestHelper helper = new HTTPRequestHelper(
				getApplicationContext());
		RequestParams params = new RequestParams();
		// The gid parameter selects which group's members the server returns.
		params.put("gid", groupId);
		helper.performRESTGet("group", "friendlist", params, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject obj) {
				try {
					// getJSONArray throws if "data" is missing or is not an array; the list then
					// stays as it was.
					progressDialog.dismiss();
					JSONArray items = obj.getJSONArray("data");
					setListAdapter(new GroupFriendListAdapter(GroupFriendList.this,items));
					getListView().setItemsCanFocus(false);
					getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(4, MENU_REFRESH, Menu.NONE, "Refresh")
				.setIcon(R.drawable.ic_menu_refresh);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case MENU_REFRESH:
			getData();
			break;
		}
		// Returns true for every item, so items other than refresh are also treated as handled.
		return true;
	}

	/**
	 * Holds the tapped row. As an inner class it also reaches GroupFriendList.this, which the
	 * dialog, getApplicationContext and getData use.
	 */
	private class ConfirmFriendDialogInnerClass

	implements DialogInterface.OnClickListener {
		
		GroupFriendList groupFriendList;
		JSONObject item;

		public ConfirmFriendDialogInnerClass(GroupFriendList groupFriendList,
				JSONObject item) {
			this.groupFriendList = groupFriendList;
			this.item = item;
		}
		
		public void onClick(DialogInterface dialog, int which) {

			RequestParams params = new RequestParams();
			// Sends the row's "id" as dbId and its "fid" as friendId.
			params.put("dbId", item.optString("id"));
			params.put("friendId", item.optString("fid"));
			
			
			// Cancelable dialog stored in the outer field, the same field getData later replaces.
			groupFriendList.progressDialog = ProgressDialog.show(GroupFriendList.this, "working . . .",
					"sending Data",true,true);
			HTTPRequestHelper helper = new HTTPRequestHelper(
					getApplicationContext());
			helper.performRESTPost("friend", "acceptfriend", params, new JsonHttpResponseHandler() {

				
				@Override
				public void onSuccess(JSONObject res) {
					groupFriendList.progressDialog.dismiss();
					try {
						if(res.getBoolean("success")){
							// getData puts a new dialog into the shared field and fetches the list
							// again, now with this member approved.
							getData();
						}
						else {
							Constants.showMessage(groupFriendList, res.getString("msg"));
						}
					} catch (JSONException e) {
						Log.e("JSONException:",e.getMessage());
					}
				}
				
			});			
		}

	};
}
