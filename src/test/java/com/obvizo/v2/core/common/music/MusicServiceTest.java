/*
 * Robolectric tests of the media notification as MusicService posts it, each test on a fresh
 * MusicServiceHost. Sections 10 to 13 are read from res/raw/gbsettings.json, and each test relies
 * on that section's settings there. Buttons are compared by the last dot-separated part of their
 * intent actions, in notification order.
 */
package com.obvizo.v2.core.common.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** The jobs of the media notification, through MusicService as the host creates it. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    // Sections of res/raw/gbsettings.json.
    private static final String LIVE_RESET = "10";
    private static final String LIVE_STOP = "11";
    private static final String PLAYLIST = "12";
    private static final String PLAYER_OFF = "13";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test method, so every test gets its own service and
     * session.
     */
    private final MusicServiceHost host = new MusicServiceHost();

    /**
     * The greedy ".*\\." removes everything up to the last dot, so an action ending in ".pause"
     * becomes "pause".
     */
    private List<String> buttons() {
        return Arrays.stream(host.notification().actions)
                .map(action -> shadowOf(action.actionIntent).getSavedIntent().getAction().replaceFirst(".*\\.", ""))
                .toList();
    }

    @Test
    public void playingPostsTheNowPlayingNotificationInTheForeground() {
        host.play(PLAYLIST, "p1", "345", "Song", "Artist", null);

        Notification notification = host.notification();
        // The same ID, 103, is used for the foreground notification and for the posted one.
        assertEquals(103, shadowOf(host.service).getLastForegroundNotificationId());
        assertEquals("media_channel", notification.getChannelId());
        assertEquals("Song", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artist", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Arrays.asList("prev", "pause", "next"), buttons());
        // getToken() unwraps the compat token to the platform token, which is what the
        // notification's media-session extra holds.
        assertEquals(host.service.getSessionToken().getToken(), notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                host.service.getSystemService(NotificationManager.class).getNotificationChannel("media_channel").getImportance());
    }

    @Test
    public void theLargeIconIsThePlaceholderUntilTheArtHasLoadedAndTheAppIconWithoutArt() throws Exception {
        File art = folder.newFile("art.png");
        // The art is 40 by 30 pixels, so the loaded art can be told apart from the placeholder by
        // its width.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", art);
        String artUrl = art.toURI().toString();

        host.play(PLAYLIST, "p1", "345", "Song", "Artist", artUrl);
        // The first build finds the cache empty and queues the load, so the 24-pixel-wide
        // placeholder is shown.
        assertEquals(24, host.notification().getLargeIcon().getBitmap().getWidth());

        // The cache is polled up to 500 times at 10 ms, about 5 seconds; each miss also queues
        // another load.
        for (int i = 0; i < 500 && AlbumArtCache.getInstance().getBigImage(artUrl) == null; i++) {
            Thread.sleep(10);
        }
        // Pausing rebuilds the notification, which now finds the art in the cache.
        host.press("pause");
        assertEquals(40, host.notification().getLargeIcon().getBitmap().getWidth());

        // An item without art gets the app icon, 48 pixels wide, instead of the placeholder.
        host.play(PLAYLIST, "p1", "346", "Other", "Artist", "");
        assertEquals(48, host.notification().getLargeIcon().getBitmap().getWidth());
    }

    @Test
    public void aSectionWithTheNotificationPlayerOffPostsNone() {
        host.play(PLAYER_OFF, "p1", "345", "Jingle", "Artist", null);

        // Playback still runs in this section; only the notification and the foreground are left
        // out.
        assertEquals(PlaybackStateCompat.STATE_PLAYING, host.ui.getPlaybackState().getState());
        assertNull(host.notification());
        assertNull(shadowOf(host.service).getLastForegroundNotification());
    }

    @Test
    public void theNotificationFollowsTheSessionStateAndItem() throws Exception {
        host.play(PLAYLIST, "p1", "345", "Song", "Artist", null);

        host.press("pause");
        Notification paused = host.notification();
        assertEquals(Arrays.asList("prev", "play", "next"), buttons());
        // The paused notification is not ongoing, so it can be swiped away, and it shows no time.
        assertEquals(0, paused.flags & Notification.FLAG_ONGOING_EVENT);
        assertFalse(paused.extras.getBoolean(Notification.EXTRA_SHOW_WHEN));

        host.press("play");
        Notification playing = host.notification();
        assertEquals(Arrays.asList("prev", "pause", "next"), buttons());
        assertEquals(Notification.FLAG_ONGOING_EVENT, playing.flags & Notification.FLAG_ONGOING_EVENT);
        assertTrue(playing.extras.getBoolean(Notification.EXTRA_SHOW_WHEN));

        // A new item played while playing replaces the title in place.
        host.play(PLAYLIST, "p1", "346", "Next song", "Artist", null);
        assertEquals("Next song", host.notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The session clears its item while the paused notification stays shown.
        host.press("pause");
        // mSession is private, so it is reached by reflection to clear the metadata behind the
        // notification's back.
        Field session = MusicService.class.getDeclaredField("mSession");
        session.setAccessible(true);
        ((MediaSessionCompat) session.get(host.service)).setMetadata(null);
        MusicServiceHost.idle();
        // The play button must still be found and sent after the item was cleared.
        assertTrue(host.press("play"));
    }

    @Test
    public void eachButtonReachesTheSessionOnce() throws Exception {
        host.play(PLAYLIST, "p1", "345", "Song", "Artist", null);
        // Drops the PLAYING state of the first play, so only the states caused by the buttons are
        // compared.
        host.states.clear();

        for (String button : new String[] {"pause", "play", "next", "prev"}) {
            assertTrue(button, host.press(button));
        }

        // Exactly one state per press, in press order, shows that no button is handled twice or
        // lost.
        assertEquals(Arrays.asList(PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.STATE_PLAYING,
                PlaybackStateCompat.STATE_SKIPPING_TO_NEXT, PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS), host.states);
        // Skips only change the state and never the item's metadata.
        assertEquals("Song", host.ui.getMetadata().getDescription().getTitle().toString());
    }

    @Test
    public void aLiveSectionShowsStopThatResetsOrStopsAsTheSectionSays() throws Exception {
        // A live item is played with a null playlist ID, so the session offers no skips.
        host.play(LIVE_RESET, null, "1", "Radio", "Live", null);
        assertEquals(Arrays.asList("stop"), buttons());
        // A live item shows no chronometer.
        assertFalse(host.notification().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        host.press("stop");
        // STATE_NONE comes only from MusicService's reset custom action, so in this section stop
        // sends that action.
        assertEquals(PlaybackStateCompat.STATE_NONE, host.ui.getPlaybackState().getState());

        host.play(LIVE_STOP, null, "2", "TV", "Live", null);
        host.press("stop");
        // In this section stop reaches onStop instead.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, host.ui.getPlaybackState().getState());
        // Stopped leaves the foreground and keeps the notification.
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertFalse(shadowOf(host.service).getNotificationShouldRemoved());
        assertNotNull(host.notification());
    }

    @Test
    public void afterALiveSectionThePlaylistButtonsReachTheSessionOnce() throws Exception {
        host.play(LIVE_RESET, null, "1", "Radio", "Live", null);
        host.press("stop");
        host.play(PLAYLIST, "p1", "345", "Song", "Artist", null);
        host.states.clear();

        host.press("pause");
        host.press("next");

        // After the switch from a live item to a playlist item, each press must still give exactly
        // one state.
        assertEquals(Arrays.asList(PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.STATE_SKIPPING_TO_NEXT), host.states);
    }

    @Test
    public void aTapOpensTheSplashscreenWithTheDeepLinkOrNoneWithoutAnItemId() {
        host.play(PLAYLIST, "p1", "345", "Song", "Artist", null);
        // The saved intent behind the content intent shows where a tap goes.
        Intent tap = shadowOf(host.notification().contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), tap.getComponent().getClassName());
        // The link is the custom scheme, then "#!section=" with the section ID, then "&item=" with
        // the item ID, here 12 and 345.
        assertEquals("ovinovet://#!section=12&item=345", tap.getDataString());

        host.play(PLAYLIST, "p1", null, "Song", "Artist", null);
        // Without an item ID the tap still opens the splashscreen, with an empty data string.
        assertEquals("", shadowOf(host.notification().contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void stopNotificationCancelsItAndStopsListening() throws Exception {
        host.play(PLAYLIST, "p1", "345", "Song", "Artist", null);
        Notification last = host.notification();

        // Destroying the service runs onDestroy, which stops the notification and releases the
        // session.
        host.controller.destroy();
        host.states.clear();
        // actions[1] is the pause button of the last notification posted while playing, sent after
        // the service is gone.
        last.actions[1].actionIntent.send();
        MusicServiceHost.idle();

        assertNull(host.notification());
        assertTrue(shadowOf(host.service).getNotificationShouldRemoved());
        // The press must reach no session state and must not repost a notification.
        assertTrue(host.states.isEmpty());
    }
}
