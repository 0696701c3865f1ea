package map;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.maps.GeoPoint;

import java.util.Locale;

/**
 * Conversions between locations, points and the text the REST service takes.
 */
public class LocationHelper {

	/** Where the map starts when no location is known. */
	public static final GeoPoint GRONINGEN = new GeoPoint(53219400, 6566500);

	/**
	 * The newest last known location of any enabled provider, or null when there is none; it
	 * waits for no new fix.
	 */
	public static Location getQuickLocation(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best;
	}

	public static GeoPoint getGeoPoint(Location location) {
		return new GeoPoint((int) (location.getLatitude() * 1E6),
				(int) (location.getLongitude() * 1E6));
	}

	/**
	 * Reads "longitude latitude[ altitude]", as KML gives it; null when a coordinate is missing or
	 * is no number.
	 */
	public static GeoPoint getGeoPoint(String point) {
		String[] parts = point.trim().split("\\s+");
		if (parts.length < 2) {
			return null;
		}
		try {
			double longitude = Double.parseDouble(parts[0]);
			double latitude = Double.parseDouble(parts[1]);
			return new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Degrees as request parameter text with six decimals and a dot; a latitude is kept within
	 * -90..90 and a longitude is brought into -180..180.
	 */
	public static String parsePoint(double degrees, boolean latitude) {
		double value = degrees;
		if (latitude) {
			value = Math.max(-90, Math.min(90, value));
		} else {
			value = ((value + 180) % 360 + 360) % 360 - 180;
		}
		return String.format(Locale.US, "%.6f", value);
	}
}
