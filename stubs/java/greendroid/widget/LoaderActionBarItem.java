/*
 * Stand-in for GreenDroid's LoaderActionBarItem: an item that is disabled while it loads.
 */
package greendroid.widget;

import android.view.View;

public class LoaderActionBarItem extends ActionBarItem {

	LoaderActionBarItem(View itemView, int itemId) {
		super(itemView, itemId);
	}

	public void setLoading(boolean loading) {
		itemView.setEnabled(!loading);
	}
}
