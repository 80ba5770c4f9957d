/*
 * Each start runs one full sync on the IntentService worker thread. A first broadcast marks the
 * start, RssSync does the work, the refresh flag in preferences is cleared, and a second broadcast
 * reports whether anything was added. Both broadcasts carry both extras; in the start broadcast
 * new_articles is always false. A notification follows only when articles were added and the app
 * is not flagged as visible.
 */
package com.obvovia.rss.reader.service;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.news.mma.R;
import com.obvovia.rss.reader.MainActivity;
import com.obvovia.rss.reader.PreferenceHandler;

/**
 * Syncs all feeds, reporting the start (result 11) and the end (Activity.RESULT_OK with
 * "new_articles") as RssSync.NOTIFICATION broadcasts. New articles that arrive while the app is
 * not visible are announced by notification 1.
 */
public class RssSyncService extends IntentService
{
    public RssSyncService()
    {
        super("RssSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        sendResult(11, false);
        boolean newArticles = RssSync.syncAllFeeds(this) > 0;
        // The flag is cleared before the end broadcast, so a receiver that reads it on that
        // broadcast already sees the refresh as finished.
        PreferenceHandler.setRefreshInPref(null, this, false);
        sendResult(Activity.RESULT_OK, newArticles);
        if (newArticles && !PreferenceHandler.isAppVisibleSet(null, this))
        {
            showNotification();
        }
    }

    private void sendResult(int result, boolean newArticles)
    {
        Intent intent = new Intent(RssSync.NOTIFICATION);
        intent.putExtra("result", result);
        intent.putExtra("new_articles", newArticles);
        sendBroadcast(intent);
    }

    private void showNotification()
    {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists with the id "sync" keeps the user's settings for
        // it, so this can run before every notification.
        notificationManager.createNotificationChannel(new NotificationChannel("sync",
                getString(R.string.new_articles_added), NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, "sync")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.new_articles_added))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        // The fixed id 1 replaces any earlier new-articles notification instead of adding another
        // one.
        notificationManager.notify(1, notification);
    }
}
