// Stand-in for the support library's mediarouter-v7 MediaRouter (not served by any reachable registry): the phone's default route plus the routes a provider (the Cast device stand-in) publishes; callbacks run on the main looper.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class MediaRouter {
	public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

	private static final MediaRouter sRouter = new MediaRouter();

	private final RouteInfo mDefault = new RouteInfo("DEFAULT_ROUTE", 15, null, "android.media.intent.category.LIVE_AUDIO");
	private final List<RouteInfo> mRoutes = new ArrayList<>(Arrays.asList(mDefault));
	private final Map<Callback, MediaRouteSelector> mCallbacks = new LinkedHashMap<>();
	private RouteInfo mSelected = mDefault;

	private MediaRouter() {
		mDefault.mName = "Phone";
		mDefault.mVolume = 7;
	}

	public static MediaRouter getInstance(Context context) {
		checkCallingThread();
		return sRouter;
	}

	/**
	 * The flags argument is ignored: in the library, flags such as CALLBACK_FLAG_REQUEST_DISCOVERY
	 * start route discovery, while here routes appear only through publishRoute.
	 */
	public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
		checkCallingThread();
		mCallbacks.put(callback, selector);
	}

	public void removeCallback(Callback callback) {
		checkCallingThread();
		mCallbacks.remove(callback);
	}

	/** Like the library, the router is only to be used on the main thread. */
	private static void checkCallingThread() {
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalStateException("The media router service must only be accessed on the application's main thread.");
	}

	/**
	 * Unlike the library, which checks the calling thread in getDefaultRoute and getSelectedRoute
	 * too, these two getters here run on any thread.
	 */
	public RouteInfo getDefaultRoute() {
		return mDefault;
	}

	public RouteInfo getSelectedRoute() {
		return mSelected;
	}

	public void selectRoute(RouteInfo route) {
		checkCallingThread();
		if (route == mSelected || !mRoutes.contains(route))
			return;
		RouteInfo old = mSelected;
		mSelected = route;
		dispatch(old, Callback::onRouteUnselected);
		dispatch(route, Callback::onRouteSelected);
	}

	/** Provider side: adds the route, or applies a change of its name, description or volume. */
	public static void publishRoute(RouteInfo route, String name, String description, int volume) {
		boolean added = !sRouter.mRoutes.contains(route);
		boolean changed = !Objects.equals(name, route.mName) || !Objects.equals(description, route.mDescription);
		boolean volumeChanged = volume != route.mVolume;
		route.mName = name;
		route.mDescription = description;
		route.mVolume = volume;
		if (added) {
			sRouter.mRoutes.add(route);
			sRouter.dispatch(route, Callback::onRouteAdded);
			return;
		}
		if (changed)
			sRouter.dispatch(route, Callback::onRouteChanged);
		if (volumeChanged)
			sRouter.dispatch(route, Callback::onRouteVolumeChanged);
	}

	/** Provider side: removes the route, selecting the default route first if it was selected. */
	public static void removeRoute(RouteInfo route) {
		if (!sRouter.mRoutes.remove(route))
			return;
		if (sRouter.mSelected == route)
			sRouter.selectRoute(sRouter.mDefault);
		sRouter.dispatch(route, Callback::onRouteRemoved);
	}

	private interface Event {
		void fire(Callback callback, MediaRouter router, RouteInfo route);
	}

	private void dispatch(RouteInfo route, Event event) {
		new Handler(Looper.getMainLooper()).post(() -> {
			for (Map.Entry<Callback, MediaRouteSelector> e : new ArrayList<>(mCallbacks.entrySet()))
				if (route.matchesSelector(e.getValue()))
					event.fire(e.getKey(), this, route);
		});
	}

	public static abstract class Callback {
		public void onRouteSelected(MediaRouter router, RouteInfo route) {}
		public void onRouteUnselected(MediaRouter router, RouteInfo route) {}
		public void onRouteAdded(MediaRouter router, RouteInfo route) {}
		public void onRouteRemoved(MediaRouter router, RouteInfo route) {}
		public void onRouteChanged(MediaRouter router, RouteInfo route) {}
		public void onRouteVolumeChanged(MediaRouter router, RouteInfo route) {}
	}

	public static class RouteInfo {
		private final String mId;
		private final int mVolumeMax;
		private final Bundle mExtras;
		private final List<String> mCategories;
		private String mName, mDescription;
		private int mVolume;

		/** Provider side: a route is shown once it is published with publishRoute. */
		public RouteInfo(String id, int volumeMax, Bundle extras, String... controlCategories) {
			mId = id;
			mVolumeMax = volumeMax;
			mExtras = extras;
			mCategories = Arrays.asList(controlCategories);
		}

		public String getId() {
			return mId;
		}

		public String getName() {
			return mName;
		}

		public String getDescription() {
			return mDescription;
		}

		public Bundle getExtras() {
			return mExtras;
		}

		public int getVolume() {
			return mVolume;
		}

		public int getVolumeMax() {
			return mVolumeMax;
		}

		/**
		 * In this stub the clamped volume is applied at once and onRouteVolumeChanged is
		 * dispatched, while the library passes the request to the route's provider, which changes
		 * the route later.
		 */
		public void requestSetVolume(int volume) {
			publishRoute(this, mName, mDescription, Math.max(0, Math.min(volume, mVolumeMax)));
		}

		public void requestUpdateVolume(int delta) {
			requestSetVolume(mVolume + delta);
		}

		public boolean matchesSelector(MediaRouteSelector selector) {
			for (String category : selector.getControlCategories())
				if (mCategories.contains(category))
					return true;
			return false;
		}
	}
}
