/*
 * Splash screen whose login button is visible only when the boolean extra is true; it is hidden by
 * default. The button and the single options menu item both start LoginPage and finish this
 * activity, so Back does not return to the splash.
 */
package com.gardebex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class SplashPage extends Activity
{

	/**
	 * name of button visibility for INTENT start
	 */
	public static final String INTENT_ACTION_SPLASH_BUTTON_VISIBILITY = "INTENT_ACTION_SPLASHPAGE_BUTTON_VISIBILITY";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		Intent i = getIntent();
		boolean buttonVisible = i.getBooleanExtra(INTENT_ACTION_SPLASH_BUTTON_VISIBILITY,
				false);
		Log.d("Gardebex", "SplashPage buttonV=" + buttonVisible);

		setContentView(R.layout.splash);

		Button button = (Button) findViewById(R.id.login_button);
		if (buttonVisible == false)
		{
			// INVISIBLE keeps the button's space in the layout. The click listener below is still
			// attached.
			button.setVisibility(View.INVISIBLE);
		}
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(getApplication(), LoginPage.class));
				finish();

			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		menu.add(Menu.NONE, 1, 0, getBaseContext().getString(
				R.string.splash_login_button)).setIcon(
				android.R.drawable.ic_menu_preferences);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId())
		{
		// Id 1 is the only item added in onCreateOptionsMenu.
		case 1:
			startActivity(new Intent(getApplication(), LoginPage.class));
			finish();

			break;
		}
		// Returns the superclass result instead of always true, so the framework still handles
		// items this switch doesn't match.
		return super.onMenuItemSelected(featureId, item);
	}
}
