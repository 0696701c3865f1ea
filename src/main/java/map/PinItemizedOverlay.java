/*
 * Shows pins in a balloon overlay and acts on balloon taps: a pin of type friend opens its message
 * list, while any other pin asks whether to send a friend invite. Confirming posts the pin's link
 * as friendId to the friend/addfriend REST action, showing a progress dialog held in the overlay's
 * progressDialog field until the request ends.
 */
package map;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.gardebex.android.Constants;
import com.gardebex.android.MessageList;
import com.gardebex.android.R;
import com.gardebex.android.network.HTTPRequestHelper;
import com.google.android.maps.MapView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PinItemizedOverlay extends
		BalloonItemizedOverlay<PinOverlayItem> {

	private List<PinOverlayItem> m_overlays = new ArrayList<PinOverlayItem>();
	private MapView mapView;
	private ProgressDialog progressDialog;
	
	public PinItemizedOverlay(List<PinOverlayItem> items,
			Drawable defaultMarker,  MapView mapView){
		// boundCenter centers the marker drawable on each pin's point.
		super(boundCenter(defaultMarker), mapView);
		m_overlays = items;
		this.mapView = mapView;
		// populate reads size and createItem, so the list must be assigned before this call.
		populate();
	}

	@Override
	protected PinOverlayItem createItem(int i) {
		return m_overlays.get(i);
	}

	public int size() {
		return m_overlays.size();
	}

	@Override
	protected boolean onBalloonTap(int index, PinOverlayItem item) {
		// Needs non-null pinData and type; items built with the title-and-snippet constructor have
		// null pinData.
		if (item.pinData.type.equals("friend")) {
			Intent i = new Intent(mapView.getContext(), MessageList.class);
			// MessageList receives the pin's link as the friend id and the item title as the
			// friend name.
			i.putExtra("INTENT_ACTION_MESSAGELIST_FRIEND_ID",
					item.pinData.link);
			i.putExtra("INTENT_ACTION_MESSAGELIST_FRIEND_NAME",
					item.getTitle());
			mapView.getContext().startActivity(i);
		} else {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(mapView.getContext());
			alertbox.setMessage(String.format(mapView.getContext().getResources()
					.getString(R.string.friend_dialog_invite_title),
					item.getTitle()));
			alertbox.setPositiveButton("Yes",
					new AddFriendDialogInnerClass(this, item));
			alertbox.setNegativeButton("No", null);
			alertbox.show();
		}
		return true;
	}

	/**
	 * Handles the Yes button for one pin, keeping the overlay for its map context and the item
	 * whose link is sent.
	 */
	private class AddFriendDialogInnerClass implements
			android.content.DialogInterface.OnClickListener {
		PinOverlayItem data;
		PinItemizedOverlay overlay;

		public AddFriendDialogInnerClass(PinItemizedOverlay overlay,
				PinOverlayItem data) {
			this.overlay = overlay;
			this.data = data;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {

			RequestParams params = new RequestParams();
			params.put("friendId", data.pinData.link);
			progressDialog = ProgressDialog.show(overlay.mapView.getContext(),
					"working . . .", "sending Data");
			HTTPRequestHelper helper = new HTTPRequestHelper(
					overlay.mapView.getContext());
			helper.performRESTPost("friend", "addfriend", params,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject res) {
							progressDialog.dismiss();
							try {
								if (res.getBoolean("success")) {
									Constants.showMessage(mapView.getContext(), res.getString("msg"));
									Log.d("Gardebex", " addFriendHandler : " + res.getString("msg"));
								} else {
									Constants.showMessage(mapView.getContext(), res.getString("msg"));
									Log.e("Gardebex",
											" addFriendHandler error: "
													+ res.getString("msg"));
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
	}
}
