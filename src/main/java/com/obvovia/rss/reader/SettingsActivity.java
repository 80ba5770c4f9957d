package com.obvovia.rss.reader;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.news.mma.R;
import com.obvovia.rss.reader.theme.ThemeUtils;

/**
 * The settings screen. MainActivity listens to the changes and applies them.
 */
public class SettingsActivity extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ThemeUtils.onActivityCreateSetTheme(this, true);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
