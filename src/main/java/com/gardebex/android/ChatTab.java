/*
 * Shows the user's recent conversations as a list tab, loaded from the REST call "message"/"last".
 * onCreate and the refresh action both run getData, which shows a blocking progress dialog,
 * fetches the "data" array and installs it as the list adapter. Tapping a row opens MessageList
 * for that row's user. The progressDialog field is shared between getData and the asynchronous
 * callbacks that dismiss it.
 */
package com.gardebex.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardebex.android.network.HTTPRequestHelper;
import com.gardebex.android.network.SimpleTextListAdapter;
import com.loopj.android.http.JsonHttpResponseHandler;

import greendroid.app.GDListActivity;
import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;
import greendroid.widget.LoaderActionBarItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatTab extends GDListActivity {

	private ProgressDialog progressDialog;
	  @Override
	  public void onResume(){
		  // Records a page view each time the tab comes back to the foreground, before the
		  // superclass resumes it.
		  TrackingController.trackEvent("/chat");
		  super.onResume();
	  }

	public ChatTab() {
		super(ActionBar.Type.Empty);
	}

	@Override
	public int createLayout() {
		return R.layout.ps_list_content_empty;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_chat);

		// The refresh item's id is what onHandleActionBarItemClick switches on.
		addActionBarItem(ActionBarItem.Type.Refresh, R.id.action_bar_refresh);

		((TextView) getListView().getEmptyView()).setText(R.string.chat_help);

		getData();
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {

		boolean result;

		switch (item.getItemId()) {

		case R.id.action_bar_refresh:
			((LoaderActionBarItem) item).setLoading(false);
			getData();
			result = true;
			break;

		default:
			return super.onHandleActionBarItemClick(item, position);
		}
		return result;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Rows are the JSONObjects of the "data" array, and optString gives "" for a missing key
		// instead of throwing.
		JSONObject item = (JSONObject) getListView().getItemAtPosition(position);

		Intent i = new Intent(this, MessageList.class);
		i.putExtra("INTENT_ACTION_MESSAGELIST_FRIEND_ID",
				item.optString("user_id"));
		i.putExtra("INTENT_ACTION_MESSAGELIST_FRIEND_NAME",
				item.optString("name"));
		startActivity(i);

	}

	public void getData() {

		// Each call replaces the field with a new dialog, and the callbacks dismiss whatever
		// dialog the field holds when they run.
		progressDialog = ProgressDialog.show(this, "working . . .",
				"get Data");
		HTTPRequestHelper helper = new HTTPRequestHelper(
				getApplicationContext());
		helper.performRESTGet("message", "last", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject obj) {
				try {
					progressDialog.dismiss();
					// getJSONArray throws if "data" is missing or is not an array; the list then
					// stays as it was and only a stack trace is printed.
					JSONArray items = obj.getJSONArray("data");

					setListAdapter(new SimpleTextListAdapter(ChatTab.this,
							items));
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

}
