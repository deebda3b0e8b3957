package com.sap.feliz.framework.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;

/**
 * One started Volley queue per process. Requests are tagged so that they can be cancelled by tag.
 */
public class NetworkRequester {

	public interface NetworkRequesterCallback<T> {
		public void onResponse(T response);

		public void onError(Exception error);
	}

	private static NetworkRequester instance;
	private RequestQueue requestQueue;

	private NetworkRequester(Context context) {
		// Cookies are kept for the process, so the session of /auth/login reaches /auth/token.
		if (CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(new CookieManager());
		}
		requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
				new BasicNetwork(new HurlStack()));
		requestQueue.start();
	}

	public static synchronized NetworkRequester getInstance(Context context) {
		if (instance == null) {
			instance = new NetworkRequester(context.getApplicationContext());
		}
		return instance;
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		req.setTag(tag);
		requestQueue.add(req);
	}

	public void cancelRequest(String tag) {
		requestQueue.cancelAll(tag);
	}
}
