/*
 * Keeps a foreground media notification in step with a MusicService media session and turns its
 * button presses back into transport commands. startNotification reads the session's current
 * metadata and playback state, builds the notification, registers a controller callback and a
 * broadcast receiver for the five button actions, and hands the notification to the service as its
 * foreground notification. After that, the callback rebuilds and reposts the notification whenever
 * the state or metadata changes, and onReceive maps each button broadcast to a transport control.
 * stopNotification reverses the registrations and removes the notification, and the
 * mNotificationDisplayed flag guards both so they run once per cycle.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.obvizo.ovinovet.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Serves as both the notification builder and the receiver for its own button broadcasts, so the
 * same instance is registered with and unregistered from the service.
 */
public class MusicNotificationManager extends BroadcastReceiver {

    /**
     * The same id is used for the foreground start, for every repost through notify, and for
     * cancel, so each update replaces the one notification.
     */
    private static final int NOTIFICATION_ID = 103;

    /**
     * Button broadcast actions, used both as intent actions for the PendingIntents below and as
     * the filter entries in startNotification.
     */
    private static final String ACTION_PAUSE = "com.obvizo.ovinovet.pause";
    private static final String ACTION_PLAY = "com.obvizo.ovinovet.play";
    private static final String ACTION_STOP = "com.obvizo.ovinovet.stop";
    private static final String ACTION_PREV = "com.obvizo.ovinovet.prev";
    private static final String ACTION_NEXT = "com.obvizo.ovinovet.next";

    /**
     * All five share request code 100 but differ by action, so the system keeps them as separate
     * PendingIntents; FLAG_CANCEL_CURRENT replaces any left over from an earlier instance.
     */
    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    /**
     * Applied with setColorized in createNotification, which tints the notification background
     * dark grey.
     */
    private final int mNotificationColor;

    private MusicService mMusicService;
    private NotificationManagerCompat mNotificationManager;

    private MediaSessionCompat.Token mSessionToken;
    /**
     * True from a successful startNotification until stopNotification; it decides whether the
     * callback and receiver are registered and whether stopNotification has anything to undo.
     */
    private boolean mNotificationDisplayed;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;

    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;

    /**
     * Refreshed from the metadata on every createNotification; onReceive uses mSectionId to pick
     * how Stop behaves.
     */
    private String mSectionId;
    private String mPlaylistId;
    private boolean mIsLiveStream;

    public MusicNotificationManager(MusicService service) throws RemoteException {
        mMusicService = service;
        // Runs while mNotificationDisplayed is still false, so the controller is created here but
        // its callback is not registered until startNotification.
        updateSessionToken();
        mNotificationColor = Color.DKGRAY;
        mNotificationManager = NotificationManagerCompat.from(service);

        String pkg = mMusicService.getPackageName();
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_PAUSE).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_PLAY).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_STOP).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_PREV).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_NEXT).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);

        // Cancel all notifications to handle the case where the Service was killed and
        // restarted by the system.
        mNotificationManager.cancelAll();
    }

    /**
     * Posts the notification and starts tracking the session to keep it
     * updated.
     */
    public void startNotification(String sectionId, String playlistId) {
        // A per-section setting can suppress the player notification entirely; nothing is
        // registered or shown in that case.
        if (Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId))
            return;

        // Snapshots the session's current state so createNotification has data before the first
        // callback arrives.
        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        Notification notification = createNotification();

        // Registers once while displayed, for every button that addPlayPauseAction can show, so a
        // switch between live and other sections keeps the buttons working and each press arrives once.
        if (!mNotificationDisplayed) {
            if (notification != null) {
                mController.registerCallback(mCb);
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_NEXT);
                filter.addAction(ACTION_STOP);
                filter.addAction(ACTION_PAUSE);
                filter.addAction(ACTION_PLAY);
                filter.addAction(ACTION_PREV);
                mMusicService.registerReceiver(this, filter);
            }
        }

        // Without metadata or playback state createNotification returns null, and the service is
        // then not put into the foreground.
        if (notification != null) {
            mNotificationDisplayed = true;
            mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Uses low importance so updates make no sound, and private lockscreen visibility for the
     * channel. Creating a channel that already exists with the same id does not change its
     * importance, so repeating this on every build has no effect after the first call.
     */
    private String createNotificationChannel(String channelId, String channelName) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) GBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
        return channelId;
    }

    /**
     * Removes the notification and stops tracking the session.
     */
    public void stopNotification() {
        // The flag makes a second call a no-op, so the callback and receiver are never
        // unregistered twice.
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;

            mController.unregisterCallback(mCb);
            mMusicService.stopForegroundForMusicService(true);

            // unregisterReceiver throws IllegalArgumentException if the receiver was never
            // registered, for example after setStarted(true) was used without startNotification.
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
        }
    }

    /**
     * Sets the displayed flag directly, without registering anything; this changes whether
     * stopNotification runs and whether a new controller registers its callback.
     */
    public void setStarted(boolean started) {
        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null)
            return;

        switch (action) {
            case ACTION_PAUSE:
                mTransportControls.pause();
                break;
            // The play button restarts the current item by id rather than calling play().
            case ACTION_PLAY:
                // Resumes by the current item's media ID; the press is ignored once the session
                // has cleared its metadata.
                if (mMetadata != null)
                    mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
                break;
            case ACTION_NEXT:
                mTransportControls.skipToNext();
                break;
            case ACTION_PREV:
                mTransportControls.skipToPrevious();
                break;
            // For sections with the no-buffer-when-stopped setting, Stop sends the custom
            // ACTION_RESET action to the session instead of the plain stop command; the setting is
            // looked up by the section of the last built notification.
            case ACTION_STOP:
                if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId))
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                else
                    mTransportControls.stop();
                break;
            default:
                break;
        }
    }

    /**
     * A new controller is built only when the token actually changes, either from null to a value
     * or to a different token. The old controller's callback is removed first so events are not
     * delivered twice, and the new one is registered only while the notification is shown.
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        if (mSessionToken == null && freshToken != null ||
                mSessionToken != null && !mSessionToken.equals(freshToken)) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    /**
     * Creates Notification Content Intent that will be launched
     * when the user clicks on the notification.
     *
     * The intent opens the splashscreen with an internal deep link
     * pointing to the current item.
     *
     * @param description Description object of the MediaItem
     */
    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        // SINGLE_TOP lets an existing splashscreen instance on top receive the link instead of a
        // new copy being started.
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));
        return PendingIntent.getActivity(mMusicService, 100, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Creates Internal Link with specific scheme to be used by deep linking utils
     *
     * The data within the internal link are retrieved from the description
     * and the current metadata.
     *
     * @param description Description object of the MediaItem
     */
    private String createInternalLink(MediaDescriptionCompat description) {
        // The section part of the link is the description's media id, and the item part is the
        // metadata's unformatted id; for example, "42" and "7" give the custom scheme followed by
        // #!section=42&item=7.
        String sectionId = description.getMediaId();
        String itemId = mMetadata.getString("__UNFORMATTED_ID__");

        if (!TextUtils.isEmpty(sectionId) && !TextUtils.isEmpty(itemId))
            return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", sectionId, itemId);

        // If either id is empty, an empty string is returned, so Uri.parse produces an empty data
        // Uri.
        return "";
    }

    /**
     * Builds the notification from the current metadata and playback state.
     */
    private Notification createNotification() {
        // Both values are needed below; returning null lets callers skip posting.
        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }

        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        // String.valueOf turns a missing section id into the text "null" before the settings
        // lookup.
        mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;

        // Notification channels exist only from Android O; on older versions the channel id passed
        // to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("media_channel", "gb_media_channel");
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mMusicService, "media_channel");

        MediaDescriptionCompat description = mMetadata.getDescription();

        Bitmap art;
        // A cached large thumbnail is used when present, the generic track drawable when the URL
        // is set but the image is not cached, and the app icon when there is no URL at all.
        String artUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
        if (artUrl != null && !artUrl.isEmpty()) {
            art = AlbumArtCache.getInstance().getBigImage(artUrl);
            if (art == null) {
                art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp);
            }
        } else {
            // no remote art: fall back to the app icon
            art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon);
        }

        // If skip to previous action is enabled
        int actionsCount = 0;
        // actionsCount counts only the optional Previous button, so it ends up as the index of the
        // play/pause action. For example, with Previous enabled the actions are Previous,
        // Play/Pause and Next, and index 1 is shown in the compact view; without Previous,
        // play/pause is at index 0.
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            builder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);
            actionsCount++;
        }

        // Play or pause button, depending on the current state.
        addPlayPauseAction(builder);

        // If skip to next action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            builder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }

        builder.setColorized(true);

        MediaStyle mediaStyle = new MediaStyle();
        // show the play/pause button in the compact view
        mediaStyle.setShowActionsInCompactView(actionsCount);
        mediaStyle.setMediaSession(mSessionToken);
        mediaStyle.setShowCancelButton(true);
        // The media-button broadcast becomes the MediaStyle cancel button's intent.
        mediaStyle.setCancelButtonIntent(createActionIntent());
        builder.setStyle(mediaStyle);

        builder.setColor(mNotificationColor);
        builder.setSmallIcon(R.drawable.ic_audiotrack_white_24dp);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setContentIntent(createContentIntent(description));
        builder.setContentTitle(description.getTitle());
        builder.setContentText(description.getSubtitle());
        builder.setLargeIcon(art);
        // Live streams get no elapsed-time chronometer because they have no meaningful position.
        if (!mIsLiveStream)
            builder.setUsesChronometer(true);
        setNotificationPlaybackState(builder);

        return builder.build();
    }

    /**
     * Wraps a KEYCODE_UNKNOWN key-down event in a media-button broadcast limited to this package.
     */
    private PendingIntent createActionIntent() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));
        return PendingIntent.getBroadcast(mMusicService, 0, intent, 0);
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        // While playing, live streams show a Stop icon wired to the stop broadcast, because
        // pausing a live stream is not offered; the label stays "pause". When not playing, every
        // section shows Play.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        // On the first startNotification call the flag is still false at build time, so this
        // branch runs: it leaves the foreground state with the notification kept, and it skips the
        // timing and ongoing settings.
        if (mPlaybackState == null || !mNotificationDisplayed) {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        if ((mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING)
                && mPlaybackState.getPosition() >= 0) {
            // Backdates the timestamp by the playback position so the chronometer shows elapsed
            // time; for example, a position of 30000 ms sets the time 30 s back and the display
            // starts at 0:30.
            builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition());
            builder.setShowWhen(true);
            if (!mIsLiveStream)
                builder.setUsesChronometer(true);
        } else {
            builder.setWhen(0);
            builder.setShowWhen(false);
            builder.setUsesChronometer(false);
        }

        // Make sure that the notification can be dismissed by the user when we are not playing:
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);

    }

    /**
     * Reposts through the notification manager rather than restarting the foreground service, so
     * updates keep the existing foreground state.
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            mPlaybackState = state;

            // Stopped or idle sessions leave the foreground while the notification is kept, so the
            // user can still dismiss it or press Play.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                mMusicService.stopForegroundForMusicService(false);
            } else {
                Notification notification = createNotification();
                if (notification != null) {
                    mNotificationManager.notify(NOTIFICATION_ID, notification);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        // When the session goes away, the service is asked for its current token, and a new
        // controller is attached if the token has changed.
        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                updateSessionToken();
            } catch (RemoteException e) {
                // ignore
            }
        }
    };
}
