package com.gardebex.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.gardebex.standin.RestServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the tests share: the stand-in server at the address the build gave Constants, other users
 * made straight on that server, waiting for the app's HTTP callbacks, and finding views.
 */
final class Host {
	/** A content provider of the device that the host supplies; only reading is asked of it. */
	abstract static class DeviceProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static final AtomicInteger users = new AtomicInteger();

	static void startServer() throws IOException {
		RestServer.start(URI.create(Constants.REST_SERVICE_STRING).getPort());
	}

	static String newEmail(String name) {
		return name + users.incrementAndGet() + "." + System.nanoTime() + "@example.org";
	}

	/** Calls the server as the user with that email, password "secret"; returns its answer. */
	static JSONObject call(String email, String typeAndMethod, String... params) throws Exception {
		return new JSONObject(text(email, typeAndMethod, params));
	}

	static String text(String email, String typeAndMethod, String... params) throws Exception {
		StringBuilder form = new StringBuilder("d=1");
		for (int i = 0; i < params.length; i += 2) {
			form.append('&').append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		return post(email, typeAndMethod, "application/x-www-form-urlencoded",
				form.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String post(String email, String typeAndMethod, String type, byte[] body)
			throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Constants.REST_SERVICE_STRING + "/"
				+ typeAndMethod + "/" + Constants.REST_SERVICE_TYPE).openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
				.encodeToString((email + ":secret").getBytes(StandardCharsets.UTF_8)));
		c.setRequestProperty("Content-Type", type);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body);
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Uploads a photo as the user, as PhotoAdd posts it; returns the server's answer. */
	static JSONObject upload(String email, String title, String lat, String lon) throws Exception {
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String[] fields = { "text", title, "latitude", lat, "longitude", lon };
		for (int i = 0; i < fields.length; i += 2) {
			body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
					+ fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"userfile\"; filename=\"test.jpg\"\r\n"
				+ "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(jpeg.toByteArray());
		body.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		return new JSONObject(post(email, "photo/detail", "multipart/form-data; boundary=XyZ", body.toByteArray()));
	}

	/** Registers the email on the server and returns its user id. */
	static String register(String email) throws Exception {
		return call(email, "user/login").getString("id");
	}

	/** Makes the two users friends: the first invites, the second confirms. */
	static void befriend(String email, String friendEmail, String friendId) throws Exception {
		call(email, "friend/addfriend", "friendId", friendId);
		call(friendEmail, "friend/acceptfriend", "friendId", register(email));
	}

	/** Stores a logged-in user in the app's preferences, as LoginPage does. */
	static String logIn(String email) throws Exception {
		String id = register(email);
		Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
		prefs.setEmail(email);
		prefs.setValue("password", "secret");
		prefs.setUserId(id);
		prefs.save();
		return id;
	}

	/** Makes the server refuse the app's requests, as after the password was changed elsewhere. */
	static void refuseApp() {
		Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
		prefs.setValue("password", "changed");
		prefs.save();
	}

	/** Runs the main looper until the condition holds, as the app's HTTP callbacks arrive. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("waited too long", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Runs the action and waits until the list shows the reloaded rows. */
	static void reloaded(ListActivity activity, Runnable action) throws InterruptedException {
		ListAdapter before = activity.getListAdapter();
		action.run();
		await(() -> activity.getListAdapter() != before);
	}

	/** Waits until no progress dialog shows, so every request sent has been answered. */
	static void awaitLoaded() throws InterruptedException {
		await(() -> ShadowDialog.getShownDialogs().stream()
				.noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
	}

	/** Waits for Constants.showMessage, closes it and returns the message shown. */
	static String awaitMessage() throws InterruptedException {
		Dialog[] shown = new Dialog[1];
		await(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing() && dialog.findViewById(R.id.message) != null) {
					shown[0] = dialog;
				}
			}
			return shown[0] != null;
		});
		shown[0].dismiss();
		return ((TextView) shown[0].findViewById(R.id.message)).getText().toString();
	}

	/** The first view below root showing exactly this text, or null. */
	static View withText(View root, CharSequence text) {
		if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String string(int id) {
		Context context = RuntimeEnvironment.getApplication();
		return context.getString(id);
	}
}
