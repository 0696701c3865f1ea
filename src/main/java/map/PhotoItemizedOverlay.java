/*
 * Shows a list of pin items as map markers and, when one is tapped, opens a dialog with its title
 * and a large image loaded asynchronously from the upload server. The overlay holds the caller's
 * list and context; createItem and size read that list by index, and the tap handler looks up each
 * item's PinPointData, so every item tapped here needs non-null pinData.
 */
package map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.gardebex.android.Constants;
import com.gardebex.android.R;
import com.gardebex.android.data.PinPointData;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import greendroid.widget.AsyncImageView;

import java.util.List;

public class PhotoItemizedOverlay extends ItemizedOverlay<PinOverlayItem> {

	private final static String CLASSTAG = PhotoItemizedOverlay.class
			.getSimpleName();
	private final List<PinOverlayItem> items;
	private final Context context;

	public PhotoItemizedOverlay(List<PinOverlayItem> items,
			Drawable defaultMarker, Context context) {
		super(defaultMarker);
		this.items = items;
		this.context= context;
		// populate makes the base class query size and createItem, so both fields must be set
		// before this call.
		populate();
	}

	@Override
	public PinOverlayItem createItem(int i) {

		return items.get(i);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent e, MapView v) {

		// Returning true consumes every trackball event on the map.
		return true;
	}

	@Override
	protected boolean onTap(int i) {
		Log.d("Gardebex", CLASSTAG + " item with index " + i + " tapped");

		PinPointData pinData = items.get(i).pinData;

		LayoutInflater li = LayoutInflater.from(context);
		View photoView = li.inflate(R.layout.photo_selected, null);

		TextView title = (TextView) photoView.findViewById(R.id.photo_title);
		title.setText(pinData.title);
		
		// The full-size image path is the upload base, then /big/, then the pin's location value.
		String imageUrl = Constants.BASE_UPLOAD_STRING + "/big/" + pinData.location;
		Log.d("Gardebex", CLASSTAG + " selected image - " + imageUrl);

		AsyncImageView photoImage = ((AsyncImageView) photoView
				.findViewById(R.id.photo_location));
		photoImage.setUrl(imageUrl);

		new AlertDialog.Builder(context).setView(photoView)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int arg1) {
						di.dismiss();
					}
				}).show();

		return true;
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Always passes false for shadow, so marker shadows are never drawn.
		super.draw(canvas, mapView, false);
	}
}
