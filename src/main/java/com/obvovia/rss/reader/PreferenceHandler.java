/*
 * Each accessor resolves its SharedPreferences through prefs(), then reads or writes one key with
 * a fixed default. List-type settings are stored as strings and parsed to int by getIntFromList.
 * Setters use apply(), which updates the in-memory values at once and writes to disk in the
 * background. A read that follows a set therefore already sees the new value.
 */
package com.obvovia.rss.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.news.mma.R;

/**
 * Reads and writes the app's settings and state. Each method takes the shared preferences to use,
 * or null for the default ones. The defaults match res/xml/preferences.xml.
 */
public class PreferenceHandler
{
    /**
     * A non-null prefs argument is used as given, which lets callers pass a specific preferences
     * instance. Null falls back to the app's default shared preferences for context.
     */
    private static SharedPreferences prefs(SharedPreferences prefs, Context context)
    {
        return prefs != null ? prefs : PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * List preferences keep their choice as a string, for example "60", which becomes 60. A stored
     * value that is not a number throws NumberFormatException.
     */
    private static int getIntFromList(SharedPreferences prefs, Context context, String key, String defaultValue)
    {
        return Integer.parseInt(prefs(prefs, context).getString(key, defaultValue));
    }

    /** 0: all articles, 1: the first feed with unread articles, 2: the last chosen feed. */
    public static int getDefaultFeedFromPref(SharedPreferences prefs, Context context)
    {
        return getIntFromList(prefs, context, "default_feed", "0");
    }

    /**
     * Defaults to 0, the id the feed drawer gives to all articles.
     */
    public static long getStartWithFeedFromPref(SharedPreferences prefs, Context context)
    {
        return prefs(prefs, context).getLong("start_with_feed", 0L);
    }

    public static void setStartWithFeedPref(SharedPreferences prefs, Context context, long feedId)
    {
        // apply() returns immediately, so there is no result to check.
        prefs(prefs, context).edit().putLong("start_with_feed", feedId).apply();
    }

    /** 0: never, 1: always, 2: on Wi-Fi only. */
    public static int getSyncAtStartFromPref(SharedPreferences prefs, Context context)
    {
        // With nothing stored, the default "1" applies.
        return getIntFromList(prefs, context, "sync_at_start", "1");
    }

    public static boolean isSyncSet(SharedPreferences prefs, Context context)
    {
        return prefs(prefs, context).getBoolean("sync", true);
    }

    public static int getSyncFrequencyFromPref(SharedPreferences prefs, Context context)
    {
        // Parsed from the stored string. The default is 60.
        return getIntFromList(prefs, context, "sync_frequency", "60");
    }

    /**
     * Defaults to 0 until setVersionCode has stored a value.
     */
    public static int getVersionCode(SharedPreferences prefs, Context context)
    {
        return prefs(prefs, context).getInt("version_code", 0);
    }

    public static void setVersionCode(SharedPreferences prefs, Context context, int versionCode)
    {
        prefs(prefs, context).edit().putInt("version_code", versionCode).apply();
    }

    public static boolean isFirstTimeUsingAppSet(SharedPreferences prefs, Context context)
    {
        // Stays true until setFirstTimeUsingAppInPref stores false.
        return prefs(prefs, context).getBoolean("first_time_using_app", true);
    }

    public static void setFirstTimeUsingAppInPref(SharedPreferences prefs, Context context, boolean firstTime)
    {
        prefs(prefs, context).edit().putBoolean("first_time_using_app", firstTime).apply();
    }

    public static boolean isRefreshSet(SharedPreferences prefs, Context context)
    {
        // Defaults to false.
        return prefs(prefs, context).getBoolean("refresh", false);
    }

    public static void setRefreshInPref(SharedPreferences prefs, Context context, boolean refresh)
    {
        prefs(prefs, context).edit().putBoolean("refresh", refresh).apply();
    }

    public static boolean isAppVisibleSet(SharedPreferences prefs, Context context)
    {
        // Defaults to false until setAppVisibleInPref stores a value.
        return prefs(prefs, context).getBoolean("app_visible", false);
    }

    public static void setAppVisibleInPref(SharedPreferences prefs, Context context, boolean visible)
    {
        prefs(prefs, context).edit().putBoolean("app_visible", visible).apply();
    }

    public static boolean isShowReadSet(SharedPreferences prefs, Context context)
    {
        // Defaults to false, so without a stored value the flag is off.
        return prefs(prefs, context).getBoolean("show_read", false);
    }

    public static void setShowReadInPref(SharedPreferences prefs, Context context, boolean showRead)
    {
        prefs(prefs, context).edit().putBoolean("show_read", showRead).apply();
    }

    public static String getTheme(SharedPreferences prefs, Context context)
    {
        // Both the key and the default come from string resources, so this reads the same entry
        // that the settings screen writes under that resource key.
        return prefs(prefs, context).getString(context.getString(R.string.preference_key_theme),
                context.getString(R.string.theme_default_value));
    }

    public static void setTheme(SharedPreferences prefs, Context context, String theme)
    {
        // Uses the same resource key as getTheme, so a value stored here is what getTheme returns.
        prefs(prefs, context).edit().putString(context.getString(R.string.preference_key_theme), theme).apply();
    }

    public static boolean isStartWithLeftDrawerOpenSet(SharedPreferences prefs, Context context)
    {
        return prefs(prefs, context).getBoolean("start_left_drawer_open", false);
    }

    public static boolean isShowImagesInListSet(SharedPreferences prefs, Context context)
    {
        return prefs(prefs, context).getBoolean("show_images_in_list", true);
    }

    public static boolean showTitleOnly(SharedPreferences prefs, Context context)
    {
        // This key also comes from a string resource, unlike the literal keys used by most other
        // accessors.
        return prefs(prefs, context).getBoolean(context.getString(R.string.preference_key_only_title), false);
    }

    public static boolean isClearCacheEnabled(SharedPreferences prefs, Context context)
    {
        return prefs(prefs, context).getBoolean("clear_cache", false);
    }

    public static boolean isMarkAllReadConfirmDialogEnabled(SharedPreferences prefs, Context context)
    {
        // Defaults to true.
        return prefs(prefs, context).getBoolean("mark_all_read_confirm", true);
    }

    public static boolean showNextFeed(SharedPreferences prefs, Context context)
    {
        // Defaults to true.
        return prefs(prefs, context).getBoolean("show_next_feed", true);
    }

    public static boolean isSwipeActionFromPrefActivated(SharedPreferences prefs, Context context)
    {
        // Defaults to true.
        return prefs(prefs, context).getBoolean("swipe_action", true);
    }
}
