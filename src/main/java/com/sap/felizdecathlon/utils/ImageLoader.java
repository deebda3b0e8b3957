/*
 * Shows a remote image in an ImageView. On a cache hit, the image is set at once on the caller's
 * thread. Otherwise one of three worker threads downloads and decodes it, caches it by URL and
 * posts the set to the main looper. The cache and the pool are static, so every loader shares
 * them.
 */
package com.sap.felizdecathlon.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches images off the main thread, keeps them in memory by URL and sets them on the main thread.
 */
public class ImageLoader {
	private static Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private static ExecutorService executor = Executors.newFixedThreadPool(3);
	private Handler handler;

	public ImageLoader(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		Bitmap cached = cache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		executor.submit(new Runnable() {
			@Override
			public void run() {
				try (InputStream in = new URL(url).openStream()) {
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					// A stream that does not decode yields null. Nothing is then cached or shown,
					// and the view keeps its current image.
					if (bitmap != null) {
						cache.put(url, bitmap);
						handler.post(new Runnable() {
							@Override
							public void run() {
								imageView.setImageBitmap(bitmap);
							}
						});
					}
				} catch (IOException e) {
					Log.e("ImageLoader", url, e);
				}
			}
		});
	}
}
