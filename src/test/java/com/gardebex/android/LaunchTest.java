package com.gardebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job 1, launch, and job 12, tracking. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Before
	public void setUp() throws Exception {
		// Every activity built below sends requests, so the server must already listen on the port
		// taken from Constants.REST_SERVICE_STRING.
		Host.startServer();
	}

	@Test
	public void withoutUserShowsSplashWhoseButtonAndMenuOpenLogin() {
		Gardebex gardebex = Robolectric.buildActivity(Gardebex.class).setup().get();
		// No user is stored, so the launcher is expected to start SplashPage; the intent is only
		// captured here, not run.
		Intent splash = shadowOf(gardebex).getNextStartedActivity();
		assertEquals(SplashPage.class.getName(), splash.getComponent().getClassName());

		// The splash page is built from the captured intent, so it gets the same extras the
		// launcher gave it.
		SplashPage page = Robolectric.buildActivity(SplashPage.class, splash).setup().get();
		Button login = (Button) page.findViewById(R.id.login_button);
		assertEquals(View.VISIBLE, login.getVisibility());
		login.performClick();
		assertEquals(LoginPage.class.getName(),
				shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		// Clicking the button must also finish the splash page, so going back cannot return to it.
		assertTrue(page.isFinishing());

		// A fresh instance is needed because the first one is finishing.
		SplashPage again = Robolectric.buildActivity(SplashPage.class, splash).setup().get();
		shadowOf(again).clickMenuItem(1);
		assertEquals(LoginPage.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withUserShowsFiveTabsAndStartsEachTabsActivity() throws Exception {
		// A stored logged-in user makes the launcher build its tabs instead of starting the splash
		// page.
		Host.logIn(Host.newEmail("tabs"));
		Gardebex gardebex = Robolectric.buildActivity(Gardebex.class).setup().get();
		TabWidget tabs = gardebex.tabHost.getTabWidget();

		// Six tabs but only five shown: index 0 is gone, so labels and screens are read at i - 1
		// for tabs 1 to 5.
		assertEquals(6, tabs.getTabCount());
		assertEquals(View.GONE, tabs.getChildTabViewAt(0).getVisibility());
		int[] labels = { R.string.main_button_map, R.string.main_button_photo, R.string.main_button_chat,
				R.string.main_button_friend, R.string.main_button_group };
		Class<?>[] screens = { MapTab.class, PhotoTab.class, ChatTab.class, FriendTab.class, GroupTab.class };
		for (int i = 1; i <= 5; i++) {
			View indicator = tabs.getChildTabViewAt(i);
			assertEquals(View.VISIBLE, indicator.getVisibility());
			assertEquals(Host.string(labels[i - 1]),
					((TextView) indicator.findViewById(android.R.id.title)).getText().toString());
			ImageView icon = (ImageView) indicator.findViewById(android.R.id.icon);
			assertEquals(View.VISIBLE, icon.getVisibility());
			assertNotNull(icon.getDrawable());

			// Selecting a tab starts its activity in the local activity manager; awaitLoaded waits
			// out its progress dialog so its requests are answered before the next tab.
			gardebex.tabHost.setCurrentTab(i);
			Host.awaitLoaded();
			assertEquals(screens[i - 1], gardebex.getLocalActivityManager().getCurrentActivity().getClass());
			assertEquals(R.drawable.tabbar_selected_background,
					shadowOf(indicator.getBackground()).getCreatedFromResId());
			assertEquals(Color.WHITE,
					((TextView) indicator.findViewById(android.R.id.title)).getCurrentTextColor());
			// Checks some other tab: tab 2 when tab 1 is selected, otherwise tab 1; for i = 3 that
			// is tab 1, which must show the plain background again.
			assertEquals(R.drawable.tabbar_background,
					shadowOf(tabs.getChildTabViewAt(i == 1 ? 2 : 1).getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void focusExtraOpensMapTabAndTrackingReachesTheAnalytics() throws Exception {
		Host.logIn(Host.newEmail("focus"));
		Intent intent = new Intent().putExtra(Gardebex.INTENT_GARDEBEX_FOCUS, Gardebex.INTENT_GARDEBEX_FOCUS_MAP);
		Gardebex gardebex = Robolectric.buildActivity(Gardebex.class, intent).setup().get();

		// The focus extra must select tab 1, the first visible tab.
		assertEquals(1, gardebex.tabHost.getCurrentTab());
		assertEquals(MapTab.class, gardebex.getLocalActivityManager().getCurrentActivity().getClass());
		// Tracking is checked only through log lines captured by Robolectric under these tags.
		assertTrue(logged("GoogleAnalyticsTracker", "page view /launch"));
		assertTrue(logged("FlurryAgent", "event /launch"));
		assertTrue(logged("GoogleAnalyticsTracker", "page view /map"));
		// Lets the map tab's requests finish before the test ends.
		Host.awaitLoaded();
	}

	static boolean logged(String tag, String text) {
		// True only if some line under the tag has exactly this message; a partial match does not
		// count.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(text));
	}
}
