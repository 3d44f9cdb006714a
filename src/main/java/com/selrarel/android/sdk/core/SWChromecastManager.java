/*
 * Finds cast routes through the Android MediaRouter, connects to one through a GoogleApiClient
 * using the Cast API, and exchanges JSON messages with a receiver application on a custom
 * namespace. Registering a listener starts discovery, and discovered routes collect in mDevices.
 * Selecting a route by id builds and connects a client; ConnectionCallbacks then joins the
 * receiver app, or launches it when it isn't running. A successful launch or join registers
 * CustomChannel, sends the token and requests status. Player and play-queue methods serialize
 * commands for sendCommand, while incoming messages update mCurrentTime and mDuration and go to
 * player-event listeners. init must run first, and teardown resets the session state that all of
 * these share.
 */
package com.selrarel.android.sdk.core;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.interfaces.SWChromecastCallback;
import com.selrarel.android.sdk.tools.SWLog;
import com.selrarel.android.sdk.tools.SWUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage the chromecast playback logic
 *
 * @hide
 */
public class SWChromecastManager {

	/**
	 * Prefix of the custom message namespace; init and setAppId append the current appId to it.
	 */
	private static final String CHANNEL_NAMESPACE_BASE = "urn:x-cast:com.selrarel.";

	/**
	 * Status code checked when joinApplication fails; on a match joinReceiver launches the app
	 * instead of tearing down.
	 */
	private static final int ERROR_APPLICATION_NOT_RUNNING = 2005;

	/**
	 * Routes whose description equals this string are skipped in onRouteAdded and never reach
	 * mDevices.
	 */
	private static final String CAST_DEVICE_TYPE_TO_IGNORE = "cast_nearby";

	/**
	 * Status stored by onApplicationStatusChanged when the receiver reports an empty status.
	 */
	private static final String CAST_LOADING = "Loading";
	/**
	 * Initial and reset value of mApplicationStatus; onRouteRemoved also handles only routes whose
	 * description matches it, ignoring case.
	 */
	private static final String CAST_TYPE = "Chromecast";

	// singleton implementation
	private static SWChromecastManager _instance;

	/**
	 * Discovered routes, kept to one entry per route id because addDevice replaces a same-id entry
	 * in place. Copy-on-write, so loops over it are not broken by changes made from MediaRouter
	 * callbacks.
	 */
	private CopyOnWriteArrayList<MediaRouter.RouteInfo> mDevices;
	/**
	 * Route MediaRouter last reported as selected; onConnected copies it into
	 * mCurrentDeviceConnected once the client connects.
	 */
	private MediaRouter.RouteInfo mCurrentDeviceChosen;
	/**
	 * Route whose client finished its first connect; launchReceiver and joinReceiver return early
	 * while it is null.
	 */
	private MediaRouter.RouteInfo mCurrentDeviceConnected;
	private MediaRouter mMediaRouter;
	private MediaRouteSelector mMediaRouteSelector;

	/**
	 * Message callback registered for the namespace; recreated on each successful launch, join or
	 * resumed connection. Its isConnected check gates every outgoing command.
	 */
	private CustomChannel mCustomChannel;
	/**
	 * Client for the selected route; created in connectReceiverWithChromecast and set to null by
	 * teardown, which the connection callbacks use to ignore a dropped client.
	 */
	private GoogleApiClient mApiClient;

	/**
	 * Session id from the last successful launch or join; teardown stops that session by id when
	 * it is set.
	 */
	private String mSessionId;
	private String mAppID;
	private String mCustomChannelNamespace;
	private String mApplicationStatus = CAST_TYPE;

	/**
	 * Playback position and duration taken from receiver messages; -1 means no value yet and is
	 * restored on launch, but not on join.
	 */
	protected int mCurrentTime = -1;
	protected int mDuration = -1;

	/**
	 * Token placed in the "auth" message; kept across sessions, so every later launch or join
	 * sends it again.
	 */
	private String mToken;
	private Context mContext;

	/**
	 * Set when the connection is suspended so the next onConnected only rebuilds the channel
	 * rather than joining again.
	 */
	private boolean mWaitingForReconnect;
	/**
	 * True once a launch or join succeeds; only teardown clears it, and only while a client
	 * exists.
	 */
	private boolean mApplicationStarted;

	/**
	 * Set once by init; later init calls return early, so the context stays fixed and only
	 * setAppId can change the appId.
	 */
	private boolean mIsInitialized = false;

	private MediaInfo mMediaInfo;

	/**
	 * Listeners are held weakly, so collected ones drop out; dead references are purged before
	 * each registration and dispatch.
	 */
	private List<WeakReference<SWChromecastCallback>> mSubscribers = new CopyOnWriteArrayList<>();
	private List<WeakReference<SWChromecastPlayerEvent>> mSubscribersToChromecastPlayerEvent = new CopyOnWriteArrayList<>();

	/**
	 * Last error dispatched, passed along with onDeviceDisconnected; cleared by a successful
	 * launch or join. It is stored only when listeners exist.
	 */
	private SWError lastError;

	/**
	 * Internal listener that receives each raw receiver message after CustomChannel has read its
	 * time fields.
	 */
	protected interface SWChromecastPlayerEvent {
		/**
		 * When the Chromecast sends status update
		 *
		 * @param messageFromChromecast Json string that contains information of the current status of the playback.
		 */
		public void onChromecastStatusUpdated(String messageFromChromecast);
	}

	/**
	 * Static method to get instance of the manager
	 *
	 * @return the SWChromecastManager default shared instance
	 */
	public static SWChromecastManager getDefault() {
		// Created lazily on the first call; later calls return the same instance.
		if (_instance == null)
			_instance = new SWChromecastManager();
		return _instance;
	}

	/**
	 * Initialize the manager with needed params for the chromecast to communicate. Need to be called before other methods.
	 *
	 * @param context a context needed to get the MediaRouter instance. Can be the singleton instance of the sdk.
	 * @param appId   the appId of the chromecast receiver. A default one is used when empty.
	 */
	public void init(Context context, String appId) {
		// Later calls are ignored even when they pass a different context or appId.
		if (mIsInitialized)
		    return;
		if (context == null)
			throw new IllegalArgumentException("context must not be null");
		mContext = context;
		// A null or empty appId falls back to the built-in receiver id.
		mAppID = SWUtils.isStringEmpty(appId) ? "CC1AD845" : appId;
		// The namespace is derived from the appId, e.g. appId "ABC" gives
		// "urn:x-cast:com.selrarel.ABC". setAppId recomputes it the same way.
		mCustomChannelNamespace = CHANNEL_NAMESPACE_BASE + mAppID;
		mMediaRouter = MediaRouter.getInstance(mContext);
		// Discovery matches routes that offer the remote-playback control category; the same
		// selector drives addDiscoveryCallback and is returned by getMediaRouteSelector.
		mMediaRouteSelector = new MediaRouteSelector.Builder()
				.addControlCategory("android.media.intent.category.REMOTE_PLAYBACK")
				.build();
		mIsInitialized = true;
		if (mDevices == null)
			mDevices = new CopyOnWriteArrayList<>();
	}

	/**
	 * Change the selrarel appId of the chromecast receiver
	 *
	 * @param appId the appId of the chromecast
	 */
	public void setAppId(String appId) {
		// Same fallback as init. The new namespace applies to later channel registration,
		// sendCommand calls and teardown's callback removal.
		mAppID = SWUtils.isStringEmpty(appId) ? "CC1AD845" : appId;
		mCustomChannelNamespace = CHANNEL_NAMESPACE_BASE + mAppID;
		if (SWSdk.DEBUG)
			SWLog.d("Chromecast receiver ID set with: " + mAppID);
	}

	/**
	 * Set the token of the selrarel API. Once the chromecast communication channel is OK, the token is send.
	 *
	 * @param token the token of the user
	 */
	public void setToken(String token) {
		// An empty token keeps the previous one. sendToken sends only when the channel is
		// connected, so otherwise the token goes out on the next launch or join.
		if (SWUtils.isStringEmpty(token))
			return;
		mToken = token;
		sendToken();
	}

	/**
	 * Connect the receiver to a chromecast device
	 *
	 * @param device the desired chromecast receiver to wake up and send playback information
	 */
	public void connectWithDevice(@NonNull MediaRouter.RouteInfo device) {
		// Despite @NonNull, a null route is reported to listeners as an error event rather than
		// thrown.
		if (device == null) {
			if (SWSdk.DEBUG)
				SWLog.e("route must be not null");
			fireChromecastErrorEvent(new SWError(new IllegalArgumentException("chromecast to connect must be not null")));
			return;
		}
		// The route is matched by id against mDevices, so it must have been discovered first.
		connectChromecastWithId(device.getId());
	}

	/**
	 * Connect the receiver to the chromecast device that has the specified id
	 *
	 * @param chromecastId the id of the targeted chromecast device
	 */
	public void connectChromecastWithId(@NonNull String chromecastId) {
		// Throws IllegalArgumentException when init has not run.
		isInitialized();
		if (SWUtils.isStringEmpty(chromecastId)) {
			if (SWSdk.DEBUG)
				SWLog.e("chromecast id must not be null");
			fireChromecastErrorEvent(new SWError(new IllegalArgumentException("chromecast id to connect must be not null")));
			return;
		}
		if (mDevices == null) {
			if (SWSdk.DEBUG)
				SWLog.e("chromecast id not found from the devices list");
			fireChromecastErrorEvent(new SWError(new IllegalStateException("chromecast id not found from the chromecast list")));
			return;
		}
		// The first route with a matching id is selected, which leads to onRouteSelected building
		// the client. An id that isn't in the list does nothing and raises no event.
		for (MediaRouter.RouteInfo route : mDevices) {
			if (route.getId().equals(chromecastId)) {
				mMediaRouter.selectRoute(route);
				break;
			}
		}
	}

	/**
	 * Launch the receiver to the chromecast already connected
	 */
	protected void launchReceiver() {
		isInitialized();
		if (mCurrentDeviceConnected == null) {
			if (SWSdk.DEBUG)
				SWLog.e("No device connected");
			return;
		}
		// Creates the client and starts its connection, which completes asynchronously.
		if (mApiClient == null)
			connectReceiverWithChromecast(mCurrentDeviceConnected);
		try {
			// The false argument asks the Cast API not to relaunch the app if it is already
			// running; the result arrives in the callback below.
			Cast.CastApi.launchApplication(mApiClient, mAppID, false)
					.setResultCallback(
							new ResultCallback<Cast.ApplicationConnectionResult>() {
								@Override
								public void onResult(
										Cast.ApplicationConnectionResult result) {
									Status status = result.getStatus();
									// The channel is built before sendToken and requestStatus
									// because both return early without a connected channel;
									// listeners learn of a fresh start through reconnect=false.
									if (status.isSuccess()) {
										mSessionId = result.getSessionId();
										mApplicationStatus = result.getApplicationStatus();
										mApplicationStarted = true;
										lastError = null;
										mCurrentTime = -1;
										mDuration = -1;
										buildCustomChannel();
										sendToken();
										fireChromecastApplicationConnectedEvent(false);
										requestStatus();
									} else {
										if (SWSdk.DEBUG)
											SWLog.e("---------- failed to launch receiver");
										// A failed launch tears everything down: the default route
										// is selected and any started session is stopped.
										teardown();
									}
								}
							});
		} catch (Exception e) {
			// A synchronous failure is turned into an error event for listeners.
			if (SWSdk.DEBUG)
				SWLog.e("failed to launch receiver: " + e.toString());
			fireChromecastErrorEvent(new SWError(new IllegalStateException("failed to launch receiver: " + e.toString())));
		}
	}

	/**
	 * Join the receiver to the chromecast already connected
	 */
	private void joinReceiver() {
		isInitialized();
		if (mCurrentDeviceConnected == null) {
			if (SWSdk.DEBUG)
				SWLog.e("No device connected");
			return;
		}
		try {
			// Attaches to the receiver app already running with mAppID; onConnected calls this
			// first, before any launch is attempted.
			Cast.CastApi.joinApplication(mApiClient, mAppID)
					.setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
								@Override
								public void onResult(Cast.ApplicationConnectionResult result) {
									final Status status = result.getStatus();
									// Same success steps as launchReceiver, but playback time and
									// duration are kept and listeners get reconnect=true.
									if (status.isSuccess()) {
										mSessionId = result.getSessionId();
										mApplicationStatus = result.getApplicationStatus();
										mApplicationStarted = true;
										lastError = null;
										buildCustomChannel();
										sendToken();
										fireChromecastApplicationConnectedEvent(true);
										requestStatus();
									} else {
										if (SWSdk.DEBUG)
											SWLog.e("---------- failed to join receiver");
										// Example: a device with no app running makes the join
										// fail with this code, so launchReceiver runs and
										// listeners later receive onApplicationConnected(false).
										// Any other failure code tears down.
										if (status.getStatusCode() == ERROR_APPLICATION_NOT_RUNNING) {
											launchReceiver();
											return;
										}
										teardown();
									}
								}
							});
		} catch (Exception e) {
			// Exceptions here are only logged; no error event is raised.
			if (SWSdk.DEBUG)
				SWLog.e("failed to join receiver: " + e.toString());
		}
	}

	/**
	 * Build the custom channel for the communication
	 */
	private void buildCustomChannel() {
		// A fresh channel object whose namespace is read from the current appId.
		mCustomChannel = new CustomChannel();
		try {
			Cast.CastApi.setMessageReceivedCallbacks(mApiClient,
					mCustomChannel.getNamespace(), mCustomChannel);
		} catch (IOException e) {
			if (SWSdk.DEBUG)
				SWLog.e("Exception while creating channel: " + e.toString());
		}
	}

	/**
	 * Disconnect and stop the receiver
	 */
	public void stopCasting() {
		isInitialized();
		// Without a connected client there is no session to leave, so the call returns at once.
		if (mApiClient == null || !mApiClient.isConnected())
			return;
		// Leaves the session. On success, selecting the default route unselects the cast route, so
		// onRouteUnselected can run teardown for the chosen device.
		Cast.CastApi.leaveApplication(mApiClient).setResultCallback(new ResultCallback<Status>() {
			@Override
			public void onResult(@NonNull Status status) {
				if (status.isSuccess()) {
					if (SWSdk.DEBUG)
						SWLog.d("--------- disconnectApiClient");
					if (mApiClient != null && !mApiClient.isConnected()) {
						mApiClient.disconnect();
						mApiClient = null;
					}
					mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
				} else {
					if (SWSdk.DEBUG)
						SWLog.e("--------- Failed to stop application");
					// A failed leave is reported to listeners and lastError is set, while the
					// route selection stays as it is.
					fireChromecastErrorEvent(new SWError(new IllegalStateException("Failed to stop application")));
				}
			}
		});
		if (!mApplicationStarted)
			Cast.CastApi.stopApplication(mApiClient).cancel();
	}

	/**
	 * Logic to called when the receiver should be cleaned
	 */
	private void teardown() {
		if (SWSdk.DEBUG)
			SWLog.w("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! teardown !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		// The connected route is cleared here only when no route is selected; callers such as
		// onRouteUnselected clear it themselves first.
		if (mMediaRouter == null || mMediaRouter.getSelectedRoute() == null)
			mCurrentDeviceConnected = null;
		// Returns the MediaRouter to its default route so the cast route is no longer selected.
		if (mMediaRouter.getSelectedRoute() != null)
			mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
		// Restores the initial status value.
		mApplicationStatus = CAST_TYPE;
		if (mApiClient != null) {
			// The app session is stopped and the message callback is removed only if the app
			// started and the client is still connected; the removal uses the current namespace.
			if (mApplicationStarted) {
				if (mApiClient.isConnected()) {
					if (!SWUtils.isStringEmpty(mSessionId))
						Cast.CastApi.stopApplication(mApiClient, mSessionId);
					else
						Cast.CastApi.stopApplication(mApiClient);
					try {
						Cast.CastApi
								.removeMessageReceivedCallbacks(
										mApiClient,
										mCustomChannelNamespace);
					} catch (IOException e) {
						SWLog.e("Exception while removing channel: " + e);
					}
					mApiClient.disconnect();
				}
				mApplicationStarted = false;
			}
			// Once the reference is dropped, callbacks from this client return early because
			// mApiClient is null.
			mApiClient = null;
		}
		// Clears the reconnect flag and session id so the next connection starts fresh.
		mWaitingForReconnect = false;
		mSessionId = null;
	}

	/**
	 * Called to check if the init method has been called
	 */
	private void isInitialized() {
		// Throws IllegalArgumentException rather than returning a flag; the public entry points
		// rely on that to abort.
		if (!mIsInitialized)
			throw new IllegalArgumentException("'init' method has not been called yet");
	}

	/**
	 * Get the device list of chromecast
	 *
	 * @return return the list of chromecast devices
	 */
	public List<MediaRouter.RouteInfo> getDevices() {
		// Null before init; afterwards a copy, so changes the caller makes don't touch the
		// internal list.
		if (mDevices == null)
			return null;
		return new CopyOnWriteArrayList<>(mDevices);
	}

	/**
	 * Get the current device connected.
	 *
	 * @return return the current chromecast route info connected
	 */
	public MediaRouter.RouteInfo getCurrentDeviceConnected() {
		return mCurrentDeviceConnected;
	}

	public MediaMetadata getMediaMetadata() {
		return null;
	}

	// region ===================== Device Receiver callbacks

	/**
	 * Get the selector for the media routes of the chromecast
	 *
	 * @return return the media route selector of chromecast
	 */
	public MediaRouteSelector getMediaRouteSelector() {
		return mMediaRouteSelector;
	}

	/**
	 * Reflects mApplicationStarted: true between a successful launch or join and the next
	 * teardown.
	 */
	protected boolean isReceiverStarted() {
		return mApplicationStarted;
	}

	/**
	 * Adds or refreshes a route by id. Example: a stored route with id "A" and an incoming route
	 * "A" that is equal returns false with no event; one that differs replaces the entry in place
	 * and fires online; an unseen id is appended and fires online.
	 */
	private boolean addDevice(MediaRouter.RouteInfo routeInfo) {
		boolean added = false;
		if (routeInfo != null && !mDevices.contains(routeInfo)) {
			for (MediaRouter.RouteInfo route : mDevices) {
				if (route.getId().equals(routeInfo.getId())) {
					if (route.equals(routeInfo))
						return false;
					int index = mDevices.indexOf(route);
					mDevices.set(index, routeInfo);
					fireChromecastOnlineEvent(routeInfo);
					return true;
				}
			}
			added = mDevices.add(routeInfo);
			if (added)
				fireChromecastOnlineEvent(routeInfo);
		}
		return added;
	}

	/**
	 * Removes by equality first, then falls back to the first entry with the same id; either way
	 * the offline event carries the route that was passed in.
	 */
	private boolean removeDevice(MediaRouter.RouteInfo routeInfo) {
		if (routeInfo == null)
			return false;
		if (!mDevices.remove(routeInfo)) {
			// The loop returns right after its single removal, so the size captured before the
			// loop stays valid.
			int size = mDevices.size();
			for (int i = 0; i < size; i++) {
				MediaRouter.RouteInfo ri = mDevices.get(i);
				if (ri.getId().equals(routeInfo.getId())) {
					mDevices.remove(i);
					fireChromecastOfflineEvent(routeInfo);
					return true;
				}
			}
		} else {
			fireChromecastOfflineEvent(routeInfo);
			return true;
		}
		return false;
	}

	/**
	 * Requires init; registers the shared router callback with an active-discovery request for the
	 * selector.
	 */
	private void addDiscoveryCallback() {
		isInitialized();
		mMediaRouter.addCallback(mMediaRouteSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
	}

	private void removeDiscoveryCallback() {
		mMediaRouter.removeCallback(mediaRouterCallback);
	}

	/**
	 * Register a callback for listen event of the chromecast, like onDeviceOnline
	 *
	 * @param callback the targeted SWChromecastCallback interface
	 */
	public void registerCallback(SWChromecastCallback callback) {
		// Dead references are purged first; a listener already registered (by identity) is not
		// added twice. Each registration also requests discovery, which throws if init has not
		// run.
		if (callback != null) {
			cleanChromecastEvent();
			for (WeakReference<SWChromecastCallback> wr : mSubscribers) {
				SWChromecastCallback listener = wr.get();
				if (listener == callback) {
					return;
				}
			}
			mSubscribers.add(new WeakReference<>(callback));
			addDiscoveryCallback();
		}
	}

	/**
	 * Unregister the callback to stop listen events
	 *
	 * @param callback the targeted SWChromecastCallback interface to unregister
	 */
	public synchronized void unregisterCallback(SWChromecastCallback callback) {
		// Removes every entry that refers to this exact instance.
		if (callback == null)
			return;
		try {
			List<WeakReference<SWChromecastCallback>> toRemove = new CopyOnWriteArrayList<>();
			for (WeakReference<SWChromecastCallback> wr : mSubscribers) {
				SWChromecastCallback listener = wr.get();
				if (listener == callback) {
					toRemove.add(wr);
				}
			}
			mSubscribers.removeAll(toRemove);
		} catch (Exception e) {
			if (SWSdk.DEBUG)
				SWLog.e("Catch error in unregisterCallback: " + e.toString());
		}
		// Discovery stops once the list has no entries left.
		if (mSubscribers == null || mSubscribers.size() == 0)
			removeDiscoveryCallback();
	}

	/**
	 * Register a callback for listen playback event from the Chromecast
	 *
	 * @param callback the targeted SWChromecastPlayerEvent interface
	 */
	protected void registerChromecastPlayerCallback(SWChromecastPlayerEvent callback) {
		// Same identity check as registerCallback, but no discovery is started because these
		// listeners only receive receiver messages.
		if (callback != null) {
			cleanChromecastPlayerEvent();
			for (WeakReference<SWChromecastPlayerEvent> wr : mSubscribersToChromecastPlayerEvent) {
				SWChromecastPlayerEvent listener = wr.get();
				if (listener == callback)
					return;
			}
			mSubscribersToChromecastPlayerEvent.add(new WeakReference<>(callback));
		}
	}

	/**
	 * Unregister the callback to stop listen playback events
	 *
	 * @param callback the targeted SWChromecastPlayEvent interface to unregister
	 */
	protected synchronized void unregisterChromecastPlayerCallback(SWChromecastPlayerEvent callback) {
		// Removes every entry that refers to this instance; no discovery state is involved.
		if (callback == null)
			return;
		try {
			List<WeakReference<SWChromecastPlayerEvent>> toRemove = new CopyOnWriteArrayList<>();
			for (WeakReference<SWChromecastPlayerEvent> wr : mSubscribersToChromecastPlayerEvent) {
				SWChromecastPlayerEvent listener = wr.get();
				if (listener == callback) {
					toRemove.add(wr);
				}
			}
			mSubscribersToChromecastPlayerEvent.removeAll(toRemove);
		} catch (Exception e) {
			if (SWSdk.DEBUG)
				SWLog.e("Catch error in unregisterChromecastPlayerCallback: " + e.toString());
		}
	}

	// endregion

	// region ===================== MediaRouter callback

	private MediaRouter.Callback mediaRouterCallback = new MediaRouter.Callback() {
		@Override
		public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
			// Each selection records the route and builds a new client for it; the connect result
			// comes back through ConnectionCallbacks.
			super.onRouteSelected(router, route);
			mCurrentDeviceChosen = route;
			connectReceiverWithChromecast(route);
		}

		@Override
		public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteUnselected(router, route);
			if (SWSdk.DEBUG)
				SWLog.e("<<<<< onRouteUnselected for " + route.getName());
			// Only unselecting the chosen route clears the connection and tears down; the
			// disconnected event fires for any unselected route and includes lastError.
			if (mCurrentDeviceChosen != null && mCurrentDeviceChosen.getId().equalsIgnoreCase(route.getId())) {
				mCurrentDeviceConnected = null;
				teardown();
			}
			fireChromecastDisconnectedEvent(route);
		}

		@Override
		public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteAdded(router, route);
			// A route whose description equals the ignored type is never added.
			if (!CAST_DEVICE_TYPE_TO_IGNORE.equals(route.getDescription()))
				addDevice(route);
		}

		@Override
		public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteChanged(router, route);
			// Every change is forwarded as onDeviceUpdate, whether or not the route is in
			// mDevices.
			if (route != null)
				fireChromecastStatusUpdateEvent(route);
		}

		@Override
		public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteRemoved(router, route);
			// Only routes whose description matches the cast type, ignoring case, are handled;
			// others are ignored.
			if (route == null || SWUtils.isStringEmpty(route.getDescription()) || !route.getDescription().equalsIgnoreCase(CAST_TYPE))
				return;
			// When the connected route disappears, selecting the default route leads to
			// onRouteUnselected and its teardown.
			if (mCurrentDeviceConnected != null && mCurrentDeviceConnected.getId().equalsIgnoreCase(route.getId())) {
				mCurrentDeviceConnected = null;
				mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
			}
			removeDevice(route);
			if (SWSdk.DEBUG) {
				SWLog.w("====================================================================");
				SWLog.w(route.getName() + " offline !");
			}
		}

		@Override
		public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteVolumeChanged(router, route);
			// Forwards the route together with its current volume read from RouteInfo.
			fireChromecastVolumeChangedEvent(route);
		}
	};

	// endregion

	// region ===================== Event comes from SWChromecastManager

	/**
	 * Event fired when a Chromecast goes to online from offline
	 *
	 * @param device the chromecast that goes online
	 */
	private void fireChromecastOnlineEvent(MediaRouter.RouteInfo device) {
		// Like the other fire methods: dead references are purged, nothing happens without
		// listeners, and each live listener is called in turn on the calling thread.
		cleanChromecastEvent();
		if (mSubscribers == null || mSubscribers.size() == 0)
			return;
		for (WeakReference<SWChromecastCallback> wr : mSubscribers) {
			SWChromecastCallback listener = wr.get();
			if (listener != null)
				listener.onDeviceOnline(device);
			else
				if (SWSdk.DEBUG)
					SWLog.w("The reference for listener onDeviceOnline is null");
		}
	}

	/**
	 * Event fired when a Chromecast goes to offline from online
	 *
	 * @param device the chromecast that goes offline
	 */
	private void fireChromecastOfflineEvent(MediaRouter.RouteInfo device) {
		cleanChromecastEvent();
		if (mSubscribers == null || mSubscribers.size() == 0)
			return;
		for (WeakReference<SWChromecastCallback> wr : mSubscribers) {
			SWChromecastCallback listener = wr.get();
			if (listener != null)
				listener.onDeviceOffline(device);
			else
				if (SWSdk.DEBUG)
					SWLog.w("The reference for listener onDeviceOffline is null");
		}
	}

	/**
	 * Event fired when a device is connected to the chromecast instance.
	 *
	 * @param device the Chromecast that is connected
	 */
	private void fireChromecastConnectedEvent(MediaRouter.RouteInfo device) {
		// Fired from onConnected on a first connection, before the receiver app is joined.
		cleanChromecastEvent();
		if (mSubscribers == null || mSubscribers.size() == 0)
			return;
		for (WeakReference<SWChromecastCallback> wr : mSubscribers) {
			SWChromecastCallback listener = wr.get();
			if (listener != null)
				listener.onDeviceConnected(device);
			else
				if (SWSdk.DEBUG)
					SWLog.w("The reference for listener onDeviceConnected is null");
		}
	}

	/**
	 * Event fired when a device is disconnected from the chromecast instance.
	 *
	 * @param device the Chromecast that is disconnected
	 */
	private void fireChromecastDisconnectedEvent(MediaRouter.RouteInfo device) {
		// Carries lastError, so listeners see the most recent error or null after a successful
		// launch or join.
		cleanChromecastEvent();
		if (mSubscribers == null || mSubscribers.size() == 0)
			return;
		for (WeakReference<SWChromecastCallback> wr : mSubscribers) {
			SWChromecastCallback listener = wr.get();
			if (listener != null)
				listener.onDeviceDisconnected(device, lastError);
			else
				if (SWSdk.DEBUG)
					SWLog.w("The reference for listener onDeviceDisconnected is null");
		}
	}

	/**
	 * Event fired when a device status has changed. Contains some information about the status update.
	 *
	 * @param device the Chromecast that has been updated
	 */
	private void fireChromecastStatusUpdateEvent(MediaRouter.RouteInfo device) {
		cleanChromecastEvent();
		if (mSubscribers == null || mSubscribers.size() == 0)
			return;
		for (WeakReference<SWChromecastCallback> wr : mSubscribers) {
			SWChromecastCallback listener = wr.get();
			if (listener != null)
				listener.onDeviceUpdate(device);
			else
				if (SWSdk.DEBUG)
					SWLog.w("The reference for listener onDeviceUpdate is null");
		}
	}

	/**
	 * Event fired when a device application is started. Means that the chromecast is connected and the selrarel application is started with the right app id
	 *
	 * @param reconnect To know if it is the first time the app is connected or a reconnection from existing session
	 */
	private void fireChromecastApplicationConnectedEvent(boolean reconnect) {
		// The flag is true when the app was joined and false when it was launched.
		cleanChromecastEvent();
		if (mSubscribers == null || mSubscribers.size() == 0)
			return;
		for (WeakReference<SWChromecastCallback> wr : mSubscribers) {
			SWChromecastCallback listener = wr.get();
			if (listener != null)
				listener.onApplicationConnected(reconnect);
			else
				if (SWSdk.DEBUG)
					SWLog.w("The reference for listener onApplicationConnected is null");
		}
	}

	/**
	 * Event fired when a device application is stopped. The selrarel application has stopped.
	 */
	private void fireChromecastApplicationDisconnectedEvent() {
		// Called from onApplicationDisconnected before teardown resets the state.
		cleanChromecastEvent();
		if (mSubscribers == null || mSubscribers.size() == 0)
			return;
		for (WeakReference<SWChromecastCallback> wr : mSubscribers) {
			SWChromecastCallback listener = wr.get();
			if (listener != null)
				listener.onApplicationDisconnected();
			else
				if (SWSdk.DEBUG)
					SWLog.w("The reference for listener onApplicationDisconnected is null");
		}
	}

	/**
	 * Event fired when the volume of the chromecast instance has changed
	 *
	 * @param device the Chromecast that has the volume changed
	 */
	private void fireChromecastVolumeChangedEvent(MediaRouter.RouteInfo device) {
		cleanChromecastEvent();
		if (mSubscribers == null || mSubscribers.size() == 0)
			return;
		for (WeakReference<SWChromecastCallback> wr : mSubscribers) {
			SWChromecastCallback listener = wr.get();
			if (listener != null)
				listener.onDeviceVolumeChanged(device, device.getVolume());
			else
				if (SWSdk.DEBUG)
					SWLog.w("The reference for listener onDeviceVolumeChanged is null");
		}
	}

	/**
	 * Event fired when an error occurs during the chromecast actions
	 *
	 * @param error the error which triggers the callback
	 */
	private void fireChromecastErrorEvent(SWError error) {
		cleanChromecastEvent();
		if (mSubscribers == null || mSubscribers.size() == 0)
			return;
		// Stored only after the no-listener check, so errors raised without listeners leave
		// lastError unchanged.
		lastError = error;
		for (WeakReference<SWChromecastCallback> wr : mSubscribers) {
			SWChromecastCallback listener = wr.get();
			if (listener != null)
				listener.onError(error);
			else
				if (SWSdk.DEBUG)
					SWLog.w("The reference for listener onError is null");
		}
	}

	/**
	 * Event fired when the chromecast manager has received an update of the status of the playback
	 *
	 * @param messageFromChromecast Json string that contains the information of the update status
	 */
	private void fireChromecastPlayerUpdateEvent(String messageFromChromecast) {
		// Uses the separate player-event list, which has its own purge.
		cleanChromecastPlayerEvent();
		if (mSubscribersToChromecastPlayerEvent == null || mSubscribersToChromecastPlayerEvent.size() == 0)
			return;
		for (WeakReference<SWChromecastPlayerEvent> wr : mSubscribersToChromecastPlayerEvent) {
			SWChromecastPlayerEvent listener = wr.get();
			if (listener != null)
				listener.onChromecastStatusUpdated(messageFromChromecast);
			else
				if (SWSdk.DEBUG)
					SWLog.w("The reference for onChromecastStatusUpdated onTime is null");
		}
	}

	/**
	 * Remove all the listeners which have been garbage collected
	 */
	private synchronized void cleanChromecastEvent() {
		// Collects dead entries first and removes them in one call; synchronized on the manager,
		// like unregisterCallback.
		try {
			List<WeakReference<SWChromecastCallback>> toRemove = new CopyOnWriteArrayList<>();
			for (WeakReference<SWChromecastCallback> wr : mSubscribers) {
				if (wr == null || wr.get() == null)
					toRemove.add(wr);
			}
			mSubscribers.removeAll(toRemove);
		} catch (Exception e) {

			if (SWSdk.DEBUG)
				SWLog.e("Catch error in cleanChromecastEvent: " + e.toString());
		}
	}

	/**
	 * Remove all the listeners which have been garbage collected
	 */
	private synchronized void cleanChromecastPlayerEvent() {
		try {
			List<WeakReference<SWChromecastPlayerEvent>> toRemove = new CopyOnWriteArrayList<>();
			for (WeakReference<SWChromecastPlayerEvent> wr : mSubscribersToChromecastPlayerEvent) {
				if (wr == null || wr.get() == null)
					toRemove.add(wr);
			}
			mSubscribersToChromecastPlayerEvent.removeAll(toRemove);
		} catch (Exception e) {
			if (SWSdk.DEBUG)
				SWLog.e("Catch error in cleanChromecastPlayerEvent: " + e.toString());
		}
	}

	// endregion

	// region ===================== Custom Channel

	protected void sendToken() {
		if (mCustomChannel == null || !mCustomChannel.isConnected())
			return;
		// Nothing is sent unless SWOfflineManager reports an authenticated user.
		if (!SWOfflineManager.getDefault().isAuthenticated())
			return;
		JSONObject json = new JSONObject();
		try {
			// Example: {"type":"auth","user":"abc"}. If mToken is null, org.json's put with a null
			// value removes the key, so only the type is sent.
			json.put("type", "auth");
			json.put("user", mToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendCommand(json.toString());
	}

	/**
	 * Example payload:
	 * {"type":"player","trackId":42,"action":"play","currentTime":30,"tracklist":[...]}, with each
	 * track's json string parsed into an object. If a track's json fails to parse, the exception
	 * is swallowed and the command is sent without the tracklist.
	 */
	protected void play(List<SWTrack> tracks, long trackId, int time) {
		if (mCustomChannel == null || !mCustomChannel.isConnected())
			return;
		JSONObject json = new JSONObject();
		try {
			json.put("type", "player");
			json.put("trackId", trackId);
			json.put("action", "play");
			json.put("currentTime", time);
			JSONArray jsonA = new JSONArray();
			for (SWTrack track : tracks) {
				jsonA.put(new JSONObject(track.json));
			}
			json.put("tracklist", jsonA);
		} catch (JSONException e) {
		}
		sendCommand(json.toString());
	}

	/**
	 * Sends {"type":"player","action":"resume"}; returns early without a connected channel, like
	 * every command method.
	 */
	protected void resume() {
		if (mCustomChannel == null || !mCustomChannel.isConnected())
			return;
		JSONObject json = new JSONObject();
		try {
			json.put("type", "player");
			json.put("action", "resume");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendCommand(json.toString());
	}

	/**
	 * Sends {"type":"player","action":"pause"}.
	 */
	protected void pause() {
		if (mCustomChannel == null || !mCustomChannel.isConnected())
			return;
		JSONObject json = new JSONObject();
		try {
			json.put("type", "player");
			json.put("action", "pause");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendCommand(json.toString());
	}

	/**
	 * Sends {"type":"player","action":"next"}.
	 */
	protected void next() {
		if (mCustomChannel == null || !mCustomChannel.isConnected())
			return;
		JSONObject json = new JSONObject();
		try {
			json.put("type", "player");
			json.put("action", "next");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendCommand(json.toString());
	}

	/**
	 * Sends {"type":"player","action":"previous"}.
	 */
	protected void previous() {
		if (mCustomChannel == null || !mCustomChannel.isConnected())
			return;
		JSONObject json = new JSONObject();
		try {
			json.put("type", "player");
			json.put("action", "previous");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendCommand(json.toString());
	}

	/**
	 * The seek time is sent unchanged as currentTime, in whatever unit the caller uses.
	 */
	protected void seek(int seekTime) {
		if (mCustomChannel == null || !mCustomChannel.isConnected())
			return;
		JSONObject json = new JSONObject();
		try {
			json.put("type", "player");
			json.put("action", "seek");
			json.put("currentTime", seekTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendCommand(json.toString());
	}

	/**
	 * The given string becomes the action unchanged, so the caller picks the exact repeat mode
	 * name.
	 */
	protected void repeat(String type) {
		if (mCustomChannel == null || !mCustomChannel.isConnected())
			return;
		JSONObject json = new JSONObject();
		try {
			json.put("type", "player");
			json.put("action", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendCommand(json.toString());
	}

	/**
	 * Both modes send trackId; only "shuffle" attaches the list as shuffleTracklist, while
	 * "noShuffle" still parses the tracks but drops them.
	 */
	protected void shuffle(boolean shuffle, List<SWTrack> tracks, long currentTrackId) {
		if (mCustomChannel == null || !mCustomChannel.isConnected())
			return;
		JSONObject json = new JSONObject();
		try {
			json.put("type", "player");
			json.put("trackId", currentTrackId);
			json.put("action", shuffle ? "shuffle" : "noShuffle");
			JSONArray jsonA = new JSONArray();
			for (SWTrack track : tracks) {
				jsonA.put(new JSONObject(track.json));
			}
			if (shuffle)
				json.put("shuffleTracklist", jsonA);
		} catch (JSONException e) {
		}
		sendCommand(json.toString());
	}

	/**
	 * The receiver's answer arrives through CustomChannel.onMessageReceived; launchReceiver and
	 * joinReceiver call this right after connecting.
	 */
	protected void requestStatus() {
		if (mCustomChannel == null || !mCustomChannel.isConnected())
			return;
		JSONObject json = new JSONObject();
		try {
			json.put("type", "requestStatus");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendCommand(json.toString());
	}

	/**
	 * A negative index leaves out the index key; for example index 3 sends "index":3 next to a
	 * one-track tracklist.
	 */
	protected void addTrack(SWTrack track, int index) {
		if (mCustomChannel == null || !mCustomChannel.isConnected())
			return;
		if (track == null) {
			if (SWSdk.DEBUG)
				SWLog.e("Track to add can't be null");
			return;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("type", "playqueue");
			json.put("action", "add");
			JSONArray jsonA = new JSONArray();
			jsonA.put(new JSONObject(track.json));
			if (index >= 0)
				json.put("index", index);
			json.put("tracklist", jsonA);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendCommand(json.toString());
	}

	/**
	 * Same payload as addTrack, but with the whole list; null or empty lists are only logged.
	 */
	protected void addTracks(List<SWTrack> tracks, int index) {
		if (mCustomChannel == null || !mCustomChannel.isConnected())
			return;
		if (tracks == null || tracks.size() == 0) {
			if (SWSdk.DEBUG)
				SWLog.e("List of tracks to add can't be null or empty");
			return;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("type", "playqueue");
			json.put("action", "add");
			JSONArray jsonA = new JSONArray();
			for (SWTrack track : tracks)
				jsonA.put(new JSONObject(track.json));
			json.put("tracklist", jsonA);
			if (index >= 0)
				json.put("index", index);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendCommand(json.toString());
	}

	/**
	 * Only the index goes on the wire inside the tracklist; the track itself is just checked for
	 * null.
	 */
	protected void removeTrack(SWTrack track, int index) {
		if (mCustomChannel == null || !mCustomChannel.isConnected())
			return;
		if (track == null) {
			if (SWSdk.DEBUG)
				SWLog.e("Track to remove can't be null");
			return;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("type", "playqueue");
			json.put("action", "remove");
			JSONArray jsonA = new JSONArray();
			JSONObject object = new JSONObject();
			object.put("index", index);
			jsonA.put(object);
			json.put("tracklist", jsonA);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendCommand(json.toString());
	}

	/**
	 * Each map entry becomes {"trackId":..., "index":...}; their order follows the map's iteration
	 * order.
	 */
	private void removeTracks(ConcurrentHashMap<SWTrack, Integer> tracks) {
		if (mCustomChannel == null || !mCustomChannel.isConnected())
			return;
		if (tracks == null || tracks.size() == 0) {
			if (SWSdk.DEBUG)
				SWLog.e("List of tracks to remove can't be null or empty");
			return;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("type", "playqueue");
			JSONArray jsonA = new JSONArray();
			for (Map.Entry<SWTrack, Integer> track : tracks.entrySet()) {
				JSONObject object = new JSONObject();
				object.put("trackId", track.getKey().track_id);
				object.put("index", track.getValue());
				jsonA.put(object);
			}
			json.put("tracklist", jsonA);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendCommand(json.toString());
	}

	/**
	 * Sends {"type":"playqueue","action":"empty"}.
	 */
	protected void emptyPlayqueue() {
		if (mCustomChannel == null || !mCustomChannel.isConnected())
			return;
		JSONObject json = new JSONObject();
		try {
			json.put("type", "playqueue");
			json.put("action", "empty");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendCommand(json.toString());
	}

	/**
	 * Send a string command to the chromecast receiver.
	 *
	 * @param command the command which can be a Json string.
	 */
	private void sendCommand(String command) {
		// Only a non-null client is required here; the channel check is done by callers. The send
		// result is only logged.
		if (mApiClient == null || SWUtils.isStringEmpty(command))
			return;
		Cast.CastApi.sendMessage(mApiClient, mCustomChannelNamespace, command)
				.setResultCallback(new ResultCallback<Status>() {
					@Override
					public void onResult(Status result) {
						if (!result.isSuccess()) {
							if (SWSdk.DEBUG)
								SWLog.e("Sending errorMessage failed");
						} else {
							if (SWSdk.DEBUG)
								SWLog.i("Sending errorMessage success");
						}
					}
				});
	}

	// endregion

	// region ===================== Receiver to Sender Communication

	private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
		@Override
		public void onConnected(Bundle connectionHint) {
			// A client that teardown has dropped is ignored when it connects again.
			if (mApiClient == null)
				return;
			// A resumed connection keeps the running session and just registers a new channel.
			if (mWaitingForReconnect) {
				mWaitingForReconnect = false;
				buildCustomChannel();
			} else {
				// First connection: the chosen route becomes the connected one, listeners are
				// told, and the app is joined (or launched through joinReceiver's fallback).
				mCurrentDeviceConnected = mCurrentDeviceChosen;
				fireChromecastConnectedEvent(mCurrentDeviceConnected);
				joinReceiver();
			}
		}

		@Override
		public void onConnectionSuspended(int cause) {
			// A client that teardown has dropped is ignored. Otherwise the flag routes the next
			// onConnected to the resume branch, which only rebuilds the channel.
			if (mApiClient == null)
				return;
			mWaitingForReconnect = true;
			if (SWSdk.DEBUG)
				SWLog.w("onConnectionSuspended");
			// Also sets lastError, so the next disconnected event carries this error.
			fireChromecastErrorEvent(new SWError(new IllegalStateException("connection to chromecast suspended")));
		}
	}

	private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			if (SWSdk.DEBUG)
				SWLog.e(">>>>>>>> onConnectionFailed");
			// The error event fires first, so lastError is already set when teardown's route
			// change produces disconnected events.
			fireChromecastErrorEvent(new SWError(new IllegalStateException(result.toString())));
			teardown();
		}
	}

	/**
	 * Cast session listener passed to the client's options; it reacts to app stop and app status
	 * changes on the receiver.
	 */
	private class ReceiverToSenderListeners extends Cast.Listener {

		@Override
		public void onApplicationDisconnected(int statusCode) {

			if (SWSdk.DEBUG)
				SWLog.w("onApplicationDisconnected");
			// Listeners are told before teardown resets the session state.
			fireChromecastApplicationDisconnectedEvent();
			teardown();
		}

		@Override
		public void onApplicationStatusChanged() {
			if (mApiClient == null || !mApiClient.isConnected())
				return;
			String appStatus = Cast.CastApi.getApplicationStatus(mApiClient);
			if (SWSdk.DEBUG)
				SWLog.d("onApplicationStatusChanged: " + appStatus);
			// An empty status is stored as the loading value.
			if (SWUtils.isStringEmpty(appStatus))
				mApplicationStatus = CAST_LOADING;
			else
				mApplicationStatus = appStatus;
			// Example: status "Casting ..." on a connected device whose app is not marked as
			// started triggers joinReceiver, which can re-attach to an app started by another
			// sender.
			if (!SWUtils.isStringEmpty(appStatus)
					&& appStatus.contains("Casting")
					&& mCurrentDeviceConnected != null
					&& !mApplicationStarted) {
				joinReceiver();
			}
		}

		@Override
		public void onVolumeChanged() {

		}
	}

	private class CustomChannel implements Cast.MessageReceivedCallback {
		@Override
		public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
			if (SWSdk.DEBUG)
				SWLog.d("onMessageFromReceiver: " + message);
			if (SWUtils.isStringEmpty(message))
				return;
			try {
				JSONObject json = new JSONObject(message);
				if (!json.has("type"))
					return;
				String type = json.getString("type");
				// For "time" messages a missing field reads as 0.
				if (type.equals("time")) {
					mCurrentTime = json.optInt("currentTime", 0);
					mDuration = json.optInt("duration", 0);
				} else if (type.equals("status")) {
					if (json.has("currentTime")) {
						if (json.isNull("currentTime"))
							mCurrentTime = 0;
						else
							mCurrentTime = json.getInt("currentTime");
					}
					if (json.has("duration")) {
						if (json.isNull("duration"))
							mDuration = 0;
						else
							mDuration = json.getInt("duration");
					}
				}
				// Every message that has a type is forwarded raw, including types other than time
				// and status.
				fireChromecastPlayerUpdateEvent(message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		protected String getNamespace() {
			return mCustomChannelNamespace;
		}

		/**
		 * True only while a client exists, a channel has been built and the client reports
		 * connected.
		 */
		protected boolean isConnected() {
			return mApiClient != null
					&& mCustomChannel != null
					&& mApiClient.isConnected();
		}
	}

	// endregion

	private void connectReceiverWithChromecast(MediaRouter.RouteInfo chromecastDevice) {
		// The CastDevice is read from the route's extras, and each call builds a new client with
		// this manager's listeners. connect starts asynchronously, with results reaching
		// ConnectionCallbacks or ConnectionFailedListener.
		if (chromecastDevice == null)
			return;
		CastDevice device = CastDevice.getFromBundle(chromecastDevice.getExtras());
		mApiClient = new GoogleApiClient.Builder(mContext)
				.addApi(Cast.API, Cast.CastOptions.builder(device, new ReceiverToSenderListeners()).build())
				.addConnectionCallbacks(new ConnectionCallbacks())
				.addOnConnectionFailedListener(new ConnectionFailedListener())
				.build();
		mApiClient.connect();
	}
}
