/*
 * The start of the app in its host: Robolectric launches Gardebex against the stand-in server, as
 * a launcher would, and leaves a picture of the screen in target/gardebex.png. With
 * -Dgardebex.email and -Dgardebex.password it logs in on the splash and login pages first;
 * -Dgardebex.tab=1..5 then picks the Map, Photo, Chat, Friends or Groups tab. See README.md.
 */
package com.gardebex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.gardebex.android.Constants;
import com.gardebex.android.Gardebex;
import com.gardebex.android.LoginPage;
import com.gardebex.android.R;
import com.gardebex.android.SplashPage;
import com.gardebex.standin.RestServer;

import java.io.FileOutputStream;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Each screen is built from the intent the one before started: Gardebex leads to the splash page,
 * and its login button to LoginPage. After submitting, the looper idles in 10 ms steps, up to 300,
 * until an intent comes, which then builds Gardebex. 100 more steps precede the 480 by 800
 * drawing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GardebexHost {

	@Test
	public void start() throws Exception {
		RestServer.start(URI.create(Constants.REST_SERVICE_STRING).getPort());
		Activity shown = Robolectric.buildActivity(Gardebex.class).setup().get();
		Intent next = shadowOf(shown).getNextStartedActivity();
		if (next != null) {
			shown = Robolectric.buildActivity(SplashPage.class, next).setup().get();
			String email = System.getProperty("gardebex.email");
			if (email != null) {
				shown.findViewById(R.id.login_button).performClick();
				LoginPage login = Robolectric.buildActivity(LoginPage.class,
						shadowOf(shown).getNextStartedActivity()).setup().get();
				((EditText) login.findViewById(R.id.email)).setText(email);
				((EditText) login.findViewById(R.id.password)).setText(System.getProperty("gardebex.password", ""));
				login.findViewById(R.id.login_submit).performClick();
				shown = login;
				next = null;
				for (int i = 0; i < 300 && next == null; i++) {
					shadowOf(Looper.getMainLooper()).idle();
					Thread.sleep(10);
					next = shadowOf(login).getNextStartedActivity();
				}
				if (next != null) {
					shown = Robolectric.buildActivity(Gardebex.class, next).setup().get();
				}
			}
		}
		if (shown instanceof Gardebex) {
			android.widget.TabHost tabs = (android.widget.TabHost) shown.findViewById(android.R.id.tabhost);
			tabs.setCurrentTab(Integer.getInteger("gardebex.tab", 1));
		}
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		View screen = shown.getWindow().getDecorView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/gardebex.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Gardebex shows " + shown.getClass().getSimpleName() + ": target/gardebex.png");
	}
}
