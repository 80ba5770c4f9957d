/*
 * Runs on the IntentService worker thread once getParametersFromServer has started it. It reads a
 * Java properties document from the URL held in a string resource, then copies every property into
 * the default shared preferences as a string. On an IOException it returns before opening the
 * editor, so the values stored earlier survive. Keys that are already stored but absent from the
 * response are left as they were, because the editor only puts and never removes.
 */
package com.obvovia.rss.reader.server.params;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.news.mma.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Fetches the app's parameters, key=value lines, from the server named by the
 * server_parameters_url resource and stores them in the default shared preferences.
 */
public class ServerParametersIntentService extends IntentService
{
    public ServerParametersIntentService()
    {
        super("ServerParametersIntentService");
    }

    public static void getParametersFromServer(Context context)
    {
        context.startService(new Intent(context, ServerParametersIntentService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Properties parameters = new Properties();
        // try-with-resources closes the stream even when load throws partway through the document.
        try (InputStream in = new URL(getString(R.string.server_parameters_url)).openStream())
        {
            parameters.load(in);
        }
        catch (IOException e)
        {
            // The parameters stay as they were.
            Log.w("ServerParameters", "Fetching the parameters failed", e);
            return;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        for (String key : parameters.stringPropertyNames())
        {
            editor.putString(key, parameters.getProperty(key));
        }
        // apply changes the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }
}
