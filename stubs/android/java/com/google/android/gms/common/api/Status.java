// Stand-in for Google Play services' Status (not served by any reachable registry): a status code, success when 0 or less.
package com.google.android.gms.common.api;

public final class Status implements Result {
	private final int mStatusCode;

	public Status(int statusCode) {
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public boolean isSuccess() {
		return mStatusCode <= 0;
	}

	@Override
	public Status getStatus() {
		return this;
	}
}
