// Stand-in for Google Play services' Cast MediaMetadata (not served by any reachable registry): only named as a return type by the code.
package com.google.android.gms.cast;

public class MediaMetadata {
}
