/*
 * Acts as the host and the app's UI for MusicService in tests. It builds and creates the service
 * through Robolectric, drives it through a MediaControllerCompat on its session token, and records
 * every playback state the controller hears. Each action then runs the main looper until idle,
 * because session and controller callbacks are posted there. Notification buttons are found by the
 * end of their pending intent's action and sent as the system would send them.
 */
package com.obvizo.v2.core.common.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's and the app UI's part for MusicService: creates it, plays items through a
 * controller of its session, and presses the buttons of the notification that it posts.
 */
class MusicServiceHost {

    /**
     * create() runs onCreate, so the session token exists before the controller below is built;
     * the field initializers depend on running in this order.
     */
    final ServiceController<MusicService> controller = Robolectric.buildService(MusicService.class).create();
    final MusicService service = controller.get();
    final MediaControllerCompat ui = new MediaControllerCompat(service, service.getSessionToken());
    /** Every playback state that the session has reached, in order. */
    final List<Integer> states = new ArrayList<>();

    MusicServiceHost() {
        // States are recorded from construction on, so a test clears the list to look only at
        // later states.
        ui.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                states.add(state.getState());
            }
        });
    }

    void play(String sectionId, String playlistId, String itemId, String title, String subtitle, String artUrl) {
        // These keys are the ones onPlayFromMediaId copies into the metadata; a null value, such
        // as a missing art URL or item ID, is dropped there.
        Bundle extras = new Bundle();
        extras.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
        extras.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle);
        extras.putString("__SECTION_ID__", sectionId);
        extras.putString("__PLAYLIST_ID__", playlistId);
        extras.putString("__UNFORMATTED_ID__", itemId);
        extras.putString("__LARGE_THUMBNAIL__", artUrl);
        // The section ID goes in as the media ID.
        ui.getTransportControls().playFromMediaId(sectionId, extras);
        idle();
    }

    /** Presses the button whose intent ends in "." + name (pause, play, stop, prev, next); false when none. */
    boolean press(String name) throws Exception {
        Notification notification = notification();
        if (notification != null) {
            for (Notification.Action action : notification.actions) {
                // The first action whose intent action ends in, for example, ".pause" is the one
                // sent.
                if (shadowOf(action.actionIntent).getSavedIntent().getAction().endsWith("." + name)) {
                    action.actionIntent.send();
                    idle();
                    return true;
                }
            }
        }
        return false;
    }

    Notification notification() {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // 103 is the same ID that the tests expect for the foreground notification.
        return shadowOf(manager).getNotification(103);
    }

    static void idle() {
        // Runs every task queued on the main looper, including posted session callbacks and the
        // work of sent pending intents.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
