/*
 * Entry screen. Without a stored user id it only tracks a login and starts SplashPage with its
 * button visible. Otherwise it builds six tabs, each hosting its own activity: a hidden splash tab
 * followed by map, photo, chat, friend and group. onTabChanged restyles the tab widgets so the
 * current one gets the selected background and a white title. Tracking starts in onCreate and
 * stops in onDestroy.
 */
package com.gardebex.android;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

public class Gardebex extends TabActivity implements OnTabChangeListener {
	TabHost tabHost;
	private int focus;
	/**
	 * Intent extra naming the tab to open; only INTENT_GARDEBEX_FOCUS_MAP (1) changes anything.
	 */
	public static final String INTENT_GARDEBEX_FOCUS = "INTENT_GARDEBEX_FOCUS";
	public static final int INTENT_GARDEBEX_FOCUS_MAP = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing extra gives 0, which leaves the default tab selected.
		focus = getIntent().getIntExtra(INTENT_GARDEBEX_FOCUS, 0);
		
		TrackingController.startTracking(this);
		Prefs prefs = new Prefs(getApplicationContext());
		// An empty user id means nobody is logged in. In that branch no content view is set and
		// tabHost stays null.
		if (prefs.getUserId().length() == 0) {
			TrackingController.trackEvent("/login");
			Intent i = new Intent(getApplication(), SplashPage.class);
			i.putExtra("INTENT_ACTION_SPLASHPAGE_BUTTON_VISIBILITY",
					true);
			startActivity(i);
		} else {
			TrackingController.trackEvent("/launch");
			setContentView(R.layout.tab);

			tabHost = (TabHost) findViewById(android.R.id.tabhost);

			tabHost.setOnTabChangedListener(this);

			TabSpec mapTabSpec = tabHost.newTabSpec("tid1");
			TabSpec photoTabSpec = tabHost.newTabSpec("tid2");
			TabSpec chatTabSpec = tabHost.newTabSpec("tid3");
			TabSpec friendTabSpec = tabHost.newTabSpec("tid4");
			TabSpec groupTabSpec = tabHost.newTabSpec("tid5");
			TabSpec splashTabSpec = tabHost.newTabSpec("tid6");

			mapTabSpec.setIndicator(getBaseContext().getString(
					R.string.main_button_map), getResources().getDrawable(
					R.drawable.gd_action_bar_compass));
			photoTabSpec.setIndicator(getBaseContext().getString(
					R.string.main_button_photo), getResources().getDrawable(
					R.drawable.gd_action_bar_take_photo));
			chatTabSpec.setIndicator(getBaseContext().getString(
					R.string.main_button_chat), getResources().getDrawable(
					R.drawable.ps_action_bar_talk));
			friendTabSpec.setIndicator(getBaseContext().getString(
					R.string.main_button_friend), getResources().getDrawable(
					R.drawable.ps_action_bar_friends));
			groupTabSpec.setIndicator(getBaseContext().getString(
					R.string.main_button_group), getResources().getDrawable(
					R.drawable.ps_action_bar_groups));
			// Gets no label because its indicator is hidden below.
			splashTabSpec.setIndicator("");

			mapTabSpec.setContent(new Intent(this, MapTab.class));
			photoTabSpec.setContent(new Intent(this, PhotoTab.class));
			chatTabSpec.setContent(new Intent(this, ChatTab.class));
			friendTabSpec.setContent(new Intent(this, FriendTab.class));
			groupTabSpec.setContent(new Intent(this, GroupTab.class));
			splashTabSpec.setContent(new Intent(this, SplashPage.class));

			// the hidden splash tab goes first, so the map tab has index 1
			tabHost.addTab(splashTabSpec);
			tabHost.addTab(mapTabSpec);
			tabHost.addTab(photoTabSpec);
			tabHost.addTab(chatTabSpec);
			tabHost.addTab(friendTabSpec);
			tabHost.addTab(groupTabSpec);

			// The child count equals the number of tabs added, six here.
			for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
				tabHost.getTabWidget().getChildAt(i)
						.setBackgroundResource(R.drawable.tabbar_background);
			}
			
			// Only the indicator is hidden. The splash tab stays at index 0 and, as the first tab
			// added, is the current tab unless focus selects the map.
			tabHost.getTabWidget().getChildTabViewAt(0).setVisibility(View.GONE);
			
			if(focus == INTENT_GARDEBEX_FOCUS_MAP){
				// Index 1 is the map tab, given the order of addTab above.
				tabHost.setCurrentTab(1);
			}
		}

	}

	@Override
	public void onTabChanged(String tabId) {
		// Resets every indicator to the plain background before the current one is highlighted.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			tabHost.getTabWidget().getChildAt(i)
					.setBackgroundResource(R.drawable.tabbar_background);
		}

		tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab())
				.setBackgroundResource(R.drawable.tabbar_selected_background);

		// android.R.id.title is the label view inside the indicator. Only the text colour of the
		// current tab is set, and nothing resets it, so a title stays white after its tab is left.
		TextView title = (TextView) tabHost
				.getTabWidget()
				.getChildAt(tabHost.getCurrentTab())
				.findViewById(android.R.id.title);
		title.setTextColor(Color.WHITE);
	}
	
	@Override
	public void onDestroy() {
		// Pairs with startTracking in onCreate.
		TrackingController.stopTracking(this);
		super.onDestroy();
	}

}
