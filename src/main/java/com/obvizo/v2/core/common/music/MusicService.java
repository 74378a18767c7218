/*
 * Runs the app's media session with an empty browse tree. Every transport control reaches
 * SessionCallback, which only moves the session's playback state. onPlayFromMediaId also stores
 * the item's metadata from the extras and starts the notification through
 * MusicNotificationManager. That manager is built in onCreate and stopped in onDestroy before the
 * session is released. setState derives the offered actions from the current metadata, so skip
 * actions exist only while the item has a playlist ID.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's music service: it holds the media session and its notification.
 */
public class MusicService extends MediaBrowserServiceCompat {

    private MediaSessionCompat mSession;
    private MediaMetadataCompat mMetadata;
    private MusicNotificationManager mNotificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setCallback(new SessionCallback());
        // The token is published before the notification manager is built; that constructor's
        // RemoteException is rethrown unchecked because onCreate can't throw checked exceptions.
        setSessionToken(mSession.getSessionToken());
        try {
            mNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            throw new IllegalStateException("no media controller for the session", e);
        }
    }

    @Override
    public void onDestroy() {
        // The notification is stopped while the session it belongs to still exists; the session is
        // released afterwards.
        mNotificationManager.stopNotification();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root, "root", with no extras, whatever its package or hints.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Every parent has no children, and the empty list is sent at once rather than detached.
        result.sendResult(new ArrayList<>());
    }

    public void startForegroundForMusicService(int notificationId, Notification notification) {
        startForeground(notificationId, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    private void setState(int state) {
        // These four actions are offered in every state, including STATE_NONE and STATE_STOPPED.
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
        // Skips are added only for a non-empty "__PLAYLIST_ID__". For example, an item played with
        // playlist "p1" gets both skips, and a live item played with a null playlist ID gets
        // neither.
        if (mMetadata != null && !TextUtils.isEmpty(mMetadata.getString("__PLAYLIST_ID__"))) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        // Position is always 0 and speed 1, since nothing tracks a play position.
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, 0, 1f)
                .build());
    }

    /**
     * No player engine is part of this code: each control moves the session's playback state as
     * playback would.
     */
    private final class SessionCallback extends MediaSessionCompat.Callback {

        /**
         * The media ID is the section ID. Extras carry a new item from the app's UI; without them
         * the current item resumes.
         */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // Without extras the previous mMetadata stays, so the last item's playlist ID is
            // passed on again.
            if (extras != null) {
                MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId);
                // Only string values are copied; a key whose value is null or not a string gives
                // null from getString and is dropped, so an item played without an art URL has no
                // art key.
                for (String key : extras.keySet()) {
                    String value = extras.getString(key);
                    if (value != null) {
                        metadata.putString(key, value);
                    }
                }
                mMetadata = metadata.build();
                mSession.setMetadata(mMetadata);
            }
            setState(PlaybackStateCompat.STATE_PLAYING);
            // Both a missing playlist ID and no metadata at all reach the notification as an empty
            // string.
            String playlistId = mMetadata == null ? null : mMetadata.getString("__PLAYLIST_ID__");
            mNotificationManager.startNotification(mediaId, playlistId == null ? "" : playlistId);
        }

        @Override
        public void onPause() {
            setState(PlaybackStateCompat.STATE_PAUSED);
        }

        @Override
        public void onStop() {
            setState(PlaybackStateCompat.STATE_STOPPED);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Any other custom action is ignored; the reset one returns the session to STATE_NONE.
            if ("ACTION_RESET".equals(action)) {
                setState(PlaybackStateCompat.STATE_NONE);
            }
        }

        @Override
        public void onSkipToNext() {
            setState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT);
        }

        @Override
        public void onSkipToPrevious() {
            setState(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS);
        }
    }
}
