// Stand-in for Google Play services' CastDevice (not served by any reachable registry): a device of CastNetwork with its media route, its connected senders and the receiver app it runs.
package com.google.android.gms.cast;

import android.os.Bundle;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.common.api.Status;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class CastDevice {
	private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";
	private static final int SUCCESS = 0, NETWORK_ERROR = 7, INVALID_REQUEST = 2001, APPLICATION_NOT_RUNNING = 2005;

	final String mId;
	final MediaRouter.RouteInfo mRoute;
	final List<Cast.Client> mClients = new CopyOnWriteArrayList<>();
	boolean mOnline;
	int mVolume = 10;
	CastReceiver mApp;

	CastDevice(String id) {
		mId = id;
		Bundle extras = new Bundle();
		extras.putString(EXTRA_CAST_DEVICE, id);
		mRoute = new MediaRouter.RouteInfo(id, 20, extras, "android.media.intent.category.REMOTE_PLAYBACK") {
			@Override
			public void requestSetVolume(int volume) {
				CastNetwork.setVolume(mId, volume);
			}
		};
	}

	public static CastDevice getFromBundle(Bundle extras) {
		return extras == null ? null : CastNetwork.DEVICES.get(extras.getString(EXTRA_CAST_DEVICE));
	}

	/** Joins the sender to the running app, launching it first when asked to and needed. */
	Cast.ApplicationConnectionResult join(Cast.Client client, String appId, boolean launch, boolean relaunch) {
		if (!mOnline)
			return result(NETWORK_ERROR, null);
		boolean running = mApp != null && mApp.mAppId.equals(appId);
		if (!running && !launch)
			return result(APPLICATION_NOT_RUNNING, null);
		if (!running || relaunch) {
			client.mSessionId = null;
			stop(null);
			mApp = new CastReceiver(this, appId);
		}
		client.mSessionId = mApp.mSessionId;
		return result(SUCCESS, mApp);
	}

	Status leave(Cast.Client client) {
		if (client.mSessionId == null)
			return new Status(INVALID_REQUEST);
		client.mSessionId = null;
		return new Status(SUCCESS);
	}

	/** Stops the running app (only if it runs the given session, when one is given). */
	Status stop(String sessionId) {
		CastReceiver app = mApp;
		if (app == null || sessionId != null && !sessionId.equals(app.mSessionId))
			return new Status(APPLICATION_NOT_RUNNING);
		mApp = null;
		app.stop();
		for (Cast.Client client : mClients) {
			if (!app.mSessionId.equals(client.mSessionId))
				continue;
			client.mSessionId = null;
			Cast.post(() -> {
				if (client.mConnected)
					client.mListener.onApplicationDisconnected(SUCCESS);
			});
		}
		return new Status(SUCCESS);
	}

	/** A sender's message to the app it joined. */
	Status receive(Cast.Client client, String namespace, String message) {
		if (mApp == null || !mApp.mSessionId.equals(client.mSessionId))
			return new Status(APPLICATION_NOT_RUNNING);
		mApp.onMessage(namespace, message);
		return new Status(SUCCESS);
	}

	/** The app's message to every sender joined to its session and listening on the namespace. */
	void send(String sessionId, String namespace, String message) {
		for (Cast.Client client : mClients)
			Cast.post(() -> {
				Cast.MessageReceivedCallback callback = client.mChannels.get(namespace);
				if (client.mConnected && sessionId.equals(client.mSessionId) && callback != null)
					callback.onMessageReceived(this, namespace, message);
			});
	}

	void notifyListeners(Consumer<Cast.Listener> event) {
		for (Cast.Client client : mClients)
			Cast.post(() -> {
				if (client.mConnected)
					event.accept(client.mListener);
			});
	}

	private static Cast.ApplicationConnectionResult result(int statusCode, CastReceiver app) {
		Status status = new Status(statusCode);
		String sessionId = app == null ? null : app.mSessionId, appStatus = app == null ? null : app.mStatus;
		return new Cast.ApplicationConnectionResult() {
			@Override
			public Status getStatus() {
				return status;
			}

			@Override
			public String getApplicationStatus() {
				return appStatus;
			}

			@Override
			public String getSessionId() {
				return sessionId;
			}
		};
	}
}
