/*
 * Wraps the downloaded body bytes in an in-memory stream and hands it to the listener given at
 * construction. The response's cache headers are parsed, so Volley caches it by the usual HTTP
 * rules.
 */
package com.selbelix.engine.asset;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A GET whose response body is handed on as a stream.
 */
class InputStreamRequest extends Request<InputStream> {

	private final Response.Listener<InputStream> listener;

	InputStreamRequest(String url, Response.Listener<InputStream> listener, Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		this.listener = listener;
	}

	@Override
	protected Response<InputStream> parseNetworkResponse(NetworkResponse response) {
		// The stream reads the bytes Volley has already downloaded, so the listener does no
		// network I/O.
		return Response.success((InputStream) new ByteArrayInputStream(response.data), HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(InputStream response) {
		listener.onResponse(response);
	}
}
