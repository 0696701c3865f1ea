/*
 * Stand-in for the Maps add-on's MapView (a map renderer that cannot be had here). It keeps its
 * overlays, centre, zoom and satellite flag, paints a plain ground in the mode's colour with the
 * overlays on it (an equirectangular projection, 256 * 2^zoom pixels round the world), and turns a
 * tap into the overlays' onTap, top-most first. Child views, such as a balloon, lie on top.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private boolean satellite;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	private final Projection projection = new Projection() {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			Point result = out == null ? new Point() : out;
			result.x = (int) Math.round(getWidth() / 2.0
					+ (in.getLongitudeE6() - center.getLongitudeE6()) / 1E6 * pixelsPerDegree());
			result.y = (int) Math.round(getHeight() / 2.0
					- (in.getLatitudeE6() - center.getLatitudeE6()) / 1E6 * pixelsPerDegree());
			return result;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			return new GeoPoint(
					(int) Math.round(center.getLatitudeE6() - (y - getHeight() / 2.0) / pixelsPerDegree() * 1E6),
					(int) Math.round(center.getLongitudeE6() + (x - getWidth() / 2.0) / pixelsPerDegree() * 1E6));
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	private double pixelsPerDegree() {
		return 256 * Math.pow(2, zoom) / 360.0;
	}

	/** No zoom controls are drawn here. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(46, 74, 46) : Color.rgb(232, 228, 216));
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(p, this)) {
					break;
				}
			}
		}
		return true;
	}
}
