/*
 * Pairs a map point with optional pin data; the first constructor takes title and snippet from the
 * pin's title and description, while the second leaves pinData null.
 */
package map;

import com.gardebex.android.data.PinPointData;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class PinOverlayItem extends OverlayItem
{
	public final GeoPoint	point;
	public final PinPointData	pinData;
	
    public PinOverlayItem(GeoPoint point, PinPointData pinData) {
		super(point, pinData.title, pinData.description);
        this.point = point;
        this.pinData = pinData;
    }
    
    public PinOverlayItem(GeoPoint point, String title, String snippet) {
        super(point, title, snippet);
        this.point = point;
        this.pinData = null;
    }

}
