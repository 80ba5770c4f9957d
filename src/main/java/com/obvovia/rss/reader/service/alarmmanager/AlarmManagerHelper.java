/*
 * Schedules or cancels the periodic sync from the current settings. Call it again after either
 * setting changes, because an alarm keeps the interval it was set with.
 */
package com.obvovia.rss.reader.service.alarmmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.obvovia.rss.reader.PreferenceHandler;
import com.obvovia.rss.reader.service.RssSyncService;

public class AlarmManagerHelper
{
    /**
     * With the "sync" setting on, starts RssSyncService every "sync_frequency" minutes; with it
     * off, cancels that alarm.
     */
    public static void setRecurringAlarm(Context context)
    {
        // The same request code and Intent give an equal PendingIntent on every call. So a new
        // alarm replaces the old one, and cancel removes the alarm set here.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, RssSyncService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (PreferenceHandler.isSyncSet(null, context))
        {
            // Minutes become milliseconds, so 30 gives 1,800,000 ms. The first run comes one
            // interval from now, on the elapsed-time clock, whose alarms do not wake a sleeping
            // device.
            long interval = PreferenceHandler.getSyncFrequencyFromPref(null, context) * 60_000L;
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval,
                    interval, pendingIntent);
        }
        else
        {
            alarmManager.cancel(pendingIntent);
        }
    }
}
