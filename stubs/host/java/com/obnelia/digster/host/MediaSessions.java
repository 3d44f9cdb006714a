// Stand-in for the system's media session service: hands a controller's transport controls to the session whose token it holds, as Android does.
package com.obnelia.digster.host;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.IdentityHashMap;
import java.util.Map;

public class MediaSessions {
    static final Map<MediaSession.Token, MediaSession> sessions = new IdentityHashMap<>();

    /** Keeps each session by its token. */
    @Implements(MediaSession.class)
    public static class SessionShadow extends ShadowMediaSession {
        @RealObject
        MediaSession real;

        @Override
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            synchronized (sessions) {
                sessions.put(real.getSessionToken(), real);
            }
        }

        @Resetter
        public static void reset() {
            synchronized (sessions) {
                sessions.clear();
            }
            ShadowMediaSession.reset();
        }
    }

    /** Sends each command to the controller's session, which calls its callback on the callback's looper. */
    @Implements(className = "android.media.session.MediaController$TransportControls")
    public static class TransportControlsShadow {
        @RealObject
        Object real;

        private void dispatch(String command) {
            MediaController controller = ReflectionHelpers.getField(real, "this$0");
            MediaSession session;
            synchronized (sessions) {
                session = sessions.get(controller.getSessionToken());
            }
            // Android sends these commands through the session's binder. Here the command goes
            // straight to the MediaSession object that was built in this process under the same
            // token object, with this app as the caller. A controller whose session was not made
            // here loses the command without any error.
            if (session != null) {
                RemoteUserInfo caller = new RemoteUserInfo(RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid());
                ReflectionHelpers.callInstanceMethod(session, command, ClassParameter.from(RemoteUserInfo.class, caller));
            }
        }

        @Implementation
        protected void play() {
            dispatch("dispatchPlay");
        }

        @Implementation
        protected void pause() {
            dispatch("dispatchPause");
        }

        @Implementation
        protected void stop() {
            dispatch("dispatchStop");
        }

        @Implementation
        protected void skipToNext() {
            dispatch("dispatchNext");
        }

        @Implementation
        protected void skipToPrevious() {
            dispatch("dispatchPrevious");
        }
    }
}
