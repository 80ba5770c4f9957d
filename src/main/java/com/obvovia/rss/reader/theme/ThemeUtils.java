package com.obvovia.rss.reader.theme;

import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;

import com.news.mma.R;
import com.obvovia.rss.reader.PreferenceHandler;

/**
 * Applies the theme chosen in the settings, default or dark.
 */
public class ThemeUtils
{
    private static boolean sDarkTheme;

    /**
     * Sets the chosen theme on the activity, before its content view is set. Activities that
     * bring their own toolbar pass false for withActionBar.
     */
    public static void onActivityCreateSetTheme(Activity activity, boolean withActionBar)
    {
        sDarkTheme = activity.getString(R.string.theme_dark_value).equals(PreferenceHandler.getTheme(null, activity));
        if (sDarkTheme)
        {
            activity.setTheme(withActionBar ? R.style.Theme_Rss_Dark : R.style.Theme_Rss_Dark_NoActionBar);
        }
        else
        {
            activity.setTheme(withActionBar ? R.style.Theme_Rss_Default : R.style.Theme_Rss_Default_NoActionBar);
        }
    }

    public static boolean isDefaultTheme()
    {
        return !sDarkTheme;
    }

    public static boolean isDarkTheme()
    {
        return sDarkTheme;
    }

    public static void changeToTheme(Activity activity)
    {
        changeToTheme(activity, true);
    }

    /**
     * Restarts the activity so that it takes the theme now chosen. The restarted activity gets
     * changeTheme as its "changeTheme" extra.
     */
    public static void changeToTheme(Activity activity, boolean changeTheme)
    {
        activity.finish();
        activity.startActivity(new Intent(activity, activity.getClass()).putExtra("changeTheme", changeTheme));
    }

    public static int getThemeColor(Activity activity, int attr)
    {
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }
}
