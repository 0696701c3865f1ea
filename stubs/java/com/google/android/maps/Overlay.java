/*
 * Stand-in for the Maps add-on's Overlay: something drawn over a MapView that may take taps.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	public boolean onTrackballEvent(MotionEvent event, MapView mapView) {
		return false;
	}
}
