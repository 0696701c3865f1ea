/*
 * Stand-in for GreenDroid's AsyncImageView: loads the image at its URL off the main thread and
 * shows it; while paused, it holds a load back until it is let go on.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageView extends ImageView {
	private static final ExecutorService LOADER = Executors.newFixedThreadPool(2);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String url;
	private String requested;
	private boolean paused;

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUrl(String url) {
		this.url = url;
		setImageDrawable(null);
		load();
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
		load();
	}

	private void load() {
		final String wanted = url;
		if (paused || wanted == null || wanted.equals(requested)) {
			return;
		}
		requested = wanted;
		LOADER.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try (InputStream in = new URL(wanted).openStream()) {
					bitmap = BitmapFactory.decodeStream(in);
				} catch (IOException e) {
					Log.w("AsyncImageView", "no image at " + wanted + ": " + e);
				}
				final Bitmap loaded = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (loaded != null && wanted.equals(url)) {
							setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}
}
