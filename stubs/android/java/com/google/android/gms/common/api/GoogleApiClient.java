// Stand-in for Google Play services' GoogleApiClient (not served by any reachable registry): connects the clients of its APIs and reports to its listeners.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {
	private final Map<Api<?>, Api.Client> mClients = new LinkedHashMap<>();
	private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
	private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();
	private final Listeners mListeners = new Listeners();

	private GoogleApiClient() {
	}

	public void connect() {
		for (Api.Client client : mClients.values())
			if (!client.isConnected())
				client.connect(mListeners, mListeners);
	}

	public void disconnect() {
		for (Api.Client client : mClients.values())
			client.disconnect();
	}

	public boolean isConnected() {
		for (Api.Client client : mClients.values())
			if (!client.isConnected())
				return false;
		return !mClients.isEmpty();
	}

	/** API side: the client connection serving the api. */
	@SuppressWarnings("unchecked")
	public <C extends Api.Client> C getClient(Api<?> api) {
		return (C) mClients.get(api);
	}

	private class Listeners implements ConnectionCallbacks, OnConnectionFailedListener {
		@Override
		public void onConnected(Bundle connectionHint) {
			if (isConnected())
				for (ConnectionCallbacks callbacks : new ArrayList<>(mCallbacks))
					callbacks.onConnected(connectionHint);
		}

		@Override
		public void onConnectionSuspended(int cause) {
			for (ConnectionCallbacks callbacks : new ArrayList<>(mCallbacks))
				callbacks.onConnectionSuspended(cause);
		}

		@Override
		public void onConnectionFailed(ConnectionResult result) {
			for (OnConnectionFailedListener listener : new ArrayList<>(mFailedListeners))
				listener.onConnectionFailed(result);
		}
	}

	public interface ConnectionCallbacks {
		int CAUSE_SERVICE_DISCONNECTED = 1;
		int CAUSE_NETWORK_LOST = 2;

		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final GoogleApiClient mClient = new GoogleApiClient();

		/**
		 * The context is ignored here, whereas the public Builder keeps it for the client it
		 * builds.
		 */
		public Builder(Context context) {
		}

		public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O options) {
			mClient.mClients.put(api, api.mClientBuilder.build(options));
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			mClient.mCallbacks.add(listener);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mClient.mFailedListeners.add(listener);
			return this;
		}

		/**
		 * Hands back the same client on every call and accepts a builder with no API added,
		 * whereas the public build() rejects a builder to which addApi() was never called.
		 */
		public GoogleApiClient build() {
			return mClient;
		}
	}
}
