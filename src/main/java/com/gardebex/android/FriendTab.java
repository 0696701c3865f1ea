/*
 * Lists the user's friends from "friend"/"list" and lets the user add a friend picked from the
 * device contacts. The add action opens a contact picker. onActivityResult then reads the chosen
 * contact's name, a phone number and an email, posts them to "friend"/"detail", and reloads the
 * list on success. onCreate and refresh both load through getData, which shares the progressDialog
 * field with the asynchronous callbacks.
 */
package com.gardebex.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardebex.android.network.FriendListAdapter;
import com.gardebex.android.network.HTTPRequestHelper;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import greendroid.app.GDListActivity;
import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;
import greendroid.widget.LoaderActionBarItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendTab extends GDListActivity {

	public ProgressDialog progressDialog;
	  @Override
	  public void onResume(){
		  TrackingController.trackEvent("/friend");
		  super.onResume();
	  }
	
	public FriendTab() {
		super(ActionBar.Type.Empty);
	}

	@Override
	public int createLayout() {
		return R.layout.ps_list_content_empty;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_friend);

		addActionBarItem(ActionBarItem.Type.Refresh, R.id.action_bar_refresh);
		// The add item opens the contact picker handled in onHandleActionBarItemClick.
		addActionBarItem(ActionBarItem.Type.Add, R.id.action_bar_add);

		((TextView) getListView().getEmptyView()).setText(R.string.friend_help);

		registerForContextMenu(getListView());
		getData();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		switch (item.getItemId()) {

		case R.id.action_bar_refresh:
			((LoaderActionBarItem) item).setLoading(false);
			getData();
			break;
		case R.id.action_bar_add:
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
			// PICK_CONTACT keeps its field default of 0, and onActivityResult compares the request
			// code with the same field.
			startActivityForResult(intent, PICK_CONTACT);
			break;
		default:
			return super.onHandleActionBarItemClick(item, position);
		}
		return true;

	}

	/**
	 * Request code shared by startActivityForResult and onActivityResult.
	 */
	int PICK_CONTACT;

	public void onActivityResult(int reqCode, int resultCode, Intent data) {

		if (reqCode == PICK_CONTACT) {
			// data is null when the user leaves the picker without choosing a contact.
			if (data == null)
				return;
			// managedQuery ties this cursor to the activity's lifecycle, so it is not closed here;
			// its first row is the picked contact.
			Cursor cursor = managedQuery(data.getData(), null, null, null, null);
			cursor.moveToNext();
			// The contact's _ID is then matched against CONTACT_ID in the phone and email tables.
			String id = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts._ID));
			String name = cursor.getString(cursor
					.getColumnIndexOrThrow(Phone.DISPLAY_NAME));
			String phoneNumber = "";
			String emailAddress = "";
			Cursor phones = getContentResolver().query(Phone.CONTENT_URI, null,
					Phone.CONTACT_ID + " = ?", new String[] { id }, null);
			// Each row overwrites the value, so the last phone number wins; with no rows
			// phoneNumber stays "".
			while (phones.moveToNext()) {
				phoneNumber = phones.getString(phones
						.getColumnIndex(Phone.NUMBER));
			}
			phones.close();

			Cursor emails = getContentResolver().query(
					ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					null,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
					new String[] { id }, null);
			// Same rule for email: with a work address followed by a home address, the home
			// address is sent.
			while (emails.moveToNext()) {
				emailAddress = emails
						.getString(emails
								.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
			}
			emails.close();
			// getString can return null for a null column, hence the null test. Without an email
			// no request is sent.
			if (emailAddress == null || emailAddress.trim().length() == 0) {
				String msg = getBaseContext().getString(
						R.string.friend_no_email);
				Constants.showMessage(this, msg);
				return;
			}

			RequestParams params = new RequestParams();
			params.put("name", name);
			params.put("email", emailAddress);
			params.put("phone", phoneNumber);

			// The two true flags make the dialog indeterminate and cancelable by the back key.
			progressDialog = ProgressDialog.show(this, "working . . .",
					"sending Data", true, true);
			HTTPRequestHelper helper = new HTTPRequestHelper(
					getApplicationContext());
			helper.performRESTPost("friend", "detail", params,
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(JSONObject res) {
							// This request has no onFinish, so the dialog closes here or when the
							// user cancels it.
							progressDialog.dismiss();
							try {
								if (res.getBoolean("success")) {
									// Reloads the list so the new friend appears in it.
									getData();
								} else {
									Constants.showMessage(FriendTab.this,
											res.getString("msg"));
								}

							} catch (JSONException e) {
								Log.e("JSONException:", e.getMessage());
							}
						}

					});
		}

	}

	public void getData() {

		progressDialog = ProgressDialog.show(this, "working . . .",
				"get Data");
		HTTPRequestHelper helper = new HTTPRequestHelper(
				getApplicationContext());
		helper.performRESTGet("friend", "list", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject obj) {
				try {
					progressDialog.dismiss();
					// getJSONArray throws if "data" is missing or is not an array; the list then
					// stays as it was.
					JSONArray items = obj.getJSONArray("data");

					setListAdapter(new FriendListAdapter(FriendTab.this, items));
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
