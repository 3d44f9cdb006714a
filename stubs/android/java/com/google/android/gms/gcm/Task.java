// Stand-in for Google Play services' GCM Task (not served by any reachable registry): what to run (service, tag, extras) and under which conditions.
package com.google.android.gms.gcm;

import android.os.Bundle;

public abstract class Task {
	public static final int NETWORK_STATE_CONNECTED = 0;
	public static final int NETWORK_STATE_UNMETERED = 1;
	public static final int NETWORK_STATE_ANY = 2;

	final String mServiceName, mTag;
	final Bundle mExtras;
	final boolean mUpdateCurrent, mRequiresCharging;
	final int mRequiredNetwork;

	Task(String serviceName, String tag, Bundle extras, boolean updateCurrent, int requiredNetwork, boolean requiresCharging) {
		mServiceName = serviceName;
		mTag = tag;
		mExtras = extras;
		mUpdateCurrent = updateCurrent;
		mRequiredNetwork = requiredNetwork;
		mRequiresCharging = requiresCharging;
	}
}
