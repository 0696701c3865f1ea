/*
 * Stand-in for GreenDroid's GDListActivity: a ListActivity whose layout, from createLayout(),
 * holds an ActionBar (id gd_action_bar) that shows the title and the added items.
 */
package greendroid.app;

import android.app.ListActivity;
import android.os.Bundle;

import com.sybevo.android.greendroid.R;

import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;

public abstract class GDListActivity extends ListActivity implements ActionBar.OnActionBarListener {
	private ActionBar actionBar;

	/** Only the bar's items are drawn here, whatever its type. */
	public GDListActivity(ActionBar.Type actionBarType) {
	}

	public abstract int createLayout();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(createLayout());
		actionBar = (ActionBar) findViewById(R.id.gd_action_bar);
		actionBar.setOnActionBarListener(this);
		actionBar.setTitle(getTitle());
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		if (actionBar != null) {
			actionBar.setTitle(title);
		}
	}

	public ActionBarItem addActionBarItem(ActionBarItem.Type type, int itemId) {
		return actionBar.addItem(type, itemId);
	}

	@Override
	public void onActionBarItemClicked(ActionBarItem item, int position) {
		onHandleActionBarItemClick(item, position);
	}

	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		return false;
	}
}
