// Stand-in for the device's media decoder: tells Robolectric's MediaPlayer shadow how long each data
// source plays, from the bytes that the web service serves or that a file holds (at a WAV header's
// byte rate, else 128 kbit/s), and makes a source that can't be read fail as a device's player would;
// a seek with nothing loaded is ignored by a new player and reported to its error listener after reset().
package com.obnelia.digster.host;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class MediaDevice {
    public static final int BYTES_PER_SECOND = 16000;

    /** The byte rate that a WAV header gives, else 128 kbit/s. */
    static long byteRate(ByteBuffer header) {
        header.order(ByteOrder.LITTLE_ENDIAN);
        return header.limit() >= 32 && header.getInt(0) == 0x46464952 ? header.getInt(28) : BYTES_PER_SECOND;
    }

    public static void install() {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                FileChannel channel = new FileInputStream(fd).getChannel();
                ByteBuffer header = ByteBuffer.allocate(44);
                header.limit(Math.max(channel.read(header, offset), 0));
                return "fd:" + (channel.size() - offset) + ":" + byteRate(header);
            } catch (IOException e) {
                return "fd:0:1";
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> info(ReflectionHelpers.getField(source, "dataSource")));
    }

    static MediaInfo info(String source) {
        long bytes = 0;
        long rate = BYTES_PER_SECOND;
        try {
            if (source.startsWith("fd:")) {
                String[] parts = source.split(":");
                bytes = Long.parseLong(parts[1]);
                rate = Long.parseLong(parts[2]);
            } else if (source.startsWith("http")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                if (connection.getResponseCode() == 200) {
                    bytes = connection.getContentLengthLong();
                    byte[] header = new byte[44];
                    rate = byteRate(ByteBuffer.wrap(header, 0, Math.max(connection.getInputStream().readNBytes(header, 0, 44), 0)));
                }
                connection.disconnect();
            } else {
                File file = new File(source.replaceFirst("^file://", ""));
                bytes = file.length();
                try (FileInputStream in = new FileInputStream(file)) {
                    rate = byteRate(ByteBuffer.wrap(in.readNBytes(44)));
                }
            }
        } catch (IOException e) {
            bytes = 0;
        }
        MediaInfo info = new MediaInfo(bytes > 0 ? (int) (bytes * 1000 / rate) : 2, 50);
        if (bytes <= 0) {
            // the shadow fires the events after the start position only: the error comes 1 ms in
            info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
        return info;
    }

    @Implements(MediaPlayer.class)
    public static class PlayerShadow extends ShadowMediaPlayer {
        private boolean reset;

        @Implementation
        @Override
        protected void _reset() {
            super._reset();
            reset = true;
        }

        @Implementation
        @Override
        protected void seekTo(long msec, int mode) {
            if (getState() != State.IDLE) {
                super.seekTo(msec, mode);
            } else if (reset) {
                // the device's INVALID_OPERATION, reported as its player reports errors
                getHandler().post(() -> invokeErrorListener(-38, 0));
            }
        }
    }
}
