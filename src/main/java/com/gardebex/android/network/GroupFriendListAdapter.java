/*
 * Shows a group's friends as rows with a checkbox. Toggling a checkbox posts the new state to
 * group/addfriend through HTTPRequestHelper, keeps a progress dialog up while the request runs,
 * and then shows the server's message. The adapter itself is the click listener for every
 * checkbox, and the friend id travels in each checkbox's tag.
 */
package com.gardebex.android.network;

import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gardebex.android.Constants;
import com.gardebex.android.GroupFriendList;
import com.gardebex.android.R;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupFriendListAdapter extends BaseAdapter implements View.OnClickListener{

	private JSONArray items;
	private GroupFriendList activity;
	/**
	 * One field serves all clicks. A second click before the first response replaces it, so both
	 * callbacks dismiss the newer dialog.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Overwritten by every getView call with that row's group_id and read by onClick. A click
	 * therefore sends the group of the row bound last, which is right only while every item
	 * carries the same group_id.
	 */
	private String groupId;

	public GroupFriendListAdapter(GroupFriendList activity, JSONArray items) {
		super();
		this.items = items;
		this.activity = activity;
	}

	public int getCount() {
		return items.length();
	}

	public JSONObject getItem(int index) {
		try {
			return items.getJSONObject(index);
			} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView= this.activity.getLayoutInflater().inflate(R.layout.checkbox_text_item,null);

		// get the list item
		JSONObject item = getItem(position);

		this.groupId = item.optString("group_id");

		// get the text views
		TextView textName = (TextView) rowView.findViewById(R.id.item_name);	
		TextView textDescription = (TextView)  rowView.findViewById(R.id.item_description);	

		// set the text values
		textName.setText(item.optString("name"));
		textDescription.setText(item.optString("description"));
  		CheckBox bCheck = (CheckBox)rowView.findViewById(R.id.bcheck);
  	    // The friend's id, which onClick reads back and casts to String.
  	    bCheck.setTag(item.optString("id"));
  		// optString returns "null" only for a JSON null and "" for a missing key. So a missing
  		// state also checks the box, and only an explicit null leaves it unchecked.
  		if (!item.optString("state").equals("null"))
  			 bCheck.setChecked(true);  	    
  	    bCheck.setOnClickListener(this);
		return rowView;
	}
	
    public void onClick(View v) {
      CheckBox bCheck = (CheckBox)v;
  	  String friendId = (String)bCheck.getTag();
  	  Log.e("debug", "message from click listener");

  	  RequestParams params = new RequestParams();
  	  params.put("groupId", this.groupId);
  	  params.put("friendId", friendId);
  	  // The checkbox has already toggled by the time onClick runs, so isChecked is the new state
  	  // and is sent as "yes" or "no". The setChecked calls keep that state.
  	  if (bCheck.isChecked()) {
  		bCheck.setChecked(true);
  	  	params.put("state", "yes"); 
  	  } else {
  		bCheck.setChecked(false);
  	  	params.put("state", "no"); 
  	  }
  	  // The dialog is indeterminate and can be cancelled by the user.
  	  this.progressDialog = ProgressDialog.show(activity, "working . . .", "sending Data", true, true);

  	  HTTPRequestHelper helper = new HTTPRequestHelper(activity.getApplicationContext());
  	  helper.performRESTPost("group","addfriend",params, new JsonHttpResponseHandler() {
  		public void onSuccess(JSONObject res) {
  			progressDialog.dismiss();
  			try {
  				if (res.getBoolean("success")) {
  					Constants.showMessage(activity, res.getString("msg"));
  				} else {
  					Constants.showMessage(activity, res.getString("msg"));
  				}
  			} catch (JSONException e) {
  				Log.e("JSONException:", e.getMessage());
  			}
  		}

  		// also after a failed request
  		public void onFinish() {
  			progressDialog.dismiss();
  		}
  	  });
    }

	
}
