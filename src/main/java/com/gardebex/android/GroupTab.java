/*
 * Shows the signed-in user's groups and lets them create one or open one. getData fetches
 * "group/list" and swaps in a new SimpleTextListAdapter built from its "data" array. The add item
 * opens TextEntryActivity for a result; onActivityResult posts the trimmed name to "group/detail"
 * and calls getData again only when the reply says success. A tap hands the row's "id" and "name"
 * to MessageList. Both requests store their dialog in the one progressDialog field, so each new
 * request replaces the one its callbacks will dismiss.
 */
package com.gardebex.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardebex.android.network.HTTPRequestHelper;
import com.gardebex.android.network.SimpleTextListAdapter;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import greendroid.app.GDListActivity;
import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;
import greendroid.widget.LoaderActionBarItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Groups tab listing the user's groups from "group/list"; the add item asks for a name and creates
 * a group, a tap opens the group's message thread.
 */
public class GroupTab extends GDListActivity {

	/**
	 * Request code for the name entry screen.
	 */
	private static final int NEW_GROUP = 1;
	/**
	 * Holds the dialog of the latest request only; a callback dismisses whatever dialog is stored
	 * when it runs.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onResume() {
		// Each return to this tab is tracked, but nothing is reloaded here.
		TrackingController.trackEvent("/group");
		super.onResume();
	}

	public GroupTab() {
		// The action bar starts empty; onCreate adds its two items.
		super(ActionBar.Type.Empty);
	}

	@Override
	public int createLayout() {
		// The layout must give the list a TextView as its empty view, because onCreate casts it to
		// set the help text.
		return R.layout.ps_list_content_empty;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_group);

		// These ids are the ones onHandleActionBarItemClick switches on.
		addActionBarItem(ActionBarItem.Type.Refresh, R.id.action_bar_refresh);
		addActionBarItem(ActionBarItem.Type.Add, R.id.action_bar_add);

		((TextView) getListView().getEmptyView()).setText(R.string.group_help);

		// The list is loaded once on create; after that only a refresh or a successful create
		// reloads it.
		getData();
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		switch (item.getItemId()) {

		case R.id.action_bar_refresh:
			((LoaderActionBarItem) item).setLoading(false);
			getData();
			break;
		case R.id.action_bar_add:
			Intent textEntry = new Intent(this, TextEntryActivity.class);
			textEntry.putExtra("title", getString(R.string.add_item));
			// The entry screen's result comes back to onActivityResult under NEW_GROUP.
			startActivityForResult(textEntry, NEW_GROUP);
			break;
		default:
			return super.onHandleActionBarItemClick(item, position);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled entry or an empty name sends nothing.
		if (requestCode != NEW_GROUP || data == null) {
			return;
		}
		String name = data.getStringExtra("value");
		if (name == null || name.trim().length() == 0) {
			return;
		}
		RequestParams params = new RequestParams();
		// Trimming means "  Hikers " is sent as "Hikers", and a name of only spaces has already
		// returned above.
		params.put("name", name.trim());
		// The last argument makes the dialog cancelable by the user.
		progressDialog = ProgressDialog.show(this, "working . . .", "sending Data", true, true);
		HTTPRequestHelper helper = new HTTPRequestHelper(getApplicationContext());
		helper.performRESTPost("group", "detail", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject res) {
				progressDialog.dismiss();
				try {
					if (res.getBoolean("success")) {
						// The new group shows only once the list is fetched again.
						getData();
					} else {
						Constants.showMessage(GroupTab.this, res.getString("msg"));
					}
				} catch (JSONException e) {
					Log.e("JSONException:", e.getMessage());
				}
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The cast needs the adapter to return JSONObject rows; optString then yields "" for a
		// missing key instead of throwing.
		JSONObject item = (JSONObject) getListView().getItemAtPosition(position);

		Intent i = new Intent(this, MessageList.class);
		i.putExtra(MessageList.INTENT_ACTION_GROUP_ID, item.optString("id"));
		i.putExtra(MessageList.INTENT_ACTION_FRIEND_NAME, item.optString("name"));
		startActivity(i);
	}

	public void getData() {
		// Unlike the create dialog, this one cannot be cancelled.
		progressDialog = ProgressDialog.show(this, "working . . .", "get Data");
		HTTPRequestHelper helper = new HTTPRequestHelper(getApplicationContext());
		helper.performRESTGet("group", "list", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject obj) {
				try {
					progressDialog.dismiss();
					// A reply without a "data" array throws here, so the old adapter stays.
					JSONArray items = obj.getJSONArray("data");
					setListAdapter(new SimpleTextListAdapter(GroupTab.this, items));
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
}
