package com.gardebex.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.gardebex.android.data.PinPointData;
import com.gardebex.android.network.HTTPRequestHelper;
import com.gardebex.android.network.KMLResponseHandler;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import map.LocationHelper;
import map.PhotoItemizedOverlay;
import map.PinItemizedOverlay;
import map.PinOverlayItem;

import org.json.JSONException;
import org.json.JSONObject;

public class MapTab extends MapActivity {

	private static final int				MENU_SET_SATELLITE			= 1;
	private static final int				MENU_SET_MAP				= 2;
	private static final int				MENU_RELOAD_DATA			= 3;
	private static final int				MENU_BACK_TO_LAST_LOCATION	= 4;

	private static final int				MENU_HIDE_MY_LOCATION		= 5;

	private static final int				MENU_SET_ALL				= 11;
	private static final int				MENU_SET_FRIEND				= 12;
	private static final int				MENU_SET_PHOTO				= 13;

	private static final String				CLASSTAG					= MapTab.class
																				.getSimpleName();
	private static final String				MAPTYPE_USER				= "user";
	private static final String				MAPTYPE_FRIEND				= "friend";
	private static final String				MAPTYPE_PHOTO				= "photo";

	private String							currentMapType				= MAPTYPE_FRIEND;

	private boolean							userHidden					= false;
	private Drawable						userPositionMarker;
	private Drawable						defaultMarker;
	private Overlay							pinOverlay;
	private List<PinOverlayItem>			pins;

	private Overlay							photoOverlay;
	private ArrayList<PinOverlayItem>		photos;

	private MapController					mapController;
	private MapView							mapView;

	// progress bar
	private ProgressDialog					progressDialog				= null;
	private ProgressDialog					progressDialog2				= null;

	MainApplication							mainApp						= null;
	private MyLocationOverlay				myLocationOverlay;

	private LocationListener				locationListenerRecenterMap;
	private LocationManager					locationManager;
	private LocationProvider				locationProvider;

	// Need handler for callbacks to the UI thread
	private final Handler					handler						= new Handler() {
																			@Override
																			public void handleMessage(
																					Message msg) {

																				Log.d("Gardebex",
																						" "
																								+ CLASSTAG
																								+ " handleMessage invoked - update overlays with new data");

																				Log.d("Gardebex",
																						" "
																								+ CLASSTAG
																								+ "   pins (List<pinOverlayItem>) size - "
																								+ pins.size()
																								+ " marker="
																								+ defaultMarker);

																				// Every pin request shows progressDialog2; a reply
																				// ends here, and the dialog is dismissed once the
																				// overlays are rebuilt (a failed request dismisses it
																				// in onFinish).
																				progressDialog2
																						.dismiss();

																				// Old overlays are removed before new ones are added
																				// so each refresh leaves one pin overlay and at most
																				// one photo overlay.
																				if (mapView
																						.getOverlays()
																						.contains(
																								pinOverlay)) {
																					mapView.getOverlays()
																							.remove(
																									pinOverlay);
																				}

																				if (mapView
																						.getOverlays()
																						.contains(
																								photoOverlay)) {
																					mapView.getOverlays()
																							.remove(
																									photoOverlay);
																				}

																				// The photo overlay is added only when there are
																				// photos; the pin overlay below is always rebuilt,
																				// even empty.
																				if (photos != null
																						&& photos.size() > 0) {
																					photoOverlay = new PhotoItemizedOverlay(
																							photos,
																							defaultMarker,
																							MapTab.this);

																					mapView.getOverlays()
																							.add(photoOverlay);
																				}

																				pinOverlay = new PinItemizedOverlay(
																						pins,
																						defaultMarker,
																						mapView);
																				mapView.getOverlays()
																						.add(pinOverlay);

																				mapView.invalidate();
																			}
																		};

	/**
	 * Called when the activity starts.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mainApp = (MainApplication) getApplicationContext();

		Log.v("Gardebex", " " + CLASSTAG + " onCreate");
		setContentView(R.layout.mapview_activity);
		mapView = (MapView) findViewById(R.id.map_view);
		mapView.setBuiltInZoomControls(true);

		// User icon
		userPositionMarker = getResources().getDrawable(R.drawable.icon_pin_you);
		// Markers need bounds set before overlays can draw them; the intrinsic size keeps the icon
		// at its natural scale.
		userPositionMarker.setBounds(0, 0, userPositionMarker.getIntrinsicWidth(),
				userPositionMarker.getIntrinsicHeight());

		// Default icon
		defaultMarker = getResources().getDrawable(R.drawable.icon_pin_friends);
		defaultMarker.setBounds(0, 0, defaultMarker.getIntrinsicWidth(),
				defaultMarker.getIntrinsicHeight());

		// Pin data
		pins = new ArrayList<PinOverlayItem>();
		photos = new ArrayList<PinOverlayItem>();
	}

	/**
	 * button pressed for show users
	 * 
	 * @param unused
	 *            the clicked view
	 */
	public void loadUser(View unused) {
		// Each load button recenters on the last known point, swaps the marker used by the rebuilt
		// overlays, then loads pins around that same point with the new map type.
		GeoPoint point = getLastKnownPoint();
		mapController.animateTo(point);
		currentMapType = MAPTYPE_USER;

		// setBounds at the drawable's intrinsic size is needed before an overlay can draw it.
		defaultMarker = getResources().getDrawable(R.drawable.icon_pin_users);
		defaultMarker.setBounds(0, 0, defaultMarker.getIntrinsicWidth(),
				defaultMarker.getIntrinsicHeight());

		// call data source with last known position
		getPinPointData(point);

		TrackingController.trackEvent("/map/all");
	}

	/**
	 * button pressed for show friends
	 * 
	 * @param unused
	 *            the clicked view
	 */
	public void loadFriend(View unused) {
		GeoPoint point = getLastKnownPoint();
		mapController.animateTo(point);
		currentMapType = MAPTYPE_FRIEND;
		defaultMarker = getResources().getDrawable(R.drawable.icon_pin_friends);
		defaultMarker.setBounds(0, 0, defaultMarker.getIntrinsicWidth(),
				defaultMarker.getIntrinsicHeight());

		// call data source with last known position
		getPinPointData(point);

		TrackingController.trackEvent("/map/friend");
	}

	/**
	 * button pressed for show photos
	 * 
	 * @param unused
	 *            the clicked view
	 */
	public void loadPhoto(View unused) {
		GeoPoint point = getLastKnownPoint();
		mapController.animateTo(point);
		currentMapType = MAPTYPE_PHOTO;
		defaultMarker = getResources().getDrawable(R.drawable.icon_camera);
		defaultMarker.setBounds(0, 0, defaultMarker.getIntrinsicWidth(),
				defaultMarker.getIntrinsicHeight());

		// call data source with last known position
		getPinPointData(point);

		TrackingController.trackEvent("/map/photo");
	}

	/**
	 * Callback for "Focus" button. Center map at user position.
	 * 
	 * @param unused
	 *            the clicked view
	 */
	public void onFocusClick(View unused) {
		mapController.animateTo(getLastKnownPoint());
	}

	/**
	 * Callback for "Refresh" button. Reload pin data around the map center.
	 * 
	 * @param unused
	 *            the clicked view
	 */
	public void onRefreshClick(View unused) {
		getPinPointData(mapView.getMapCenter());
	}

	/**
	 * Called when the activity will start interacting with the user.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.v("Gardebex", " " + CLASSTAG + " onStart");

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationListenerRecenterMap = new MyLocationListener();

		locationProvider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
		Log.v("Gardebex", " " + CLASSTAG + " locationProvider from criteria - " + locationProvider);
		if (locationProvider != null) {
			// Updates arrive at most every 60 s and only after a move of 1000 m.
			locationManager.requestLocationUpdates(locationProvider.getName(), 60000, 1000f,
					locationListenerRecenterMap);
		} else {
			Log.e("Gardebex", " " + CLASSTAG + "  NO LOCATION PROVIDER AVAILABLE");
			finish();
		}

		// My Location Overlay behaviour, replacing the one of an earlier start
		mapView.getOverlays().remove(myLocationOverlay);
		myLocationOverlay = new MyLocationOverlay(this, mapView);
		mapView.getOverlays().add(myLocationOverlay);
		myLocationOverlay.runOnFirstFix(new Runnable() {
			public void run() {
				mapController.animateTo(myLocationOverlay.getMyLocation());
			}
		});

		// Get default position of the map
		GeoPoint point = getLastKnownPoint();
		// The controller is only assigned here, after the listener registration and the first-fix
		// runnable above, which both call mapController; a fix or location change delivered before
		// this line would find it null.
		mapController = mapView.getController();
		mapController.setZoom(10);
		mapController.animateTo(point);

		// Load the pin data around the initial point
		getPinPointData(point);

		// Send a quickly available location to the web resource
		Location loc = LocationHelper.getQuickLocation(this);
		if (loc != null) {
			saveCurrentLocation(loc.getLatitude(), loc.getLongitude());
		}
	}

	private void showMyLocationDot(boolean showIt) {

		// A request to show is ignored while the user chose to hide, so onResume cannot undo a
		// hide.
		if (showIt && !userHidden) {
			Log.d("Gardebex", " showMyLocationDot");
			// locationProvider is null when no GPS provider exists; onStart then calls finish, and
			// this call would dereference it.
			locationManager.requestLocationUpdates(locationProvider.getName(), 60000, 1000f,
					locationListenerRecenterMap);
			myLocationOverlay.enableCompass();
			myLocationOverlay.enableMyLocation();
		} else {
			locationManager.removeUpdates(locationListenerRecenterMap);
			myLocationOverlay.disableCompass();
			myLocationOverlay.disableMyLocation();
		}
	}

	/**
	 * Ensures my-location dot is shown when map is visible. Notice handling of hidden case is when on map tab!
	 * Invoke on separate tab or when map is scrolled behind other form will have undesired effect.
	 */
	@Override
	public void onResume() {
		super.onResume();
		TrackingController.trackEvent("/map");
		showMyLocationDot(true);

		// Any open dialog is closed when the map returns or leaves the foreground, so none stays
		// over another screen.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (progressDialog2 != null && progressDialog2.isShowing()) {
			progressDialog2.dismiss();
		}
	}

	/**
	 * Hides the myLocation dot when map view not in focus. Can be other tab or other activity.
	 */
	@Override
	public void onPause() {
		super.onPause();
		showMyLocationDot(false);

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (progressDialog2 != null && progressDialog2.isShowing()) {
			progressDialog2.dismiss();
		}
	}

	// Required by MapActivity
	public boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Returns last known location to be used as start point on the map view Returns default position if none known
	 * 
	 * @return the map focus point, the last fix or the default position
	 */
	private GeoPoint getLastKnownPoint() {

		GeoPoint geoPoint;

		// Check if map focus point set - used when navigating from other tab or activity
		if ((geoPoint = mainApp.getMapFocusPoint()) != null) {
			mainApp.setMapFocusPoint(null);
		} else {
			// Before the overlay has a fix this is null and the map starts at
			// LocationHelper.GRONINGEN.
			Location location = myLocationOverlay.getLastFix();
			Log.i("Gardebex", " " + CLASSTAG + "  lastKnownLocation - " + location);
			if (location != null) {
				geoPoint = LocationHelper.getGeoPoint(location);
			} else {
				Log.w("Gardebex", " " + CLASSTAG
						+ "  lastKnownLocation NULL - override to Groningen (gotta start somewhere)");
				geoPoint = LocationHelper.GRONINGEN;
			}
		}
		return geoPoint;
	}

	protected void saveCurrentLocation(double lati, double longi) {
		RequestParams params = new RequestParams();
		params.put("latitude", String.valueOf(lati));
		params.put("longitude", String.valueOf(longi));
		Log.d("Gardebex", " " + CLASSTAG + "  saveCurrentLocation lat=" + lati + " lon=" + longi);

		progressDialog = ProgressDialog.show(MapTab.this, "working . . .", "sending Data", true, true);

		HTTPRequestHelper httpClientHelper = new HTTPRequestHelper(this.getApplicationContext());

		httpClientHelper.performRESTPost("user_position", "detail", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {

				try {
					progressDialog.dismiss();
					// The server reports the outcome in the "success" flag and a "msg" text; a
					// failure is only logged.
					if (response.getBoolean("success") == true) {

						Log.d("Gardebex", " " + CLASSTAG + " position Update msg = " + response.getString("msg"));
					} else {

						Log.e("Gardebex", " " + CLASSTAG + " position Update error = " + response.getString("msg"));
					}
				} catch (JSONException e) {
					Log.e("JSONException:", e.getMessage());
				}
			}

			@Override
			public void onFinish() {
				// also after a failed request
				progressDialog.dismiss();
			}
		});
	}

	/**
	 * Requests all pin point data around the given location, typically the center of the map, with a fixed radius.
	 * The result is turned into overlay items and the handler is notified to redraw the overlays.
	 * 
	 * @param geopoint
	 *            can be last known location or given location
	 */
	private void getPinPointData(GeoPoint geopoint) {
		Log.d("Gardebex", " " + CLASSTAG + "  getPinData invoked");

		progressDialog2 = ProgressDialog.show(MapTab.this, "Processing . . .", "Getting pin data", true, true);

		// Retrieve the position from the parameter and parse it to string to set it as parameter
		String latitude = LocationHelper.parsePoint(geopoint.getLatitudeE6() / 1E6, true);
		String longitude = LocationHelper.parsePoint(geopoint.getLongitudeE6() / 1E6, false);

		// Later on parse it from a seekbar or something
		String range = "100";

		// Build the get request based on the content filled by user or type
		Prefs prefs = new Prefs(getApplicationContext());

		HTTPRequestHelper httpClientHelper = new HTTPRequestHelper(this.getApplicationContext());

		RequestParams requestParams = new RequestParams(); // params for web
		// Identifies the logged-on user from the stored preferences.
		requestParams.put("id", prefs.getUserId()); // user id of user logged on
		// The current time changes every request's parameters.
		requestParams.put("dd", String.valueOf(System.currentTimeMillis()));
		requestParams.put("lat", latitude);
		requestParams.put("lon", longitude);
		requestParams.put("rad", range);
		httpClientHelper.performRESTGet(currentMapType, "kml", requestParams, new KMLResponseHandler() {

			@Override
			public void onSuccess(ArrayList<PinPointData> response) {

				// Process callback and send notify to handler as return value could not be send with handler
				getOverlayItems(response);
				boolean success = handler.sendEmptyMessage(1);
				Log.d("Gardebex", "handler success=" + success);
			}

			@Override
			public void onFinish() {
				// also after a failed request or an unreadable reply
				progressDialog2.dismiss();
			}
		});
	}

	/**
	 * Helper method to turn pin point data into PinOverlayItems, stored in pins or photos depending on the map type.
	 * 
	 * @param pinPoints
	 *            the pin point data to convert
	 */
	private void getOverlayItems(ArrayList<PinPointData> pinPoints) {
		// Fresh lists are built on each response rather than cleared, so the handler reads one
		// complete result set; which list is filled depends on currentMapType when the response
		// arrives, not when it was requested.
		pins = new ArrayList<PinOverlayItem>();
		photos = new ArrayList<PinOverlayItem>();
		for (PinPointData pinPoint : pinPoints) {

			// some pins may not have coordinates, skip those
			if (pinPoint.coordinates != null) {
				GeoPoint geopoint = LocationHelper.getGeoPoint(pinPoint.coordinates);
				if (geopoint != null) {
					PinOverlayItem overlayItem = new PinOverlayItem(geopoint, pinPoint);
					if (currentMapType.equals(MAPTYPE_PHOTO)) {
						photos.add(overlayItem);
					} else {
						pins.add(overlayItem);
					}
				} else {
					Log.w("Gardebex", " " + CLASSTAG + "  pin WITH incomplete point data skipped - " + pinPoint.title);
				}
			} else {
				Log.w("Gardebex", " " + CLASSTAG + "  pin WITHOUT coordinates skipped - " + pinPoint.title);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(7, MENU_BACK_TO_LAST_LOCATION, 11, "My Location").setIcon(
				android.R.drawable.ic_menu_mylocation);
		menu.add(4, MENU_SET_MAP, 12, "Map").setIcon(android.R.drawable.ic_menu_mapmode);
		menu.add(5, MENU_SET_SATELLITE, 13, "Satellite").setIcon(android.R.drawable.ic_menu_mapmode);
		menu.add(6, MENU_RELOAD_DATA, 14, "Reload Data").setIcon(android.R.drawable.ic_menu_directions);

		return true;
	}

	/* Remove cached menu item and create a new one each time. */
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The hide/show item is removed and re-added each time so its title matches the current
		// userHidden state.
		menu.removeItem(MENU_HIDE_MY_LOCATION);

		if (userHidden) {
			menu.add(4, MENU_HIDE_MY_LOCATION, Menu.NONE, "Show My Location").setIcon(
					android.R.drawable.ic_menu_mylocation);
			TrackingController.trackEvent("/map/show_location");
		} else {
			menu.add(4, MENU_HIDE_MY_LOCATION, Menu.NONE, "Hide My Location").setIcon(
					android.R.drawable.ic_menu_mylocation);
			TrackingController.trackEvent("/map/hide_location");
		}

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case MENU_SET_SATELLITE:
				// Satellite
				mapView.setSatellite(true);
				break;
			case MENU_SET_MAP:
				// Map
				mapView.setSatellite(false);
				break;

			case MENU_RELOAD_DATA:
				getPinPointData(mapView.getMapCenter());
				break;

			case MENU_BACK_TO_LAST_LOCATION:
				mapController.animateTo(getLastKnownPoint());
				break;

			case MENU_HIDE_MY_LOCATION:

				if (userHidden) {
					userHidden = false;
					showMyLocationDot(true);
					// With no fix yet, 0,0 is sent, the same pair the hide branch uses to mark the
					// user hidden.
					double latitude = 0.0;
					double longitude = 0.0;
					// register my last location to make sure user position is up to date
					Location location = myLocationOverlay.getLastFix();
					if (location != null) {
						latitude = location.getLatitude();
						longitude = location.getLongitude();
					}
					saveCurrentLocation(latitude, longitude);
				} else {
					// Make sure we hide when control is changed
					userHidden = true;
					// register user should be hidden
					saveCurrentLocation(0, 0);
					// Stops location updates and the compass after the hidden position is sent, so
					// no later fix sends a real position.
					showMyLocationDot(false);
				}
				break;

			case MENU_SET_ALL:
				loadUser(mapView);
				break;

			case MENU_SET_FRIEND:
				loadFriend(mapView);
				break;

			case MENU_SET_PHOTO:
				loadPhoto(mapView);
				break;

			default:
				// nothing to do
		}
		// Handled items still go to the superclass, so its default handling also runs.
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * LocationListener to recenter map when our location changes
	 */
	private class MyLocationListener implements LocationListener {
		public void onLocationChanged(Location argLocation) {

			Log.v("Gardebex", " " + CLASSTAG + "   locationProvider LOCATION CHANGED - " + argLocation);
			// Degrees are scaled to the integer micro-degree form GeoPoint takes, e.g. 53.2194
			// becomes 53219400; the cast truncates toward zero.
			int latitude = (int) (argLocation.getLatitude() * 1E6);
			int longitude = (int) (argLocation.getLongitude() * 1E6);
			GeoPoint loc = new GeoPoint(latitude, longitude);

			mapController.animateTo(loc);

			Log.v("Gardebex", " " + CLASSTAG + "   location1 lat=" + latitude + "__" + longitude);

			// While hidden the map still recenters, but no position is sent.
			if (!userHidden) {
				Log.v("Gardebex", " " + CLASSTAG + "   location2 lat=" + latitude + "__" + longitude);
				saveCurrentLocation(argLocation.getLatitude(), argLocation.getLongitude());
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

}
