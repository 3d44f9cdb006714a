/*
 * Callback telling a listener that a playing cached content's track list changed;
 * SWCachedContentManager holds it weakly.
 */
package com.selrarel.android.sdk.core.cache.services.cache;

import android.support.annotation.NonNull;

import com.selrarel.android.sdk.core.cache.models.SWCachedContent;

public interface SWCachedContentManagerDelegate {

    void playqueueCachedContentDidChange(@NonNull SWCachedContent cachedContent);

}
