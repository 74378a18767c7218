/*
 * Runs as a JUnit test so that Robolectric can host MusicService without a device. It takes the
 * item and the presses from system properties with defaults, for example -Dsection=10
 * -Dpress=stop. After each step it prints the session state and the notification's title, text,
 * buttons, tap target and ongoing flag.
 */
package com.obvizo.v2.core.common.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the app under Robolectric (see README): plays one item given by -D properties, prints
 * the notification, presses the buttons named in -Dpress in order, then destroys the service.
 */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingStart {

    @Test
    public void start() throws Exception {
        MusicServiceHost host = new MusicServiceHost();
        // The defaults play item 345 of section 12 in playlist p1 with no art URL.
        host.play(System.getProperty("section", "12"), System.getProperty("playlist", "p1"),
                System.getProperty("item", "345"), System.getProperty("title", "Morning show"),
                System.getProperty("subtitle", "Episode 1"), System.getProperty("art", ""));
        print(host, "played section " + System.getProperty("section", "12"));
        // An empty -Dpress splits into one empty name, which is skipped; a name with no matching
        // button prints "no ... button" and the run goes on.
        for (String name : System.getProperty("press", "").split(",")) {
            if (!name.isEmpty()) {
                print(host, host.press(name) ? "pressed " + name : "no " + name + " button");
            }
        }
        // Destroying the service shows whether stopping it takes the notification down.
        host.controller.destroy();
        System.out.println("destroyed: notification " + (host.notification() == null ? "gone" : "still shown"));
    }

    private static void print(MusicServiceHost host, String step) {
        PlaybackStateCompat state = host.ui.getPlaybackState();
        // The state is null before any play; otherwise the number printed is a PlaybackStateCompat
        // state constant.
        System.out.println("== " + step + "; session state " + (state == null ? "none" : state.getState()));
        Notification notification = host.notification();
        if (notification == null) {
            System.out.println("no notification");
            return;
        }
        StringBuilder buttons = new StringBuilder();
        for (Notification.Action action : notification.actions) {
            // Each button is printed with its title and its full intent action, the action that
            // MusicServiceHost.press matches by suffix.
            buttons.append(' ').append(action.title).append(" (")
                    .append(shadowOf(action.actionIntent).getSavedIntent().getAction()).append(')');
        }
        System.out.println("title: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        System.out.println("text: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println("buttons:" + buttons);
        System.out.println("tap opens: " + shadowOf(notification.contentIntent).getSavedIntent().getData());
        System.out.println("ongoing: " + ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0));
    }
}
