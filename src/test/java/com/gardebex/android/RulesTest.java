/*
 * Unit tests run under Robolectric that pin down how LocationHelper reads and formats coordinates,
 * how Util.rot13 shifts letters, and how KMLResponseHandler turns placemarks into PinPointData.
 * The KML test feeds text straight into the handler through a small subclass that collects
 * whatever onSuccess receives.
 */
package com.gardebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.gardebex.android.data.PinPointData;
import com.gardebex.android.network.KMLResponseHandler;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

import map.LocationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the map and the share address rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void pointTextNeedsTwoNumbersLongitudeFirst() {
		// Surrounding spaces and a third number are accepted; the first number is the longitude,
		// so 4.89 becomes 4890000 micro-degrees.
		GeoPoint point = LocationHelper.getGeoPoint(" 4.89 52.37 12 ");
		assertEquals(52370000, point.getLatitudeE6());
		assertEquals(4890000, point.getLongitudeE6());
		// A single number, or a second token that is not a number, gives null instead of a point.
		assertNull(LocationHelper.getGeoPoint("4.89"));
		assertNull(LocationHelper.getGeoPoint("4.89 north"));
	}

	@Test
	public void requestDegreesKeepSixDecimalsWithinTheirRange() {
		assertEquals("53.219400", LocationHelper.parsePoint(53.2194, true));
		// A latitude above the range is clamped, so 95 becomes 90.
		assertEquals("90.000000", LocationHelper.parsePoint(95, true));
		// A longitude past 180 wraps by 360: 200 - 360 = -160.
		assertEquals("-160.000000", LocationHelper.parsePoint(200, false));
	}

	@Test
	public void rot13TurnsLettersOnlyKeepingCase() {
		// Z wraps round to M, case is kept, and the hyphen, space and digit pass through
		// unchanged.
		assertEquals("Uryyb-Mroen 1", Util.rot13("Hello-Zebra 1"));
	}

	/** KML as the service sends it, with a default namespace; the handler must read local names. */
	private static class Parsed extends KMLResponseHandler {
		final List<PinPointData> pins = new ArrayList<>();

		void parse(String kml) {
			// Hands the KML to the handler's success path as a 200 response, so the test needs no
			// request.
			handleSuccessMessage(200, kml);
		}

		@Override
		public void onSuccess(ArrayList<PinPointData> response) {
			pins.addAll(response);
		}
	}

	@Test
	public void kmlPlacemarksBecomePinsAndOneWithoutPointHasNone() {
		Parsed parsed = new Parsed();
		// The second placemark has no Point element, which the last assertion relies on.
		parsed.parse("<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
				+ "<Placemark><name>Ann</name><type>friend</type><styleUrl>7</styleUrl>"
				+ "<placemarkDescription>1.0 km away</placemarkDescription>"
				+ "<Point><coordinates>4.89,52.37</coordinates></Point></Placemark>"
				+ "<Placemark><name>Nowhere</name><type>user</type><styleUrl>8</styleUrl></Placemark>"
				+ "</Document></kml>");
		assertEquals(2, parsed.pins.size());
		PinPointData ann = parsed.pins.get(0);
		// The styleUrl lands in link, and the coordinate pair's comma comes back as a space.
		assertEquals("Ann friend 7 1.0 km away 4.89 52.37", ann.title + " " + ann.type + " " + ann.link + " "
				+ ann.description + " " + ann.coordinates);
		// A placemark without a Point still yields a pin, only with null coordinates.
		assertNull(parsed.pins.get(1).coordinates);
	}
}
