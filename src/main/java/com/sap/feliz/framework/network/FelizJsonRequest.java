/*
 * Volley request that sends an optional JSON object body and delivers the reply parsed as a JSON
 * object. The first constructor stores headers, params, body and a success listener. The second
 * adapts a NetworkRequesterCallback into the Listener and ErrorListener pair. While sending,
 * Volley reads the overridden getters; it then calls parseNetworkResponse on the raw reply and
 * deliverResponse with the parsed object.
 */
package com.sap.feliz.framework.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.sap.feliz.framework.network.NetworkRequester.NetworkRequesterCallback;

import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request answered with a JSON object; an answer that is not one is a ParseError.
 */
public class FelizJsonRequest extends Request<JSONObject> {
	/**
	 * Null means Volley's default headers are sent.
	 */
	private Map<String, String> headers;
	private Map<String, String> params;
	private JSONObject body;
	private Listener<JSONObject> listener;

	public FelizJsonRequest(int method, String url, Map<String, String> headers, Map<String, String> params,
			JSONObject body, Listener<JSONObject> listener, ErrorListener errorListener) {
		super(method, url, errorListener);
		this.headers = headers;
		this.params = params;
		this.body = body;
		this.listener = listener;
	}

	public FelizJsonRequest(int method, String url, Map<String, String> headers, Map<String, String> params,
			JSONObject body, final NetworkRequesterCallback<JSONObject> cb) {
		// Success goes to cb.onResponse; any VolleyError goes to cb.onError as a plain Exception.
		this(method, url, headers, params, body, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				cb.onResponse(response);
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				cb.onError(error);
			}
		});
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
		// The content type matches the UTF-8 JSON bytes that getBody produces; without a body,
		// Volley's default form type applies.
		return body != null ? "application/json; charset=utf-8" : super.getBodyContentType();
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		// Without a body, Volley's default getBody form-encodes getParams, so params reach the
		// wire only when body is null.
		return body != null ? body.toString().getBytes(Charset.forName("UTF-8")) : super.getBody();
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// Uses the charset named in the reply's Content-Type, or UTF-8 when none is named.
			// parseCacheHeaders lets Volley cache the reply according to its headers.
			String text = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
			return Response.success(new JSONObject(text), HttpHeaderParser.parseCacheHeaders(response));
		} catch (JSONException e) {
			// Text that is not a JSON object, such as a JSON array or an HTML page, reaches the
			// error listener as a ParseError.
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		listener.onResponse(response);
	}
}
