/*
 * Callbacks a listener implements to follow Chromecast activity: the receiver application
 * connecting or disconnecting, routes appearing, connecting, changing volume or updating, and
 * errors as SWError.
 */
package com.selrarel.android.sdk.interfaces;

import android.support.v7.media.MediaRouter;

import com.selrarel.android.sdk.data.SWError;

public interface SWChromecastCallback {

  void onApplicationConnected(final boolean isReconnecting);

  void onApplicationDisconnected();

  void onDeviceConnected(MediaRouter.RouteInfo route);

  void onDeviceDisconnected(final MediaRouter.RouteInfo route, final SWError error);

  void onDeviceOnline(MediaRouter.RouteInfo route);

  void onDeviceOffline(MediaRouter.RouteInfo route);

  void onDeviceVolumeChanged(MediaRouter.RouteInfo route, int volume);

  void onDeviceUpdate(MediaRouter.RouteInfo route);

  void onError(final SWError error);

}
