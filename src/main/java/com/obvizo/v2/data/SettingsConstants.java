/*
 * Holds the section types that Settings parses from gbsettings.json; it can't be instantiated.
 */
package com.obvizo.v2.data;

public final class SettingsConstants {

    /** A section's "type" in gbsettings.json. */
    public enum ModuleType {
        LIVE,
        PLAYLIST
    }

    private SettingsConstants() {
    }
}
