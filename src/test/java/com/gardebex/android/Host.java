package com.gardebex.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardebex.standin.RestServer;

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

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the stand-in server at the address the build gave Constants, other users
 * made straight on that server, waiting for the app's HTTP callbacks, and finding views.
 */
final class Host {
	private static final AtomicInteger users = new AtomicInteger();

	static void startServer() throws IOException {
		RestServer.start(URI.create(Constants.REST_SERVICE_STRING).getPort());
	}

	static String newEmail(String name) {
		return name + users.incrementAndGet() + "." + System.nanoTime() + "@example.org";
	}

	/** Calls the server as the user with that email, password "secret"; returns its answer. */
	static JSONObject call(String email, String typeAndMethod, String... params) throws Exception {
		StringBuilder form = new StringBuilder("d=1");
		for (int i = 0; i < params.length; i += 2) {
			form.append('&').append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(Constants.REST_SERVICE_STRING + "/"
				+ typeAndMethod + "/" + Constants.REST_SERVICE_TYPE).openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
				.encodeToString((email + ":secret").getBytes(StandardCharsets.UTF_8)));
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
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

	/** Runs the main looper until the condition holds, as the app's HTTP callbacks arrive. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("waited too long", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Lets pending requests finish: idles until the server has answered everything sent so far. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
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
