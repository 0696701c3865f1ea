/*
 * Stand-in for GreenDroid's ActionBarItem: one button of the ActionBar stand-in.
 */
package greendroid.widget;

import android.view.View;

public class ActionBarItem {

	public enum Type {
		Refresh, Add
	}

	protected final View itemView;
	private final int itemId;

	ActionBarItem(View itemView, int itemId) {
		this.itemView = itemView;
		this.itemId = itemId;
	}

	public int getItemId() {
		return itemId;
	}
}
