package com.selrarel.android.sdk.data;

/**
 * Enum for cover size
 */

public enum  SWCoverSize {

    /**
     * Declaration order fixes ordinal(): SMALL is 0 and EXTRALARGE is 3.
     */
    SMALL,
    MEDIUM,
    LARGE,
    EXTRALARGE
}
