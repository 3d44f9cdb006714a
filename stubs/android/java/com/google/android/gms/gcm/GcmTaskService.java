// Stand-in for Google Play services' GcmTaskService (not served by any reachable registry): the Service that GcmNetworkManager creates to run a due task.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_RESCHEDULE = 1;
	public static final int RESULT_FAILURE = 2;

	public abstract int onRunTask(TaskParams params);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	void attach(Context base) {
		attachBaseContext(base);
	}
}
