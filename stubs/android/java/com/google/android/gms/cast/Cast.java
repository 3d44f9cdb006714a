// Stand-in for Google Play services' Cast API (not served by any reachable registry): a GoogleApiClient built with Cast.API connects to a CastDevice of CastNetwork, whose receiver answers; results and callbacks come on the main looper.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class Cast {
	public static final Api<CastOptions> API = new Api<>(options -> new Client(options.mDevice, options.mListener));

	public static final CastApi CastApi = new CastApi() {
		@Override
		public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, boolean relaunchIfRunning) {
			Client c = client(client);
			return call(() -> c.mDevice.join(c, applicationId, true, relaunchIfRunning));
		}

		@Override
		public PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client, String applicationId) {
			Client c = client(client);
			return call(() -> c.mDevice.join(c, applicationId, false, false));
		}

		@Override
		public PendingResult<Status> leaveApplication(GoogleApiClient client) {
			Client c = client(client);
			return call(() -> c.mDevice.leave(c));
		}

		@Override
		public PendingResult<Status> stopApplication(GoogleApiClient client) {
			Client c = client(client);
			return call(() -> c.mDevice.stop(null));
		}

		@Override
		public PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId) {
			Client c = client(client);
			return call(() -> c.mDevice.stop(sessionId));
		}

		@Override
		public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
			Client c = client(client);
			return call(() -> c.mDevice.receive(c, namespace, message));
		}

		@Override
		public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException {
			client(client).mChannels.put(namespace, callbacks);
		}

		@Override
		public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
			client(client).mChannels.remove(namespace);
		}

		@Override
		public String getApplicationStatus(GoogleApiClient client) throws IllegalStateException {
			CastReceiver app = client(client).mDevice.mApp;
			return app == null ? null : app.mStatus;
		}
	};

	private Cast() {
	}

	private static Client client(GoogleApiClient client) {
		Client c = client.getClient(API);
		if (c == null || !c.isConnected())
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		return c;
	}

	private static <R extends Result> PendingResult<R> call(Supplier<R> operation) {
		PendingResult<R> result = new PendingResult<>();
		post(() -> result.setResult(operation.get()));
		return result;
	}

	static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public interface CastApi {
		PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, boolean relaunchIfRunning);

		PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client, String applicationId);

		PendingResult<Status> leaveApplication(GoogleApiClient client);

		PendingResult<Status> stopApplication(GoogleApiClient client);

		PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId);

		PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message);

		void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException;

		void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException;

		String getApplicationStatus(GoogleApiClient client) throws IllegalStateException;
	}

	public interface ApplicationConnectionResult extends Result {
		String getApplicationStatus();

		String getSessionId();
	}

	public interface MessageReceivedCallback {
		void onMessageReceived(CastDevice castDevice, String namespace, String message);
	}

	public static class Listener {
		public void onApplicationStatusChanged() {}

		public void onApplicationDisconnected(int statusCode) {}

		public void onVolumeChanged() {}
	}

	public static final class CastOptions implements Api.ApiOptions.HasOptions {
		final CastDevice mDevice;
		final Listener mListener;

		private CastOptions(CastDevice device, Listener listener) {
			mDevice = device;
			mListener = listener;
		}

		public static Builder builder(CastDevice castDevice, Listener castListener) {
			return new Builder(castDevice, castListener);
		}

		public static final class Builder {
			private final CastDevice mDevice;
			private final Listener mListener;

			private Builder(CastDevice device, Listener listener) {
				mDevice = device;
				mListener = listener;
			}

			public CastOptions build() {
				return new CastOptions(mDevice, mListener);
			}
		}
	}

	/** A sender's connection to a device, joined to at most one receiver session. */
	static final class Client implements Api.Client {
		final CastDevice mDevice;
		final Listener mListener;
		final Map<String, MessageReceivedCallback> mChannels = new ConcurrentHashMap<>();
		GoogleApiClient.ConnectionCallbacks mCallbacks;
		boolean mConnected;
		String mSessionId;

		Client(CastDevice device, Listener listener) {
			mDevice = device;
			mListener = listener;
		}

		@Override
		public void connect(GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
			mCallbacks = callbacks;
			// Connecting here fails only when the device is offline, and then always with
			// NETWORK_ERROR; onConnectionSuspended is never called, unlike in Play services, where
			// a connection can fail or be suspended for other reasons.
			post(() -> {
				if (mCallbacks != callbacks)
					return;
				if (!mDevice.mOnline) {
					failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR));
					return;
				}
				mDevice.mClients.add(this);
				mConnected = true;
				callbacks.onConnected(null);
			});
		}

		@Override
		public void disconnect() {
			mDevice.mClients.remove(this);
			mCallbacks = null;
			mConnected = false;
			mSessionId = null;
			mChannels.clear();
		}

		@Override
		public boolean isConnected() {
			return mConnected;
		}
	}
}
