/*
 * Keeps one process-wide cache of decoded art bitmaps keyed by URL, filled by a single daemon
 * loader thread, so getBigImage never waits for the network.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the art that it has loaded, by URL. A miss starts loading the URL off the main thread and
 * returns null; the next rebuild of the notification then finds the art here.
 */
public final class AlbumArtCache {

    /**
     * LruCache counts entries here because sizeOf is not overridden: at most 12 bitmaps are kept,
     * and the least recently used is dropped first.
     */
    private static final int MAX_ART_CACHE_SIZE = 12;

    private static final AlbumArtCache sInstance = new AlbumArtCache();

    private final LruCache<String, Bitmap> mCache = new LruCache<>(MAX_ART_CACHE_SIZE);

    /**
     * A single daemon thread loads one URL at a time and doesn't keep the process alive.
     */
    private final ExecutorService mLoader = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AlbumArtCache");
        thread.setDaemon(true);
        return thread;
    });

    private AlbumArtCache() {
    }

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    public Bitmap getBigImage(String artUrl) {
        Bitmap bitmap = mCache.get(artUrl);
        if (bitmap == null) {
            // Each miss queues a load, so calls made before the first load finishes queue the same
            // URL again.
            mLoader.execute(() -> load(artUrl));
        }
        return bitmap;
    }

    private void load(String artUrl) {
        // A string with no protocol makes new URL throw MalformedURLException, an IOException, so
        // it also leaves the placeholder.
        try (InputStream in = new URL(artUrl).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // A URL that is not an image leaves the placeholder.
            if (bitmap != null) {
                mCache.put(artUrl, bitmap);
            }
        } catch (IOException e) {
            // A URL that can't be loaded leaves the placeholder.
        }
    }
}
