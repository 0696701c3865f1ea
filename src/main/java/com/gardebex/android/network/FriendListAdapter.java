/*
 * Backs a friend list with a JSON array. Each row shows a name and description, and its two
 * buttons depend on the entry. Tapping a row opens MessageList with the friend's fid, name and
 * approved value. An entry whose approved reads as 0 gets a red button and a green button, each
 * asking in an AlertDialog whose Yes runs DeleteFriendDialog or an accept request. An approved
 * entry with a valid non-zero latitude gets a map button that sets the application's focus point
 * and brings up Gardebex.
 */
package com.gardebex.android.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.gardebex.android.Constants;
import com.gardebex.android.DeleteFriendDialog;
import com.gardebex.android.FriendTab;
import com.gardebex.android.Gardebex;
import com.gardebex.android.MainApplication;
import com.gardebex.android.MessageList;
import com.gardebex.android.R;
import com.gardebex.android.TrackingController;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import map.LocationHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListAdapter extends BaseAdapter {
	
  /**
   * Cast from the activity's application context. The map button stores the focus point here and
   * starts the activity through it.
   */
  MainApplication mainApp = null;

	/**
	 * Held by reference, not copied. getCount and getItem read it on every call.
	 */
	private JSONArray items;
	private LayoutInflater inflater;
		private Activity activity;

	public FriendListAdapter(Activity activity, JSONArray items) {
		super();
		this.items = items;
		this.activity = activity;
		this.inflater = activity.getLayoutInflater();
		// Requires the application class to be MainApplication, otherwise this cast throws
		// ClassCastException.
		this.mainApp = (MainApplication)activity.getApplicationContext();
	}

	public int getCount() {
		return items.length();
	}

	/**
	 * Returns null when the index is out of range or the entry is not an object. The optString
	 * calls in getView would then throw.
	 */
	public JSONObject getItem(int index) {
		try {
			return items.getJSONObject(index);
			} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public long getItemId(int position) {
		// The position serves as the id, so an id follows its row's place, not the friend.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is ignored and a fresh row is inflated each time, so the buttons begin as
		// the layout defines them and settings from another row never carry over.
		View rowView= inflater.inflate(R.layout.buttons_text_item,null);

		// get a list item
		final JSONObject item = getItem(position);

		// get the text views
		TextView textName = (TextView) rowView.findViewById(R.id.item_name);	
		TextView textDescription = (TextView)  rowView.findViewById(R.id.item_description);	
		Button button1 = (Button) rowView.findViewById(R.id.item_button1);
		Button button2 = (Button) rowView.findViewById(R.id.item_button2);

		// set the text values
		textName.setText(item.optString("name"));
		textDescription.setText(item.optString("description"));
		
		// onclick creates new detailed view
		rowView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The entry is looked up again by position when the click happens.
				JSONObject item = getItem(position);
				Intent intent = new Intent(activity, MessageList.class);
				intent.putExtra(
						"INTENT_ACTION_MESSAGELIST_FRIEND_ID", 
						item.optString("fid"));
				intent.putExtra(
						"INTENT_ACTION_MESSAGELIST_FRIEND_NAME", 
						item.optString("name"));
				// approved is passed as text, such as "0" or "1", although the button choice below
				// reads it with optInt.
				intent.putExtra(
						"INTENT_ACTION_MESSAGELIST_FRIEND_APPROVED", 
						item.optString("approved"));
				activity.startActivity(intent);
			}
		});

		
		// optInt returns 0 for a 0 value and also for a missing or non-numeric field, so those
		// rows get the red and green buttons as well.
		if (item.optInt("approved") == 0) {
			button1.setBackgroundColor(Color.RED);
			button1.setVisibility(View.VISIBLE);
			button1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
					JSONObject item = getItem(position);
        	alertbox.setMessage(activity.getResources().getString(R.string.friend_dialog_delete_title, item.optString("name")));
        	alertbox.setPositiveButton("Yes", new DeleteFriendDialog(activity, item));
         	alertbox.setNegativeButton("No", null);
         	alertbox.show();
				}
			});
			button2.setBackgroundColor(Color.GREEN);
			button2.setVisibility(View.VISIBLE);
			button2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
					JSONObject item = getItem(position);
        	alertbox.setMessage(activity.getResources().getString(R.string.friend_dialog_confirm_title, item.optString("name")));
        	// The cast requires the hosting activity to be a FriendTab, otherwise the click throws
        	// ClassCastException.
        	alertbox.setPositiveButton("Yes", new ConfirmFriendDialogInnerClass((FriendTab) activity, item));
         	alertbox.setNegativeButton("No", null);
         	alertbox.show();
				}
			});
			
		} else if(Constants.isValidNotZeroDouble(item.optString("latitude"))) {
			button2.setBackgroundColor(Color.LTGRAY);
			button2.setVisibility(View.VISIBLE);
			button2.setText(R.string.friend_button_onmap);
			button2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					JSONObject item = getItem(position);
					Intent intent = new Intent(activity, Gardebex.class);
					Log.d("Gardebex", "ID="+item.optString("fid")+" lat="+item.optString("latitude"));
					// The point is given as "longitude latitude", space-separated, so longitude
					// 4.9 and latitude 52.3 give "4.9 52.3".
					mainApp.setMapFocusPoint(LocationHelper.getGeoPoint(item.optString("longitude")+" "+item.optString("latitude")));
	        // The start goes through the application context, not an activity, and that needs
	        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra(Gardebex.INTENT_GARDEBEX_FOCUS, Gardebex.INTENT_GARDEBEX_FOCUS_MAP);
		    	mainApp.startActivity(intent);
				TrackingController.trackEvent("/friend/map");
				}
			});
		}
	
		return rowView;
	}
	
	/**
	 * Yes handler for the accept dialog. It posts dbId (the entry's id) and friendId (its fid) to
	 * friend/acceptfriend. When success is true it reloads the list with friendTab.getData,
	 * otherwise it shows the server's msg.
	 */
	private class ConfirmFriendDialogInnerClass implements DialogInterface.OnClickListener {
  	FriendTab friendTab;
  	JSONObject item;
  	public ConfirmFriendDialogInnerClass(FriendTab friendTab, JSONObject item) {
  		this.friendTab = friendTab;
  		this.item = item;
  	}
  	public void onClick(DialogInterface dialog, int which) {
  		RequestParams params = new RequestParams();
			params.put("dbId", this.item.optString("id"));
			params.put("friendId", 
					this.item.optString("fid"));
			HTTPRequestHelper helper = new HTTPRequestHelper(friendTab.getApplicationContext());
			helper.performRESTPost("friend", "acceptfriend", params, new JsonHttpResponseHandler() {
				// Only the JSONObject success callback is overridden. A missing success or msg key
				// ends in the catch and is only logged.
				public void onSuccess(JSONObject res) {
				try {
					if (res.getBoolean("success")) {
						friendTab.getData();
					} else {
						Constants.showMessage(friendTab, res.getString("msg"));
					}
				} catch (JSONException e) {
					Log.e("JSONException:", e.getMessage());
				}
				}
			});	
  	}
  }
	
}
