// Stand-in for Google Play services' GcmNetworkManager (not served by any reachable registry): keeps scheduled tasks and, once a task's window opens and its network and charging needs are met, runs it in a new instance of its GcmTaskService on the main looper.
package com.google.android.gms.gcm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GcmNetworkManager {
	private static final long RETRY_MILLIS = 30000;
	private static final Map<String, OneoffTask> PENDING = new ConcurrentHashMap<>();

	private final Context mContext;

	private GcmNetworkManager(Context context) {
		mContext = context.getApplicationContext();
	}

	public static GcmNetworkManager getInstance(Context context) {
		return new GcmNetworkManager(context);
	}

	/** A pending task of the same service and tag is replaced when the new task updates current, else the new task is dropped. */
	public void schedule(Task task) {
		OneoffTask oneoff = (OneoffTask) task;
		String key = oneoff.mServiceName + "/" + oneoff.mTag;
		if (PENDING.containsKey(key) && !oneoff.mUpdateCurrent)
			return;
		PENDING.put(key, oneoff);
		post(key, oneoff, oneoff.mWindowStart * 1000);
	}

	private void post(String key, OneoffTask task, long delayMillis) {
		new Handler(Looper.getMainLooper()).postDelayed(() -> run(key, task), delayMillis);
	}

	private void run(String key, OneoffTask task) {
		if (PENDING.get(key) != task)
			return;
		if (!conditionsMet(task)) {
			post(key, task, RETRY_MILLIS);
			return;
		}
		PENDING.remove(key);
		GcmTaskService service;
		try {
			service = (GcmTaskService) Class.forName(task.mServiceName).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + task.mServiceName, e);
		}
		service.attach(mContext);
		service.onCreate();
		service.onRunTask(new TaskParams(task.mTag, task.mExtras));
		service.onDestroy();
	}

	private boolean conditionsMet(Task task) {
		if (task.mRequiresCharging && !((BatteryManager) mContext.getSystemService(Context.BATTERY_SERVICE)).isCharging())
			return false;
		if (task.mRequiredNetwork == Task.NETWORK_STATE_ANY)
			return true;
		ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		return network != null && network.isConnected()
				&& (task.mRequiredNetwork != Task.NETWORK_STATE_UNMETERED || !connectivity.isActiveNetworkMetered());
	}
}
