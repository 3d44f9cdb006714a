/*
 * Common contract for albums and tracks: an id, a cover and React Native bridge maps.
 */
package com.selrarel.android.sdk.data.media;

import com.facebook.react.bridge.WritableMap;

public interface SWMedia {

	public Long getId();
	public WritableMap getLightObjectForEvent();
	public WritableMap toWritableMap();
	public String getCover();
}
