/*
 * Volley request that sends an optional, already-built string body and hands back the reply
 * decoded as text. Headers, params and body are kept as given, and Volley reads them through the
 * overridden getters while sending. parseNetworkResponse turns the raw bytes into a String, and
 * deliverResponse passes it to the listener.
 */
package com.sap.feliz.framework.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Request answered with a string. A body goes out as JSON; without one the params are form-encoded.
 */
public class FelizRequest extends Request<String> {
	private Map<String, String> headers;
	private Map<String, String> params;
	private String body;
	private Listener<String> listener;

	public FelizRequest(int method, String url, Map<String, String> headers, Map<String, String> params,
			String body, Listener<String> listener, ErrorListener errorListener) {
		super(method, url, errorListener);
		this.headers = headers;
		this.params = params;
		this.body = body;
		this.listener = listener;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return headers != null ? headers : super.getHeaders();
	}

	@Override
	protected Map<String, String> getParams() {
		return params;
	}

	@Override
	public String getBodyContentType() {
		// The string is sent unchanged under a JSON label, so the caller must supply JSON text.
		return body != null ? "application/json; charset=utf-8" : super.getBodyContentType();
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		return body != null ? body.getBytes(Charset.forName("UTF-8")) : super.getBody();
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		// Charset comes from Content-Type, with UTF-8 when none is named. Unlike the JSON request,
		// any reply text succeeds here.
		String text = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
		return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String response) {
		listener.onResponse(response);
	}
}
