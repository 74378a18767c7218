package com.obvizo.v2.core.common.activities;

import android.app.Activity;

/**
 * The app's first screen. A tap on the media notification opens it with an internal deep link
 * (see MusicNotificationManager.createInternalLink) as its data.
 */
public class SplashscreenActivity extends Activity {
}
