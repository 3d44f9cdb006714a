// Stand-in for the Cast devices on the local network (none is reachable here): a run adds, changes and removes devices, whose routes show in the MediaRouter, and acts on a device as its owner would.
package com.google.android.gms.cast;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CastNetwork {
	static final Map<String, CastDevice> DEVICES = new ConcurrentHashMap<>();

	private CastNetwork() {
	}

	/**
	 * Puts the device online (its route, named name and described by model, e.g. "Chromecast", is
	 * added), or renames an online one (its route changes). Senders cut off by removeDevice connect again.
	 */
	public static void addDevice(String id, String name, String model) {
		CastDevice device = DEVICES.computeIfAbsent(id, CastDevice::new);
		device.mOnline = true;
		MediaRouter.publishRoute(device.mRoute, name, model, device.mVolume);
		for (Cast.Client client : device.mClients)
			Cast.post(() -> {
				if (client.mConnected || !device.mOnline || !device.mClients.contains(client))
					return;
				client.mConnected = true;
				client.mCallbacks.onConnected(null);
			});
	}

	/** Takes the device off the network: its route is removed and its senders' connections are suspended. */
	public static void removeDevice(String id) {
		CastDevice device = DEVICES.get(id);
		if (device == null || !device.mOnline)
			return;
		device.mOnline = false;
		MediaRouter.removeRoute(device.mRoute);
		for (Cast.Client client : device.mClients) {
			if (!client.mConnected)
				continue;
			client.mConnected = false;
			GoogleApiClient.ConnectionCallbacks callbacks = client.mCallbacks;
			Cast.post(() -> callbacks.onConnectionSuspended(GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST));
		}
	}

	/** Sets the device volume (0 to 20), as its remote or a sender's route volume request does. */
	public static void setVolume(String id, int volume) {
		CastDevice device = DEVICES.get(id);
		if (device == null || !device.mOnline)
			return;
		device.mVolume = Math.max(0, Math.min(volume, device.mRoute.getVolumeMax()));
		MediaRouter.publishRoute(device.mRoute, device.mRoute.getName(), device.mRoute.getDescription(), device.mVolume);
		device.notifyListeners(Cast.Listener::onVolumeChanged);
	}

	/** Closes the receiver app on the device: its senders are told the application disconnected. */
	public static void stopApplication(String id) {
		CastDevice device = DEVICES.get(id);
		if (device != null)
			device.stop(null);
	}
}
