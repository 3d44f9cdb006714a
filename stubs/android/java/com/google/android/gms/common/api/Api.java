// Stand-in for Google Play services' Api (not served by any reachable registry): an API that a GoogleApiClient adds, and the builder of the client connection serving it.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
	final ClientBuilder<O> mClientBuilder;

	public Api(ClientBuilder<O> clientBuilder) {
		mClientBuilder = clientBuilder;
	}

	public interface ApiOptions {
		interface HasOptions extends ApiOptions {}
	}

	public interface ClientBuilder<O> {
		Client build(O options);
	}

	public interface Client {
		void connect(GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener);
		void disconnect();
		boolean isConnected();
	}
}
