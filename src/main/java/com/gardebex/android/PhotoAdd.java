/*
 * Previews one image, taken from the intent data URI, and uploads it with a caption. saveImage
 * checks that the caption is not empty and takes the last cached location, or 0,0 when there is
 * none. It scales the image through decodeFile, compresses it to JPEG, and posts it as multipart
 * to "photo/detail" together with the user id from Prefs. A successful reply finishes this screen
 * and opens Gardebex.
 */
package com.gardebex.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.gardebex.android.network.HTTPRequestHelper;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import map.LocationHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoAdd extends Activity {
	/**
	 * Set once from the intent data in onCreate. saveImage dereferences it without a null check,
	 * so the activity must be started with a data URI before saving.
	 */
	private Uri imageUri;
	ProgressDialog progressDialog;
	/*
	 * Activity events
	 */
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();

		imageUri = i.getData();

		Log.d("Gardebex", "photoAdd");
		setContentView(R.layout.image_text_edit);

		ImageView imageView = (ImageView) findViewById(R.id.image_view);
		if (imageUri != null) {
			Log.d("photoAdd", imageUri.toString());
			imageView.setImageURI(imageUri);
		}

	}

	/**
	 * The View parameter gives these methods the signature Android requires for click handlers
	 * declared in XML layouts.
	 */
	public void cancelImage(View v) {
		finish();
	}

	public void saveImage(View v) {
		saveImage();
	}

	public void saveImage() {
		Log.d("Gardebex", "saveImage " + imageUri.toString());
		EditText et = (EditText) findViewById(R.id.image_text);
		String text = et.getText().toString();
		// An empty caption shows an error on the field and sends no request.
		if (text != null && text.length() > 0) {
			progressDialog = ProgressDialog.show(this, "working . . .",
					"sending Data", true, true);

			// Stays 0,0 when LocationHelper has no cached fix.
			double lat = 0;
			double lon = 0;
			// Try last cached location
			Location loc = LocationHelper
					.getQuickLocation(getApplicationContext());
			if (loc != null) {
				lat = loc.getLatitude();
				lon = loc.getLongitude();
			}

			RequestParams params = new RequestParams();
			params.put("text", text);
			params.put("latitude", String.valueOf(lat));
			params.put("longitude", String.valueOf(lon));
			params.put("file_path", imageUri.toString());
			// Prefs returns "" when no user id has been saved.
			params.put("userId", new Prefs(getApplicationContext()).getUserId());

			int dstWidth = 400;
			Bitmap sourceBitmap = decodeFile(imageUri, dstWidth);
			if (sourceBitmap == null) {
				progressDialog.dismiss();
				Constants.showMessage(this, "This image can not be read");
				return;
			}
			Log.d("Gardebex", "scaled_size=" + sourceBitmap.getWidth() + "x"
					+ sourceBitmap.getHeight());
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// JPEG at quality 75; the bytes are then wrapped in a stream as the "userfile" part
			// named test.jpg.
			sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
			byte[] data = bos.toByteArray();
			params.put("userfile", new ByteArrayInputStream(data), "test.jpg",
					"image/jpeg");

			HTTPRequestHelper helper = new HTTPRequestHelper(
					this.getApplicationContext());
			helper.performRESTPost("photo", "detail", params,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject res) {
							try {
								if (res.getBoolean("success")) {
									String message = res.getString("msg");
									Log.d("Gardebex", "success message :"
											+ message);
									PhotoAdd.this.finish();
									PhotoAdd.this
											.startActivity(new Intent(
													PhotoAdd.this
															.getApplication(),
													Gardebex.class));
								} else {
									String message = res.getString("msg");

									Log.d("Gardebex", "success message :"
											+ message);
								}
							} catch (JSONException e) {
								Log.e("JSONException:", e.getMessage());
							}
						}

						@Override
						public void onFinish() {
							// after the reply or a failed request alike
							progressDialog.dismiss();
						}
					});
		} else {
			et.setError(getString(R.string.validate_empty, "some Text"));
		}
	}

	/**
	 * Decodes in two passes. The first reads only the dimensions. The second decodes with a
	 * power-of-two inSampleSize, chosen so the longer side ends up near IMAGE_MAX_SIZE. Because
	 * the exponent is rounded, the result can stay larger than the limit. Returns null when
	 * opening the stream throws an IOException.
	 */
	private Bitmap decodeFile(Uri uri, int IMAGE_MAX_SIZE) {
		Bitmap b = null;
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight and
			// consumes the stream. That is why the stream is closed and reopened for the real
			// decode.
			o.inJustDecodeBounds = true;

			InputStream fis = getContentResolver().openInputStream(imageUri);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			int scale = 1;
			if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
				// Exponent = round(log(max/longSide)/log(0.5)). Example: 1600x1200 with max 400
				// gives log(0.25)/log(0.5)=2, so scale 4 and a 400x300 bitmap. A 1000-pixel side
				// gives 1.32, which rounds to 1, so scale 2 and a 500-pixel side.
				scale = (int) Math.pow(
						2,
						Math.round(Math.log(IMAGE_MAX_SIZE
								/ (double) Math.max(o.outHeight, o.outWidth))
								/ Math.log(0.5)));
			}
			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;

			fis = getContentResolver().openInputStream(imageUri);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();

		} catch (IOException e) {
			Log.e("Gardebex", e.getMessage());
			e.printStackTrace();
		}

		return b;
	}
}
