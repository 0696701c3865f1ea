package com.gardebex.android;

import android.app.Application;

import com.google.android.maps.GeoPoint;

/**
 * Application state shared by the screens: the point the map tab centres on next, set when
 * another screen sends the user to the map.
 */
public class MainApplication extends Application {

	private GeoPoint mapFocusPoint;

	public GeoPoint getMapFocusPoint() {
		return mapFocusPoint;
	}

	public void setMapFocusPoint(GeoPoint mapFocusPoint) {
		this.mapFocusPoint = mapFocusPoint;
	}
}
