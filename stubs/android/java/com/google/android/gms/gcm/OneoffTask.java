// Stand-in for Google Play services' GCM OneoffTask (not served by any reachable registry): a task run once within an execution window.
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask extends Task {
	final long mWindowStart, mWindowEnd;

	private OneoffTask(Builder b) {
		super(b.mServiceName, b.mTag, b.mExtras, b.mUpdateCurrent, b.mRequiredNetwork, b.mRequiresCharging);
		mWindowStart = b.mWindowStart;
		mWindowEnd = b.mWindowEnd;
	}

	public static class Builder {
		private String mServiceName, mTag;
		private Bundle mExtras;
		private boolean mUpdateCurrent, mRequiresCharging;
		private int mRequiredNetwork = NETWORK_STATE_CONNECTED;
		private long mWindowStart = -1, mWindowEnd = -1;

		public Builder setService(Class<? extends GcmTaskService> gcmTaskService) {
			mServiceName = gcmTaskService.getName();
			return this;
		}

		public Builder setTag(String tag) {
			mTag = tag;
			return this;
		}

		public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds) {
			mWindowStart = windowStartDelaySeconds;
			mWindowEnd = windowEndDelaySeconds;
			return this;
		}

		public Builder setRequiredNetwork(int requiredNetworkState) {
			mRequiredNetwork = requiredNetworkState;
			return this;
		}

		public Builder setRequiresCharging(boolean requiresCharging) {
			mRequiresCharging = requiresCharging;
			return this;
		}

		public Builder setExtras(Bundle extras) {
			mExtras = extras;
			return this;
		}

		public Builder setUpdateCurrent(boolean updateCurrent) {
			mUpdateCurrent = updateCurrent;
			return this;
		}

		/** Throws IllegalArgumentException unless the window starts at 0 or later and before its end. */
		public OneoffTask build() {
			// Only the window is checked in this stub, while Play services' build() also throws
			// IllegalArgumentException when no service or tag has been set.
			if (mWindowStart < 0 || mWindowStart >= mWindowEnd)
				throw new IllegalArgumentException("Window start must be 0 or later and shorter than window end");
			return new OneoffTask(this);
		}
	}
}
