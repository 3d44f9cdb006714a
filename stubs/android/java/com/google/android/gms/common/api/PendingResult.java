// Stand-in for Google Play services' PendingResult (not served by any reachable registry): a call's result, handed once to its callback on the main looper unless canceled.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
	private R mResult;
	private ResultCallback<? super R> mCallback;
	private boolean mCanceled;

	public void setResultCallback(ResultCallback<? super R> callback) {
		mCallback = callback;
		deliver();
	}

	public void cancel() {
		mCanceled = true;
	}

	/** API side: completes the call. */
	public void setResult(R result) {
		mResult = result;
		deliver();
	}

	private void deliver() {
		if (mResult == null || mCallback == null)
			return;
		ResultCallback<? super R> callback = mCallback;
		R result = mResult;
		mCallback = null;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!mCanceled)
				callback.onResult(result);
		});
	}
}
