/*
 * Pauses the given player when a headset is unplugged during playback. When a headset is plugged
 * in while the app is in the background and no player notification is showing, it launches a
 * headset notification.
 */
package com.selrarel.android.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selrarel.android.sdk.tools.notification.HeadsetNotificationBuilderKt;

class SWPlayerReceiver extends BroadcastReceiver {
    private SWPlayer player;

    public SWPlayerReceiver(final SWPlayer player) { this.player = player; }

    @Override
    public void onReceive(Context context, final Intent intent) {
        // Only ACTION_HEADSET_PLUG is handled; any other action does nothing.
        switch (intent.getAction()) {
            case Intent.ACTION_HEADSET_PLUG:
                if (intent.hasExtra("state")) {
                    // State 0 means unplugged and 1 means plugged; an intent without the extra is
                    // ignored, and other values do nothing.
                    if (intent.getIntExtra("state", 0) == 0) {
                        // Headset is unplugged
                        if (player.getTrack() != null && player.isPlaying()) {
                            player.pause();
                        }
                    } else if (intent.getIntExtra("state", 0) == 1) {
                        Log.d("Odile", "Headset plugged");
                        // Headset is plugged
                        if (!HeadsetNotificationBuilderKt.isForeground(context) && !HeadsetNotificationBuilderKt.isPlayerNotificationOn()) {
                            Log.d("Odile", "App is in background we run the notification");
                            HeadsetNotificationBuilderKt.runHeadsetNotificationIntent(context);
                        }
                    }
                }
                break;
        }
    }
}
