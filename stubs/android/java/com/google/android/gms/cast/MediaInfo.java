// Stand-in for Google Play services' Cast MediaInfo (not served by any reachable registry): only held as a field by the code.
package com.google.android.gms.cast;

public final class MediaInfo {
}
