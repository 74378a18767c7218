/*
 * Reads gbsettings.json once, on first use and under the class lock, through GBApplication's
 * context, and keeps only its "sections" object. Each getter then looks up one section and reads a
 * single field from it.
 */
package com.obvizo.v2.data;

import com.obvizo.ovinovet.R;
import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The per-section settings of res/raw/gbsettings.json, read once. Its "sections" are keyed by
 * section ID; an unknown section or a missing field reads false, or no type.
 */
public final class Settings {

    private static JSONObject sSections;

    private Settings() {
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        return section(sectionId).optBoolean("disablenotificationplayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        return section(sectionId).optBoolean("livenobufferwhenstopped");
    }

    /**
     * The type is matched ignoring case, so "live" or "Live" gives LIVE; an empty or unknown type
     * gives null.
     */
    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        String type = section(sectionId).optString("type");
        for (SettingsConstants.ModuleType moduleType : SettingsConstants.ModuleType.values()) {
            if (moduleType.name().equalsIgnoreCase(type))
                return moduleType;
        }
        return null;
    }

    /**
     * The method is synchronized so that two first calls don't both parse the file.
     * GBApplication.onCreate must have run before the first call.
     */
    private static synchronized JSONObject section(String sectionId) {
        if (sSections == null) {
            try (InputStream in = GBApplication.getAppContext().getResources().openRawResource(R.raw.gbsettings);
                 Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                sSections = new JSONObject(scanner.next()).getJSONObject("sections");
            } catch (IOException | JSONException e) {
                // A failed read or parse leaves sSections null, so the next call tries again.
                throw new IllegalStateException("gbsettings.json can't be read", e);
            }
        }
        JSONObject section = sSections.optJSONObject(sectionId);
        // An unknown section gives a fresh empty object, so optBoolean reads false and optString
        // reads an empty string.
        return section != null ? section : new JSONObject();
    }
}
