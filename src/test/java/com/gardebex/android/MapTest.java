package com.gardebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import greendroid.widget.AsyncImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import map.LocationHelper;
import map.PhotoItemizedOverlay;
import map.PinItemizedOverlay;
import map.PinOverlayItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** Jobs 3 and 4: the map tab's position, pins and taps. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * fix feeds locations to this location manager, and the map tab receives them from it.
	 */
	private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	private String email;
	private String name;

	@Before
	public void setUp() throws Exception {
		Host.startServer();
		email = Host.newEmail("mapper");
		// The part before the at sign is the name the server shows for this user on pins and in
		// the KML.
		name = email.substring(0, email.indexOf('@'));
		Host.logIn(email);
	}

	private void fix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// the map asks for updates at most every minute
		ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
		// The fix is stamped with both clocks after they have moved, so its wall time and its
		// elapsed time both match the moment it is delivered.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locations).simulateLocation(location);
		// Idling the main looper delivers the location to its listeners before the caller checks
		// the map.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MapTab openMap() throws Exception {
		Intent intent = new Intent().putExtra(Gardebex.INTENT_GARDEBEX_FOCUS, Gardebex.INTENT_GARDEBEX_FOCUS_MAP);
		Gardebex gardebex = Robolectric.buildActivity(Gardebex.class, intent).setup().get();
		MapTab map = (MapTab) gardebex.getLocalActivityManager().getCurrentActivity();
		// The pin overlay only appears once the first load has been answered, so its presence
		// means the tab has loaded.
		Host.await(() -> pins(map) != null);
		return map;
	}

	private static MapView mapView(MapTab map) {
		return (MapView) map.findViewById(R.id.map_view);
	}

	/** The pins of the overlay of that class the map shows, or null before any load. */
	private static List<PinOverlayItem> overlay(MapTab map, Class<?> type) {
		// Only the first overlay of the given class is read. Its items are copied into a new list,
		// and null means no overlay of that class has been added yet.
		for (Overlay overlay : mapView(map).getOverlays()) {
			if (type.isInstance(overlay)) {
				List<PinOverlayItem> items = new ArrayList<>();
				for (int i = 0; i < ((ItemizedOverlay<?>) overlay).size(); i++) {
					items.add((PinOverlayItem) ((ItemizedOverlay<?>) overlay).getItem(i));
				}
				return items;
			}
		}
		return null;
	}

	private static List<PinOverlayItem> pins(MapTab map) {
		return overlay(map, PinItemizedOverlay.class);
	}

	private static String titles(List<PinOverlayItem> items) {
		List<String> titles = new ArrayList<>();
		for (PinOverlayItem item : items) {
			// Each entry reads type:title, so a friend named a and a user named b give "[friend:a,
			// user:b]".
			titles.add(item.pinData.type + ":" + item.getTitle());
		}
		return titles.toString();
	}

	/** Waits until a reload, started by the action, has replaced the pin overlay. */
	private static List<PinOverlayItem> reload(MapTab map, Class<?> type, Runnable action) throws Exception {
		// The last overlay marks the newest load; the wait compares by identity, so only a new
		// overlay object counts as a reload.
		Overlay before = mapView(map).getOverlays().get(mapView(map).getOverlays().size() - 1);
		action.run();
		// If the action never starts a load, Host.await fails after ten seconds.
		Host.await(() -> mapView(map).getOverlays().get(mapView(map).getOverlays().size() - 1) != before);
		return overlay(map, type);
	}

	/** Whether the other user sees this one on the map. */
	private static boolean seenBy(String otherEmail, String userName) {
		try {
			// Asks for the users within radius 20 of 52.37, 4.89 and looks for a name element
			// equal to the user name. Any exception becomes an AssertionError because a
			// BooleanSupplier cannot throw a checked one.
			return Host.text(otherEmail, "user/kml", "lat", "52.37", "lon", "4.89", "rad", "20")
					.contains("<name>" + userName + "<");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void tap(MapTab map, GeoPoint point) {
		MapView view = mapView(map);
		// Projects the geo point to screen pixels, so the touch lands where the pin is drawn.
		Point at = view.getProjection().toPixels(point, null);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same spot and time make a tap, not a drag.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at.x, at.y, 0));
	}

	@Test
	public void withoutFixStartsAtGroningen() throws Exception {
		MapTab map = openMap();
		GeoPoint center = mapView(map).getMapCenter();
		// No fix was simulated, so the centre must be the fallback LocationHelper.GRONINGEN,
		// compared in E6 microdegrees.
		assertEquals(LocationHelper.GRONINGEN.getLatitudeE6(), center.getLatitudeE6());
		assertEquals(LocationHelper.GRONINGEN.getLongitudeE6(), center.getLongitudeE6());
	}

	@Test
	public void positionIsCentredPostedHiddenShownAndFollowed() throws Exception {
		String other = Host.newEmail("watcher");
		Host.register(other);
		fix(52.37, 4.89);
		MapTab map = openMap();
		// 52.37 degrees is 52370000 in the E6 microdegrees GeoPoint uses.
		assertEquals(52370000, mapView(map).getMapCenter().getLatitudeE6());
		// The fix is posted asynchronously, so visibility to the other user is polled.
		Host.await(() -> seenBy(other, name));

		// hidden: 0,0 is posted and no fix is followed; shown again, the last fix is posted
		shadowOf(map).clickMenuItem(5);
		// Menu item 5 toggles hiding; while hidden, the user must drop out of the other user's
		// KML.
		Host.await(() -> !seenBy(other, name));
		fix(52.38, 4.89);
		assertEquals(52370000, mapView(map).getMapCenter().getLatitudeE6());
		// The sleep gives a post that should not happen time to reach the server before the
		// negative check; without it the check could pass too early.
		Thread.sleep(300);
		assertFalse(seenBy(other, name));
		shadowOf(map).clickMenuItem(5);
		// Clicking the same item again shows the user once more.
		Host.await(() -> seenBy(other, name));

		// a new fix centres the map there and is posted
		fix(52.00, 4.95);
		assertEquals(52000000, mapView(map).getMapCenter().getLatitudeE6());
		// The test expects the new position to fall outside the area seenBy asks about, so
		// disappearing from it shows that the fix was posted.
		Host.await(() -> !seenBy(other, name));
	}

	@Test
	public void pinsOfFriendsUsersAndPhotosLoadAndTheirTapsAct() throws Exception {
		// The name carries an ampersand, which the pin title and the thread extras must keep
		// unchanged.
		String friend = Host.newEmail("tom&jerry");
		String friendId = Host.register(friend);
		// The friendship exists before any position is posted, so the friend's pin belongs in the
		// default friends load.
		Host.befriend(email, friend, friendId);
		Host.call(friend, "user_position/detail", "latitude", "48.86", "longitude", "2.36");
		String stranger = Host.newEmail("stranger");
		String strangerId = Host.register(stranger);
		Host.call(stranger, "user_position/detail", "latitude", "48.84", "longitude", "2.34");
		// The photo lies near the fix below, so it appears once photos are loaded.
		Host.upload(friend, "Canal view", "48.85", "2.35");
		String friendName = friend.substring(0, friend.indexOf('@'));
		String strangerName = stranger.substring(0, stranger.indexOf('@'));
		// far from the users of the other tests
		fix(48.853, 2.349);
		MapTab map = openMap();

		// friend pins first, their balloon opens the thread
		List<PinOverlayItem> pins = pins(map);
		// The first load holds only friends; the stranger close by appears only after the
		// all-users button.
		assertEquals("[friend:" + friendName + "]", titles(pins));
		assertEquals(friendId, pins.get(0).pinData.link);
		// Tapping the pin opens its balloon inside the map view, and clicking the balloon body
		// must start MessageList with the friend's id and name.
		tap(map, pins.get(0).getPoint());
		TextView title = (TextView) mapView(map).findViewById(R.id.balloon_item_title);
		assertEquals(friendName, title.getText().toString());
		mapView(map).findViewById(R.id.balloon_inner_layout).performClick();
		Intent thread = shadowOf(map).getNextStartedActivity();
		assertEquals(MessageList.class.getName(), thread.getComponent().getClassName());
		assertEquals(friendId, thread.getStringExtra(MessageList.INTENT_ACTION_FRIEND_ID));
		assertEquals(friendName, thread.getStringExtra(MessageList.INTENT_ACTION_FRIEND_NAME));
		mapView(map).findViewById(R.id.close_img_button).performClick();
		// Closing removes the balloon view, so its title view can no longer be found.
		assertNull(mapView(map).findViewById(R.id.balloon_item_title));

		// all users: a stranger's balloon invites
		pins = reload(map, PinItemizedOverlay.class, () -> Host.withText(map.getWindow().getDecorView(),
				map.getString(R.string.map_button_all)).performClick());
		// In one overlay friends come before users, so index 1 below is the stranger's pin.
		assertEquals("[friend:" + friendName + ", user:" + strangerName + "]", titles(pins));
		tap(map, pins.get(1).getPoint());
		mapView(map).findViewById(R.id.balloon_inner_layout).performClick();
		AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(map.getString(R.string.friend_dialog_invite_title, strangerName),
				shadowOf(invite).getMessage().toString());
		// Confirming sends the invitation; the stranger's friend list on the server must then show
		// the pending request.
		invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Invitation sent to " + strangerName, Host.awaitMessage());
		assertTrue(Host.call(stranger, "friend/list").toString().contains("Wants to be your friend"));
		// With the stored password changed, the server refuses the next invite. The test only
		// checks that a progress dialog shows and later closes, then logs the user back in so the
		// later loads succeed.
		Host.refuseApp();
		mapView(map).findViewById(R.id.balloon_inner_layout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the click's handler, so its progress dialog shows before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Host.awaitLoaded();
		Host.logIn(email);

		// photos: a tap shows the photo from the uploads
		List<PinOverlayItem> photos = reload(map, PinItemizedOverlay.class, () -> Host.withText(
				map.getWindow().getDecorView(), map.getString(R.string.map_button_photo)).performClick());
		// The photos sit in a PhotoItemizedOverlay, so they are read from there rather than from
		// the list reload returned.
		photos = overlay(map, PhotoItemizedOverlay.class);
		assertEquals("[photo:Canal view]", titles(photos));
		tap(map, photos.get(0).getPoint());
		// Tapping a photo pin shows a dialog rather than a balloon.
		AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Canal view", ((TextView) shown.findViewById(R.id.photo_title)).getText().toString());
		AsyncImageView image = (AsyncImageView) shown.findViewById(R.id.photo_location);
		// The image in that dialog loads asynchronously from the upload's address.
		Host.await(() -> image.getDrawable() != null);

		// the map menu: satellite, map, reload
		shadowOf(map).clickMenuItem(1);
		// Menu item 1 turns satellite view on and item 2 turns it off again.
		assertTrue(mapView(map).isSatellite());
		shadowOf(map).clickMenuItem(2);
		assertFalse(mapView(map).isSatellite());
		// Menu item 3 and the refresh button each reload while keeping photo mode, so the photo
		// stays the only item.
		assertEquals("[photo:Canal view]", titles(reload(map, PhotoItemizedOverlay.class,
				() -> shadowOf(map).clickMenuItem(3))));
		assertEquals("[photo:Canal view]", titles(reload(map, PhotoItemizedOverlay.class, () -> Host.withText(
				map.getWindow().getDecorView(), map.getString(R.string.refresh)).performClick())));
	}

	@Test
	public void focusPointCentresTheMapOnceThenIsCleared() throws Exception {
		// The focus point is held by the application object, so it can be set before the map tab
		// exists.
		MainApplication main = (MainApplication) app;
		main.setMapFocusPoint(new GeoPoint(51000000, 5000000));
		MapTab map = openMap();
		assertEquals(51000000, mapView(map).getMapCenter().getLatitudeE6());
		// After the map has centred on the point once, the application no longer holds it.
		assertNull(main.getMapFocusPoint());
		Host.withText(map.getWindow().getDecorView(), map.getString(R.string.focus)).performClick();
		// With the point gone and no fix, the focus button falls back to GRONINGEN.
		assertEquals(LocationHelper.GRONINGEN.getLatitudeE6(), mapView(map).getMapCenter().getLatitudeE6());

		// set again, a load button centres there and loads the pins around it
		String friend = Host.newEmail("friend");
		String friendId = Host.register(friend);
		Host.befriend(email, friend, friendId);
		Host.call(friend, "user_position/detail", "latitude", "51.01", "longitude", "5.01");
		// The point is set again while the map is open; the friends button must centre on it and
		// load the pins around it.
		main.setMapFocusPoint(new GeoPoint(51000000, 5000000));
		List<PinOverlayItem> pins = reload(map, PinItemizedOverlay.class, () -> Host.withText(
				map.getWindow().getDecorView(), map.getString(R.string.map_button_friend)).performClick());
		assertEquals(51000000, mapView(map).getMapCenter().getLatitudeE6());
		// Exactly one pin is expected: the friend posted just beside the focus point.
		assertEquals(1, pins.size());
	}
}
