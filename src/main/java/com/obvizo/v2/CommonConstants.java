/*
 * Holds app-wide constants; the private constructor keeps the class from being instantiated.
 */
package com.obvizo.v2;

public final class CommonConstants {

    /** The app's own link scheme, followed by "#!section=...&item=..." for an internal link. */
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "ovinovet://";

    private CommonConstants() {
    }
}
