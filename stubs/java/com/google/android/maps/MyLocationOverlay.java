/*
 * Stand-in for the Maps add-on's MyLocationOverlay: takes its fixes from the LocationManager's GPS
 * provider (the last known one at first) and draws a dot there while it is enabled.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay {
	private final MapView mapView;
	private final LocationManager locationManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Runnable> onFirstFix = new ArrayList<Runnable>();
	private Location lastFix;
	private boolean enabled;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			lastFix = location;
			for (Runnable runnable : onFirstFix) {
				runnable.run();
			}
			onFirstFix.clear();
			mapView.invalidate();
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		lastFix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	/** Runs the runnable soon when there is a fix already, else on the first fix. */
	public boolean runOnFirstFix(Runnable runnable) {
		if (lastFix != null) {
			handler.post(runnable);
			return true;
		}
		onFirstFix.add(runnable);
		return false;
	}

	public boolean enableMyLocation() {
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, listener);
		enabled = true;
		return true;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(listener);
		enabled = false;
	}

	/** There is no compass here. */
	public boolean enableCompass() {
		return false;
	}

	public void disableCompass() {
	}

	public Location getLastFix() {
		return lastFix;
	}

	public GeoPoint getMyLocation() {
		return lastFix == null ? null : new GeoPoint((int) (lastFix.getLatitude() * 1E6),
				(int) (lastFix.getLongitude() * 1E6));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint me = getMyLocation();
		if (enabled && me != null) {
			Point at = mapView.getProjection().toPixels(me, null);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.BLUE);
			canvas.drawCircle(at.x, at.y, 8, paint);
		}
	}
}
