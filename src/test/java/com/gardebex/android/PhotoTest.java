package com.gardebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import greendroid.widget.AsyncImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 5 and 6: listing, viewing, sharing and adding photos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
	private String email;

	/** The device's media store: image 7, the newest, or no image. */
	public static class MediaStoreOfTheDevice extends Host.DeviceProvider {
		/**
		 * Static so the test can change the answer of the instance Robolectric creates; nothing
		 * resets it, so each test sets it before use.
		 */
		static boolean empty;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only these two columns are offered; when not empty, the single row has id 7.
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "date_added" });
			if (!empty) {
				cursor.addRow(new Object[] { 7, 1700000000 });
			}
			return cursor;
		}
	}

	@Before
	public void setUp() throws Exception {
		Host.startServer();
		email = Host.newEmail("photographer");
		Host.logIn(email);
	}

	private PhotoTab openPhotos() throws Exception {
		Gardebex gardebex = Robolectric.buildActivity(Gardebex.class).setup().get();
		// Tab 2 is the photo tab, since index 0 is a hidden tab.
		gardebex.tabHost.setCurrentTab(2);
		PhotoTab photos = (PhotoTab) gardebex.getLocalActivityManager().getCurrentActivity();
		// The adapter is only set once the first list answer has arrived.
		Host.await(() -> photos.getListAdapter() != null);
		return photos;
	}

	/**
	 * Every title is followed by a semicolon, so two photos give "Mine;Other;".
	 */
	private static String titles(PhotoTab photos) {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < photos.getListAdapter().getCount(); i++) {
			titles.append(((JSONObject) photos.getListAdapter().getItem(i)).optString("title")).append(';');
		}
		return titles.toString();
	}

	@Test
	public void listsFriendsAllAndMyPhotosAndShowsAndSharesOne() throws Exception {
		PhotoTab empty = openPhotos();
		// A new user has no friends, so the list is empty and its empty view shows the help text.
		assertEquals(0, empty.getListAdapter().getCount());
		assertEquals(empty.getString(R.string.photo_help), ((TextView) empty.getListView().getEmptyView()).getText());

		String friend = Host.newEmail("friend");
		Host.befriend(email, friend, Host.register(friend));
		String stranger = Host.newEmail("stranger");
		Host.register(stranger);
		Host.upload(friend, "Bridge", "52.1", "5.1");
		Host.upload(stranger, "Other", "52.1", "5.1");
		Host.upload(email, "Mine", "52.1", "5.1");

		PhotoTab photos = openPhotos();
		// The default list holds only friends' photos, which leaves out both the stranger's photo
		// and the user's own.
		assertEquals("Bridge;", titles(photos));
		Host.reloaded(photos, () -> Host.withText(photos.getWindow().getDecorView(), photos.getString(R.string.photo_button_all)).performClick());
		// startsWith because the all list also holds photos from other tests on the same server;
		// the expected order is the reverse of the uploads.
		assertTrue(titles(photos).startsWith("Mine;Other;Bridge;"));
		Host.reloaded(photos, () -> Host.withText(photos.getWindow().getDecorView(), photos.getString(R.string.photo_button_my)).performClick());
		assertEquals("Mine;", titles(photos));
		Host.reloaded(photos, () -> Host.withText(photos.getWindow().getDecorView(), photos.getString(R.string.photo_button_friend)).performClick());
		assertEquals("Bridge;", titles(photos));

		// a row shows the title and its small image, held back while the list flings
		ListView list = photos.getListView();
		// Rows are laid out after the adapter is set, so the test waits for the first child.
		Host.await(() -> list.getChildCount() > 0);
		View row = list.getChildAt(0);
		assertEquals("Bridge", ((TextView) row.findViewById(R.id.text)).getText().toString());
		AsyncImageView image = (AsyncImageView) row.findViewById(R.id.async_image);
		Host.await(() -> image.getDrawable() != null);
		// While the list flings, the row image is expected not to load a new address.
		photos.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		JSONObject item = (JSONObject) photos.getListAdapter().getItem(0);
		// A different address is set; the test expects the image to stay empty for as long as the
		// fling lasts.
		image.setUrl(item.getString("url_big"));
		Thread.sleep(300);
		Host.await(() -> true);
		assertNull(image.getDrawable());
		photos.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Back at idle, the held-back image must load.
		Host.await(() -> image.getDrawable() != null);

		// a tap opens the big image with its caption; its menu shares the encoded file name
		list.performItemClick(row, 0, 0);
		Intent view = shadowOf(photos).getNextStartedActivity();
		assertEquals(item.getString("url_big"), view.getStringExtra(WebImage.INTENT_ACTION_MEDIA_URL));
		WebImage web = Robolectric.buildActivity(WebImage.class, view).setup().get();
		assertEquals("Bridge", ((TextView) web.findViewById(R.id.image_text)).getText().toString());
		Host.await(() -> ((ImageView) web.findViewById(R.id.image_view)).getDrawable() != null);
		// Menu item 1 shares, and the shared URI carries an encoded file name in its id query
		// parameter.
		shadowOf(web).clickMenuItem(1);
		Uri share = shadowOf(web).getNextStartedActivity().getData();
		// The file name is the last path segment of the big image's address.
		String file = item.getString("url_big").substring(item.getString("url_big").lastIndexOf('/') + 1);
		String id = share.getEncodedQuery().substring("id=".length());
		// Undoing the steps in reverse order (Util.rot13, Base64 decoding, then Util.rot13 again)
		// must give back the file name.
		assertEquals(file, Util.rot13(new String(Base64.getDecoder().decode(Util.rot13(id)))));
	}

	@Test
	public void cameraAndGalleryImagesAreCaptionedAndUploaded() throws Exception {
		File jpeg = File.createTempFile("camera", ".jpg");
		// An 800 by 600 JPEG is the image the camera result will hold once it is copied into place
		// below.
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		MediaStoreOfTheDevice.empty = false;
		// Registers the provider under the media authority, so the tab's media store queries reach
		// it.
		Robolectric.setupContentProvider(MediaStoreOfTheDevice.class, "media");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.5);
		here.setLongitude(6.1);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.LOCATION_SERVICE);
		// The simulated fix is the position the upload is expected to carry, checked later through
		// the photo KML.
		shadowOf(locations).simulateLocation(here);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PhotoTab photos = openPhotos();

		// the camera writes its image to the file it is given
		Host.withText(photos.getWindow().getDecorView(), photos.getString(R.string.gd_take_photo)).performClick();
		// The camera is started for a result, so the test can answer it the way a camera would.
		ShadowActivity.IntentForResult camera = shadowOf(photos).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera's work is done by hand: the image is written to the EXTRA_OUTPUT path, after
		// creating its folders.
		new File(output.getPath()).getParentFile().mkdirs();
		Files.copy(jpeg.toPath(), Paths.get(output.getPath()), StandardCopyOption.REPLACE_EXISTING);
		// A result of OK with no data means the image is in that file, and the tab must start
		// PhotoAdd with its URI.
		shadowOf(photos).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Intent add = shadowOf(photos).getNextStartedActivity();
		assertEquals(output, add.getData());
		PhotoAdd photoAdd = Robolectric.buildActivity(PhotoAdd.class, add).setup().get();
		assertNotNull(((ImageView) photoAdd.findViewById(R.id.image_view)).getDrawable());
		Host.withText(photoAdd.getWindow().getDecorView(), "Save").performClick();
		EditText caption = (EditText) photoAdd.findViewById(R.id.image_text);
		// Saving with an empty caption must raise a field error and upload nothing, which the
		// empty my list on the server confirms.
		assertEquals(photoAdd.getString(R.string.validate_empty, "some Text"), caption.getError().toString());
		assertEquals(0, Host.call(email, "photo/list", "type", "my").getJSONArray("data").length());

		caption.setText("Sunset");
		Host.withText(photoAdd.getWindow().getDecorView(), "Save").performClick();
		// The upload runs asynchronously; PhotoAdd finishes itself and starts the launcher.
		Host.await(() -> photoAdd.isFinishing());
		Host.awaitLoaded();
		assertEquals(Gardebex.class.getName(), shadowOf(photoAdd).getNextStartedActivity().getComponent().getClassName());
		JSONArray mine = Host.call(email, "photo/list", "type", "my").getJSONArray("data");
		assertEquals("Sunset", mine.getJSONObject(0).getString("title"));
		BufferedImage uploaded = ImageIO.read(new java.net.URL(mine.getJSONObject(0).getString("url_big")));
		// The 800 pixel wide image arrives 400 wide, so the app halves it before upload.
		assertEquals(400, uploaded.getWidth());
		// A radius of 1 around the simulated fix finds the photo, which shows its position was
		// sent.
		assertTrue(Host.text(email, "photo/kml", "lat", "52.5", "lon", "6.1", "rad", "1").contains("<name>Sunset<"));

		// a camera given no file leaves its image in the media store, if any
		shadowOf(photos).clickMenuItem(1);
		camera = shadowOf(photos).getNextStartedActivityForResult();
		// No file was written, so the tab must use the newest media store row, id 7, appended to
		// EXTERNAL_CONTENT_URI.
		shadowOf(photos).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"),
				shadowOf(photos).getNextStartedActivity().getData());
		MediaStoreOfTheDevice.empty = true;
		shadowOf(photos).clickMenuItem(1);
		camera = shadowOf(photos).getNextStartedActivityForResult();
		// Clearing first makes sure a leftover intent is not taken for one started by this result.
		shadowOf(photos).clearNextStartedActivities();
		shadowOf(photos).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// With an empty media store there is no image, so nothing must be started.
		assertNull(shadowOf(photos).getNextStartedActivity());

		// the gallery hands back a file's address; one that is no image is not sent, cancel closes
		File broken = File.createTempFile("broken", ".jpg");
		// Menu item 2 opens the gallery through ACTION_GET_CONTENT.
		shadowOf(photos).clickMenuItem(2);
		ShadowActivity.IntentForResult gallery = shadowOf(photos).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		// The empty temporary file is handed back as the picked content.
		shadowOf(photos).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(broken)));
		add = shadowOf(photos).getNextStartedActivity();
		assertEquals(Uri.fromFile(broken), add.getData());
		PhotoAdd picked = Robolectric.buildActivity(PhotoAdd.class, add).setup().get();
		((EditText) picked.findViewById(R.id.image_text)).setText("Broken");
		Host.withText(picked.getWindow().getDecorView(), "Save").performClick();
		// The empty file cannot be decoded, so the app must show this message instead of
		// uploading.
		assertEquals("This image can not be read", Host.awaitMessage());
		Host.awaitLoaded();
		// The cancel button must close PhotoAdd.
		Host.withText(picked.getWindow().getDecorView(), picked.getString(android.R.string.cancel)).performClick();
		assertTrue(picked.isFinishing());
		// Only the Sunset upload exists, so the broken file was never sent.
		assertEquals(1, Host.call(email, "photo/list", "type", "my").getJSONArray("data").length());
	}
}
