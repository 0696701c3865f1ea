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

/**
 * Main tab screen; users without a stored id are sent to the splash page instead.
 */
public class Gardebex extends TabActivity implements OnTabChangeListener {
	TabHost tabHost;
	private int focus;
	public static final String INTENT_GARDEBEX_FOCUS = "INTENT_GARDEBEX_FOCUS";
	public static final int INTENT_GARDEBEX_FOCUS_MAP = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 0 when the extra is absent, which keeps the default tab.
		focus = getIntent().getIntExtra(INTENT_GARDEBEX_FOCUS, 0);
		
		TrackingController.startTracking(this);
		Prefs prefs = new Prefs(getApplicationContext());
		// An empty user id means not logged in; the tabs are then never built, so tabHost stays
		// null.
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

			TabSpec tabSpec1 = tabHost.newTabSpec("tid1");
			TabSpec tabSpec2 = tabHost.newTabSpec("tid2");
			TabSpec tabSpec3 = tabHost.newTabSpec("tid3");
			TabSpec tabSpec4 = tabHost.newTabSpec("tid4");
			TabSpec tabSpec5 = tabHost.newTabSpec("tid5");
			TabSpec tabSpec6 = tabHost.newTabSpec("tid6");

			tabSpec1.setIndicator(getBaseContext().getString(
					R.string.main_button_map), getResources().getDrawable(
					R.drawable.gd_action_bar_compass));
			tabSpec2.setIndicator(getBaseContext().getString(
					R.string.main_button_photo), getResources().getDrawable(
					R.drawable.gd_action_bar_take_photo));
			tabSpec3.setIndicator(getBaseContext().getString(
					R.string.main_button_chat), getResources().getDrawable(
					R.drawable.ps_action_bar_talk));
			tabSpec4.setIndicator(getBaseContext().getString(
					R.string.main_button_friend), getResources().getDrawable(
					R.drawable.ps_action_bar_friends));
			tabSpec5.setIndicator(getBaseContext().getString(
					R.string.main_button_group), getResources().getDrawable(
					R.drawable.ps_action_bar_groups));
			// Empty indicator, because this tab is hidden further down.
			tabSpec6.setIndicator("");

			tabSpec1.setContent(new Intent(this, MapTab.class));
			tabSpec2.setContent(new Intent(this, PhotoTab.class));
			tabSpec3.setContent(new Intent(this, ChatTab.class));
			tabSpec4.setContent(new Intent(this, FriendTab.class));
			tabSpec5.setContent(new Intent(this, GroupTab.class));
			tabSpec6.setContent(new Intent(this, SplashPage.class));

			// the hidden splash tab goes first, so the map tab has index 1
			tabHost.addTab(tabSpec6);
			tabHost.addTab(tabSpec1);
			tabHost.addTab(tabSpec2);
			tabHost.addTab(tabSpec3);
			tabHost.addTab(tabSpec4);
			tabHost.addTab(tabSpec5);

			// Every tab, including the hidden one, gets the normal background first.
			for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
				tabHost.getTabWidget().getChildAt(i)
						.setBackgroundResource(R.drawable.tabbar_background);
			}
			
			// Hides the splash tab at index 0; it still exists and stays the default current tab.
			tabHost.getTabWidget().getChildTabViewAt(0).setVisibility(View.GONE);
			
			if(focus == INTENT_GARDEBEX_FOCUS_MAP){
				tabHost.setCurrentTab(1);
			}
		}

	}

	@Override
	public void onTabChanged(String arg0) {
		// Resets all backgrounds and then marks only the current tab as selected.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			tabHost.getTabWidget().getChildAt(i)
					.setBackgroundResource(R.drawable.tabbar_background);
		}

		tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab())
				.setBackgroundResource(R.drawable.tabbar_selected_background);

		TextView title = (TextView) tabHost
				.getTabWidget()
				.getChildAt(tabHost.getCurrentTab())
				.findViewById(android.R.id.title);
		// Leaves the previously selected title white, because colours are never reset.
		title.setTextColor(Color.WHITE);
	}
	
	@Override
	public void onDestroy() {
		TrackingController.stopTracking(this);
		super.onDestroy();
	}

}
