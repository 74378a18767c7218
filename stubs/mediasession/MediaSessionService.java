// Stand-in for Android's media-session service, which Robolectric lacks: Robolectric shadows that link
// each MediaSession to the MediaControllers made from its token in this process, so that transport
// controls reach the session's callback and its metadata reaches the controllers.
package mediasession;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class MediaSessionService {

    private static final Map<MediaSession.Token, Session> sessions = new HashMap<>();
    private static final List<MediaController> controllers = new ArrayList<>();

    private MediaSessionService() {
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject private MediaSession realSession;
        private MediaSession.Callback callback;
        private Handler handler;
        private MediaMetadata metadata;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            this.callback = callback;
            // A missing handler falls back to the main looper in this stub, unlike Android, which
            // makes a Handler on the calling thread's looper.
            this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
            sessions.put(realSession.getSessionToken(), this);
            reflector(SessionReflector.class, realSession).setCallback(callback, handler);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            reflector(SessionReflector.class, realSession).setMetadata(metadata);
            // Controllers hear the new metadata at once, on the calling thread, unlike Android,
            // where the system delivers it later on each controller callback's handler.
            for (MediaController controller : controllers) {
                if (controller.getSessionToken().equals(realSession.getSessionToken())) {
                    ((Controller) Shadow.extract(controller)).executeOnMetadataChanged(metadata);
                }
            }
        }

        /** Runs a control on the session's callback, on its handler, as the system would. */
        void dispatch(Consumer<MediaSession.Callback> control) {
            MediaSession.Callback target = callback;
            if (target != null) {
                handler.post(() -> control.accept(target));
            }
        }

        @Resetter
        public static void reset() {
            ShadowMediaSession.reset();
            sessions.clear();
            controllers.clear();
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        @Direct
        void setMetadata(MediaMetadata metadata);
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject private MediaController realController;

        @Implementation
        @Override
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            controllers.add(realController);
            Session session = sessions.get(token);
            if (session != null) {
                setMetadata(session.metadata);
            }
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject private MediaController.TransportControls realControls;

        private void dispatch(Consumer<MediaSession.Callback> control) {
            for (MediaController controller : controllers) {
                Session session = sessions.get(controller.getSessionToken());
                if (controller.getTransportControls() == realControls && session != null) {
                    session.dispatch(control);
                    return;
                }
            }
        }

        @Implementation
        protected void pause() {
            dispatch(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void stop() {
            dispatch(MediaSession.Callback::onStop);
        }

        @Implementation
        protected void skipToNext() {
            dispatch(MediaSession.Callback::onSkipToNext);
        }

        @Implementation
        protected void skipToPrevious() {
            dispatch(MediaSession.Callback::onSkipToPrevious);
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            dispatch(callback -> callback.onPlayFromMediaId(mediaId, extras));
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            dispatch(callback -> callback.onCustomAction(action, args));
        }
    }
}
