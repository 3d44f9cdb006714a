/*
 * Names the three kinds of cached content; each selects an endpoint and a loader request.
 */
package com.selrarel.android.sdk.core.cache.models;

public enum SWCachedContentCallType {
    Album,
    Tracklist,
    FavoriteTracks
}
