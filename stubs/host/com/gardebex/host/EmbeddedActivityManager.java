/*
 * Host shim for Robolectric: the real LocalActivityManager cannot start activities inside
 * Robolectric's ActivityThread on SDK 35. This one builds each tab's activity through Robolectric,
 * once per id, resumes the one shown and pauses the one left, and hands its window to the TabHost,
 * which embeds its decor view.
 */
package com.gardebex.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalActivityManager.class)
public class EmbeddedActivityManager {
	private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
	private ActivityController<? extends Activity> current;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> controller = started.get(id);
		if (current != null && current != controller) {
			current.pause();
		}
		if (controller == null) {
			try {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				controller = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			started.put(id, controller);
		} else if (controller != current) {
			controller.resume();
		}
		current = controller;
		return controller.get().getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current == null ? null : current.get();
	}
}
