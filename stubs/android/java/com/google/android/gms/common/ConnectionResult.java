// Stand-in for Google Play services' ConnectionResult (not served by any reachable registry): why a GoogleApiClient could not connect.
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int NETWORK_ERROR = 7;

	private final int mStatusCode;

	public ConnectionResult(int statusCode) {
		mStatusCode = statusCode;
	}

	public int getErrorCode() {
		return mStatusCode;
	}

	@Override
	public String toString() {
		return "ConnectionResult{statusCode=" + mStatusCode + "}";
	}
}
