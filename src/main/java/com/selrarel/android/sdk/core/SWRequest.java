/*
 * Volley request that sends an optional JSON body and passes the raw response text, cast to T, to
 * an SWWebServiceResult. A Bundle carries options: a cache key there caches the response for that
 * many seconds under an MD5 of the URL, and a token key adds a bearer Authorization header for the
 * signed-in offline user. Network errors are rebuilt as SWError, with code, message and
 * guruMeditation read from a JSON error body when one exists. The listener is held strongly or
 * weakly as the caller asks, and a listener that was collected is only logged.
 */
package com.selrarel.android.sdk.core;

import android.os.Bundle;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.interfaces.SWWebServiceResult;
import com.selrarel.android.sdk.tools.SWLog;
import com.selrarel.android.sdk.tools.SWUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

class SWRequest<T> extends Request<T> {
	/**
	 * The constructor sets exactly one of mListenerRef and mListener, depending on weakListener.
	 */
	private WeakReference<SWWebServiceResult<T>> mListenerRef = null;
	private SWWebServiceResult<T> mListener;
	private String mUrl;
	private Object mRequestTag;
	private JSONObject mPostJson;
	private Bundle mBundle = null;
	private String mCacheUrl = null;

	SWRequest(int method, String url, JSONObject jsonParams, Bundle bundle, SWWebServiceResult<T> listener, boolean weakListener, Object requestTag) {
		super(method, url, new SWErrorListener(listener));
		setRetryPolicy(new DefaultRetryPolicy(SWRequestFactory.SWRequestConfig.REQUEST_TIMEOUT, SWRequestFactory.SWRequestConfig.REQUEST_NB_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		if (SWSdk.DEBUG)
			SWLog.ws("" + url);
		if (weakListener) {
			mListenerRef = new WeakReference<>(listener);
		} else {
			mListener = listener;
		}
		mUrl = url;
		mRequestTag = requestTag;
		mBundle = bundle;
		mPostJson = jsonParams;

		// The bundle must not be null here; mCacheUrl stays null unless the bundle has the cache
		// key.
		if (mBundle.containsKey(SWRequestFactory.SWRequestConfig.REQUEST_WS_CACHE)) {
			try {
				mCacheUrl = SWRequestFactory.getCacheWsUrlMD5(url);
			} catch (UnsupportedEncodingException e) {
				if (SWSdk.DEBUG) {
					SWLog.e(e.toString());
				}
			}
		}
	}

	@Override
	public String getCacheKey() {
		if (mBundle == null) {
			return super.getCacheKey();
		} else {
			return mCacheUrl;
		}
	}

	@Override
	public Cache.Entry getCacheEntry() {
		return super.getCacheEntry();
	}

	/**
	 * Add the user's access token in header
	 */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new ConcurrentHashMap<>();
		if (mBundle != null && mBundle.containsKey(SWRequestFactory.SWRequestConfig.REQUEST_WS_TOKEN)) {
			// The header is added only when a user is authenticated and has a non-empty token;
			// otherwise the request is sent without it.
			if (SWOfflineManager.getDefault().isAuthenticated() && !SWUtils.isStringEmpty(SWOfflineManager.getDefault().getCurrentUser().access_token)) {
				headers.put("Authorization", "bearer " + SWOfflineManager.getDefault().getCurrentUser().access_token);
			}
		}
		return headers;
	}

	// Necessary for Request.Method.POST
	@Override
	public byte[] getBody() throws AuthFailureError {
		if (mPostJson == null) return null;
		try {
			// Uses Volley's params encoding, which is UTF-8 unless overridden.
			return mPostJson.toString().getBytes(getParamsEncoding());
		} catch (UnsupportedEncodingException uee) {
			return null;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the response's Content-Type, with Volley's default used when
			// none is given.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			Cache.Entry entry = null;
			// This entry replaces the server's cache headers. Expiry is now plus the bundle's
			// seconds, and the soft expiry equals the hard one; for example 60 gives now + 60000
			// ms. Without a cache key the entry stays null and the response is not cached.
			if (mCacheUrl != null && mCacheUrl.length() > 0) {
				entry = new Cache.Entry();
				int cacheTime = mBundle.getInt(SWRequestFactory.SWRequestConfig.REQUEST_WS_CACHE);
				long now = System.currentTimeMillis();
				entry.data = response.data;
				entry.etag = null;
				entry.ttl = now + (cacheTime * 1000);
				entry.softTtl = entry.ttl;
				entry.serverDate = now;
				entry.responseHeaders = response.headers;
			}
			// The unchecked cast means T must be String for the listener to receive the right
			// type.
			return Response.success((T) json, entry);
		} catch (UnsupportedEncodingException e) {
			if (SWSdk.DEBUG) {
				SWLog.e(e.toString());
			}
			return Response.error(new SWError(e));
		} catch (Exception e) {
			if (SWSdk.DEBUG) {
				SWLog.e(e.toString());
			}
			return Response.error(new SWError(e));
		}
	}

	@Override
	protected VolleyError parseNetworkError(VolleyError volleyError) {
		SWError error = buildError(volleyError);
		if (SWSdk.DEBUG) {
			SWLog.e("WS ERROR : " + error.toString());
		}
		return super.parseNetworkError(error);
	}

	private SWError buildError(VolleyError volleyError) {
		SWError error = new SWError();
		if (volleyError == null) {
			// -1004 marks every failure that has no usable HTTP error body.
			error.code = -1004;
			error.errorMessage = "Response is null";
			error.guruMeditation = "";
		} else if (volleyError.networkResponse == null) {
			error.code = -1004;
			if (volleyError.getCause() != null && !SWUtils.isStringEmpty(volleyError.getCause().getMessage())) {
				error.errorMessage = volleyError.getCause().getMessage();
			} else {
				error.errorMessage = volleyError.toString();
			}
			error.guruMeditation = "";
		} else if (volleyError.networkResponse.data != null && volleyError.networkResponse.data.length != 0) {
			try {
				String errorBody = new String(volleyError.networkResponse.data, "UTF-8");
				JSONObject jsonError = new JSONObject(errorBody);
				error.code = volleyError.networkResponse.statusCode;
				if (jsonError.has("error")) {
					error.errorMessage = jsonError.getJSONObject("error").has("errorMessage") ? jsonError.getJSONObject("error").getString("errorMessage") : "";
					error.guruMeditation = jsonError.getJSONObject("error").has("guruMeditation") ? jsonError.getJSONObject("error").getString("guruMeditation") : "";
				}
			} catch (JSONException e) {
			} catch (UnsupportedEncodingException ignored) {
			}
		} else {
			error.code = -1004;
			if (volleyError.getCause() != null && !SWUtils.isStringEmpty(volleyError.getCause().getMessage())) {
				error.errorMessage = volleyError.getCause().getMessage();
			} else {
				error.errorMessage = volleyError.toString();
			}
			error.guruMeditation = "";
		}
		return error;
	}

	@Override
	protected void deliverResponse(T response) {
		// A weak listener may already have been collected; then nothing is delivered and only a
		// message is logged.
		SWWebServiceResult<T> listener = mListener != null ? mListener : mListenerRef.get();
		if (listener != null) {
			String responseString = null;
			if (response instanceof String) {
				try {
					responseString = new String(((String) response).getBytes("UTF-8"), "UTF-8");
				} catch (UnsupportedEncodingException ignored) {
				}
			}
			// Responses that are not Strings pass their toString as the text form.
			listener.onResponse(response, responseString == null ? response.toString() : responseString, null, mRequestTag);
		} else {
			SWRequestFactory.logRefListenerLostMsg();
		}
	}

	@Override
	public String getBodyContentType() {
		// Marks the body from getBody as JSON.
		return "application/json";
	}
}
