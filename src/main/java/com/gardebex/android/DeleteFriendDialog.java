/*
 * Click listener for confirming a friend deletion: a constructor stores the friend id in the
 * request params, and onClick posts them to "friend"/"delete". When the response has success true,
 * the listener shows the server's message and starts the Gardebex activity; otherwise it only
 * shows the message.
 */
package com.gardebex.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.gardebex.android.network.HTTPRequestHelper;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteFriendDialog implements
DialogInterface.OnClickListener {

	
	/**
	 * Filled once by a constructor and sent on every click.
	 */
	final RequestParams params = new RequestParams();
	Activity activity;
	JSONObject item;
	
	public DeleteFriendDialog(Activity activity, JSONObject item){
		this.activity = activity;
		this.item = item;
		// For a list row the id is taken from "fid"; a missing key gives "".
		this.params.put("friendId", this.item.optString("fid"));
	};

	public DeleteFriendDialog(MessageList activity, String friendId){
		this.activity = activity;
		this.params.put("friendId", friendId);
	};

	public void onClick(DialogInterface dialog, int which) {

		HTTPRequestHelper helper = new HTTPRequestHelper(
				activity.getApplicationContext());
		helper.performRESTPost("friend", "delete", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject res) {

						try {
							if (res.getBoolean("success")) {
								Constants.showMessage(activity, res.getString("msg"));
								
								activity.startActivity(new Intent(activity, Gardebex.class));
							} else {
								Constants.showMessage(activity, res.getString("msg"));
							}

						} catch (JSONException e) {
							// Reached when "success" or "msg" is missing from the response;
							// nothing is shown to the user then.
							Log.e("JSONException:", e.getMessage());
						}
					}

				});
	}

};
