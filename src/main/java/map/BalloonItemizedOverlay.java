package map;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gardebex.android.R;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * An itemized overlay whose tapped item shows a balloon (layout balloon_overlay: title, snippet and
 * a close button) above its point on the map. Tapping the balloon calls onBalloonTap; close hides
 * it. One balloon shows at a time.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private final MapView mapView;
	private View balloonView;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
	}

	/**
	 * Called when the balloon of the item is tapped.
	 */
	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	@Override
	protected boolean onTap(final int index) {
		final Item item = getItem(index);
		hideBalloon();

		balloonView = LayoutInflater.from(mapView.getContext()).inflate(R.layout.balloon_overlay,
				mapView, false);
		((TextView) balloonView.findViewById(R.id.balloon_item_title)).setText(item.getTitle());
		((TextView) balloonView.findViewById(R.id.balloon_item_snippet)).setText(item.getSnippet());
		balloonView.findViewById(R.id.balloon_inner_layout).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onBalloonTap(index, item);
					}
				});
		balloonView.findViewById(R.id.close_img_button).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						hideBalloon();
					}
				});

		// the balloon's bottom centre stands on the item's point
		Point at = mapView.getProjection().toPixels(item.getPoint(), null);
		balloonView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.LEFT);
		params.leftMargin = at.x - balloonView.getMeasuredWidth() / 2;
		params.topMargin = at.y - balloonView.getMeasuredHeight();
		mapView.addView(balloonView, params);
		return true;
	}

	public void hideBalloon() {
		if (balloonView != null) {
			mapView.removeView(balloonView);
			balloonView = null;
		}
	}
}
