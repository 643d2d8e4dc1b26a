package com.universalImagedownloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads remote images into ImageViews: the stub is shown first, the image is fetched on a small
 * thread pool, kept in a memory cache, and set on the view only if the view still wants that url
 * (rows are recycled).
 */
public class ImageLoader {

	private LruCache<String, Bitmap> memoryCache;
	/**
	 * The url each view was last asked to show; weak keys so recycled-away views can be collected.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private ExecutorService executorService;
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		// An eighth of the heap, counted in kilobytes.
		memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};
		// At most five downloads at once; further requests wait in the pool's queue.
		executorService = Executors.newFixedThreadPool(5);
	}

	public void DisplayImage(String url, int stubResId, ImageView imageView) {
		// Recorded before the cache lookup, so a load still pending for this view's old url finds
		// the view taken.
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(stubResId);
			executorService.submit(new PhotoLoader(url, imageView));
		}
	}

	private Bitmap getBitmap(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Thirty seconds each for connecting and for reading.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			InputStream is = conn.getInputStream();
			// Undecodable data gives null here, and then nothing is cached or shown.
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			conn.disconnect();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private boolean imageViewReused(String url, ImageView imageView) {
		String wanted = imageViews.get(imageView);
		// A view with no url recorded counts as taken, so nothing is set on it.
		return wanted == null || !wanted.equals(url);
	}

	class PhotoLoader implements Runnable {
		private String url;
		private ImageView imageView;

		PhotoLoader(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			// Checked before downloading, to skip the fetch for a view that has already moved on.
			if (imageViewReused(url, imageView))
				return;
			final Bitmap bitmap = getBitmap(url);
			if (bitmap == null)
				return;
			// Cached even when the view has moved on, so a later request for this url needs no
			// download.
			memoryCache.put(url, bitmap);
			// Views may only be changed on the main thread, hence the main-looper handler.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Checked again: the view may have been given another url during the download.
					if (!imageViewReused(url, imageView))
						imageView.setImageBitmap(bitmap);
				}
			});
		}
	}
}
