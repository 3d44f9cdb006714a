// Stand-in for the device's media decoder: tells Robolectric's MediaPlayer shadow how long each data
// source plays, from the bytes that the web service serves or that a file holds (128 kbit/s audio),
// and makes a source that can't be read fail as a device's player would.
package com.obnelia.digster.host;

import android.media.MediaPlayer;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaDevice {
    public static final int BYTES_PER_SECOND = 16000;

    public static void install() {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                return "fd:" + (new FileInputStream(fd).getChannel().size() - offset);
            } catch (IOException e) {
                return "fd:0";
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> info(ReflectionHelpers.getField(source, "dataSource")));
    }

    static MediaInfo info(String source) {
        long bytes = 0;
        try {
            if (source.startsWith("fd:")) {
                bytes = Long.parseLong(source.substring(3));
            } else if (source.startsWith("http")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                bytes = connection.getResponseCode() == 200 ? connection.getContentLengthLong() : 0;
                connection.disconnect();
            } else {
                bytes = new File(source.replaceFirst("^file://", "")).length();
            }
        } catch (IOException e) {
            bytes = 0;
        }
        MediaInfo info = new MediaInfo(bytes > 0 ? (int) (bytes * 1000 / BYTES_PER_SECOND) : 2, 50);
        if (bytes <= 0) {
            // the shadow fires the events after the start position only: the error comes 1 ms in
            info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
        return info;
    }
}
