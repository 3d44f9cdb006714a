package com.selrarel.android.sdk.interfaces;

import com.selrarel.android.sdk.data.SWError;

/**
 * Completion callback without a result value. Failures arrive as an SWError.
 */
public interface SWSdkEvent {

    /**
     * Callback when an event is a success
     */
    void success();

    /**
     * @param error {@link SWError} Callback when an event is an error
     */
    void error(final SWError error);

}
