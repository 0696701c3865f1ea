/*
 * Stand-in for the Maps add-on's Projection: turns points into screen pixels and back.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
