/*
 * Photo tab that lists photos from "photo/list", filtered by listType ("all", "friends" or "my").
 * Three button handlers set the filter and call getData again. Tapping a row opens WebImage with
 * the photo's big URL and title. New photos come from the camera via takeBigPicture or from the
 * gallery via the menu. Both results arrive in onActivityResult and start PhotoAdd with the image
 * URI as intent data. While the list is flinging, async image loading in the visible rows is
 * paused.
 */
package com.gardebex.android;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardebex.android.network.HTTPRequestHelper;
import com.gardebex.android.network.PhotoListAdapter;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import greendroid.widget.AsyncImageView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoTab extends ListActivity implements AbsListView.OnScrollListener {
	static final String CAMERA_PIC_DIR = "";
	/**
	 * Request codes shared by startActivityForResult and the branches of onActivityResult.
	 */
	private static int TAKE_PICTURE = 1;
	private static int IMAGE_PICK = 2;
	/**
	 * Overwritten by each capture or pick and then passed to PhotoAdd as intent data; null for a
	 * camera started without an output file.
	 */
	private Uri outputFileUri;

    private static String LIST_TYPE_ALL = "all";
    private static String LIST_TYPE_FRIENDS = "friends";
    private static String LIST_TYPE_MY = "my";

	private ProgressDialog progressDialog;



	private String listType;
	/*
	 * Activity events
	 */
	@Override
	public void onResume() {
		TrackingController.trackEvent("/photo");
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photo);

		// The initial filter is friends, before the first getData.
		listType = LIST_TYPE_FRIENDS;

		((TextView) getListView().getEmptyView()).setText(R.string.photo_help);

		getData();

		getListView().setOnScrollListener(this);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The cast requires PhotoListAdapter to return each row's JSONObject as its item.
		// optString yields "" for missing keys.
		JSONObject item = (JSONObject) getListView().getItemAtPosition(position);
		Intent i = new Intent(this, WebImage.class);
		i.putExtra("INTENT_ACTION_WEBIMAGE_MEDIA_URL", item.optString("url_big"));
		i.putExtra("INTENT_ACTION_WEBIMAGE_MEDIA_TEXT", item.optString("title"));
		startActivity(i);
	}

	public void loadAll(View view) {
		listType = LIST_TYPE_ALL;
		getData();
		TrackingController.trackEvent("/photo/all");
	}

	public void loadFriend(View view) {
		listType = LIST_TYPE_FRIENDS;
		getData();
		TrackingController.trackEvent("/photo/friend");
	}

	public void loadMy(View view) {
		listType = LIST_TYPE_MY;
		getData();
		TrackingController.trackEvent("/photo/my");
	}

	public void onAddClick(View view) {
		takeBigPicture();
	}



	public void onRefreshClick(View view) {
		getData();
	}

	@Override
	public void onScrollStateChanged(AbsListView listView, int scrollState) {
		// Only this activity's own list toggles pausing. Any scroll state other than FLING resumes
		// loading.
		if (getListView() == listView) {
			// pause image loading while the list is flinging
			searchAsyncImageViews(listView, scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Visits only the rows that currently exist as child views and looks for R.id.async_image
	 * inside each one. A true value pauses those images and false resumes them.
	 */
	private void searchAsyncImageViews(ViewGroup viewGroup, boolean pause) {
		final int childrenCount = viewGroup.getChildCount();
		for (int i = 0; i < childrenCount; i++) {
			final View childView = viewGroup.getChildAt(i);
			AsyncImageView asyncImage = (AsyncImageView) childView.findViewById(R.id.async_image);
			if (asyncImage != null) {
				asyncImage.setPaused(pause);
			}
		}
	}

	public void takeBigPicture() {
		TrackingController.trackEvent("/photo/take/start");
		String status = Environment.getExternalStorageState();
		// The camera writes to external storage, so capture is offered only when it is mounted.
		// Otherwise a cancelable dialog shows the current state.
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			String filename = Environment.getExternalStorageDirectory().getName()
					+ File.separatorChar + "/Canei/" + System.currentTimeMillis()
					+ ".jpg";
			// The camera output always goes to test.jpg at the storage root, replacing the
			// previous one. The built filename string is only logged.
			File photoFile = new File(Environment.getExternalStorageDirectory(), "test.jpg");
			outputFileUri = Uri.fromFile(photoFile);
			Log.i("Gardebex", filename);
			Intent newphoto = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			newphoto.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputFileUri);
			startActivityForResult(newphoto, TAKE_PICTURE);

		} else {
			new AlertDialog.Builder(this).setMessage(
					"External Storeage (SD Card) is required.\n\n"
							+ "Current state: " + status).setCancelable(true).create().show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The tracking event fires for every result, including cancels.
		Log.d("Result", "" + requestCode + "-" + resultCode + "=" + data);
		TrackingController.trackEvent("/photo/take/choose");
		if (requestCode == IMAGE_PICK) {
			Log.d("Gardebex", "GalleryImage");
			// A null intent means the picker returned nothing, and no upload screen opens.
			if (data != null) {
				outputFileUri = data.getData();

				Intent i = new Intent(PhotoTab.this, PhotoAdd.class);
				i.setData(outputFileUri);
				startActivity(i);
			}

		} else if (requestCode == TAKE_PICTURE) {
			if (resultCode == RESULT_OK) {
				Log.d("Result", "ok");
				Log.d("Gardebex", "FullImage");
				// takeBigPicture's camera wrote to outputFileUri; a camera started without an output
				// file leaves its image in the media store: take the most recently added one there
				if (outputFileUri == null) {
					Cursor imgCursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
							BaseColumns._ID, MediaStore.Images.ImageColumns.DATE_ADDED }, null, null,
							MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
					if (imgCursor.moveToFirst()) {
						int idColumn = imgCursor.getColumnIndex(BaseColumns._ID);
						String imgId = imgCursor.getString(idColumn);
						outputFileUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imgId);
					}
				}
				if (outputFileUri != null) {
					Intent i = new Intent(PhotoTab.this, PhotoAdd.class);
					i.setData(outputFileUri);
					startActivity(i);
				}
			} else if (resultCode == RESULT_CANCELED) {
				Log.d("Result", "cancel");
			}
		}

	}

	/**
	 * Sends the current listType and replaces the whole adapter with the response's "data" array.
	 */
	public void getData() {
		progressDialog = ProgressDialog.show(this, "working . . .", "get Data", true, true);
		HTTPRequestHelper helper = new HTTPRequestHelper(this.getApplicationContext());
		RequestParams params = new RequestParams();
		params.put("type", listType);

		helper.performRESTGet("photo", "list", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject obj) {
				try {
					// Dismissed before parsing, so a response without "data" still closes the
					// dialog.
					progressDialog.dismiss();
					JSONArray items = obj.getJSONArray("data");
					setListAdapter(new PhotoListAdapter(PhotoTab.this, items));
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
    private static final int TAKE_FROM_CAMERA = Menu.FIRST;
    private static final int CHOOSE_FROM_GALLERY = Menu.FIRST + 1;
    private static final int TAKE_FULL_PICTURE = Menu.FIRST + 2;

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only the gallery and full-picture items are added to this menu.
		menu.add(0, CHOOSE_FROM_GALLERY, 0, "Choose From Library");
		menu.add(0, TAKE_FULL_PICTURE, 0, "Take Photo");
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		String imageDir = Environment.getExternalStorageDirectory().getAbsolutePath();

		Log.v("ImageDir=", imageDir);

		switch (item.getItemId()) {
		case TAKE_FROM_CAMERA:
			outputFileUri = null;
			Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(cameraIntent, TAKE_PICTURE);
			break;
		case TAKE_FULL_PICTURE:
			takeBigPicture();
            break;
        case CHOOSE_FROM_GALLERY:
            Intent intentPick = new Intent(Intent.ACTION_GET_CONTENT);
            intentPick.setType("image/*");
            startActivityForResult(intentPick, IMAGE_PICK);
            break;
		}
		return true;
	}


}
