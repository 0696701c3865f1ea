/*
 * Stand-in for GreenDroid's ActionBar (a UI library that no registry serves here): a row with the
 * title and one button per added item; a click on a button reaches the listener with the item.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybevo.android.greendroid.R;

import java.util.ArrayList;
import java.util.List;

public class ActionBar extends LinearLayout {

	public enum Type {
		Normal, Dashboard, Empty
	}

	public interface OnActionBarListener {
		void onActionBarItemClicked(ActionBarItem item, int position);
	}

	private final TextView title;
	private final List<ActionBarItem> items = new ArrayList<ActionBarItem>();
	private OnActionBarListener listener;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(48, 48, 48));
		title = new TextView(context);
		title.setId(R.id.gd_action_bar_title);
		title.setTextColor(Color.WHITE);
		title.setTextSize(20);
		addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
	}

	public void setTitle(CharSequence text) {
		title.setText(text);
	}

	public void setOnActionBarListener(OnActionBarListener listener) {
		this.listener = listener;
	}

	/** Adds a button for the item; its view id is the item id. */
	public ActionBarItem addItem(ActionBarItem.Type type, int itemId) {
		Button button = new Button(getContext());
		button.setId(itemId);
		boolean refresh = type == ActionBarItem.Type.Refresh;
		button.setText(refresh ? R.string.gd_refresh : R.string.gd_add);
		button.setCompoundDrawablesWithIntrinsicBounds(
				refresh ? R.drawable.gd_action_bar_refresh : R.drawable.gd_action_bar_add, 0, 0, 0);
		final ActionBarItem item = refresh ? new LoaderActionBarItem(button, itemId)
				: new ActionBarItem(button, itemId);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item instanceof LoaderActionBarItem) {
					((LoaderActionBarItem) item).setLoading(true);
				}
				if (listener != null) {
					listener.onActionBarItemClicked(item, items.indexOf(item));
				}
			}
		});
		items.add(item);
		addView(button);
		return item;
	}
}
