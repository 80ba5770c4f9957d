/*
 * Tests feed synchronisation against a local StubServer started before each test. It covers pull
 * to refresh, the notification for articles fetched while the app is not shown, skipping broken
 * feeds, the recurring alarm, sync at start and storing server parameters. Services the app starts
 * are only recorded, so tests either drain them with runStartedServices or build RssSyncService
 * directly. Results are checked through broadcasts, stored rows, notifications and preferences.
 */
package com.obvovia.rss.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.news.mma.R;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.service.RssSync;
import com.obvovia.rss.reader.service.RssSyncService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;

import stub.StubServer;

public class SyncTest extends AppTest
{
    /**
     * Base address of the StubServer; each test appends a feed file name to it.
     */
    private static final String SITE = "http://127.0.0.1:8765/";

    @Before
    public void serveFeeds() throws IOException
    {
        StubServer.start();
    }

    @Test
    public void pullToRefreshStoresTheFeedsArticlesOnceWithSpinnerAndToast() throws Exception
    {
        addFeed("Alpha News", SITE + "alpha.xml");
        addFeed("Beta Blog", SITE + "beta.xml");
        MainActivity activity = startMain();
        shadowOf(app).clearStartedServices();
        SwipeRefreshLayout spinner = activity.findViewById(R.id.swipe_container);

        // onRefresh turns the spinner on and starts the sync service, which runs only when
        // runStartedServices drains the queue.
        mainFragment(activity).onRefresh();
        assertTrue(spinner.isRefreshing());
        runStartedServices();

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // One sync sends two broadcasts, the first with result 11 and the second with RESULT_OK.
        // After that the spinner is off and a toast reports new articles.
        assertEquals(11, broadcasts.get(0).getIntExtra("result", 0));
        assertEquals(Activity.RESULT_OK, broadcasts.get(1).getIntExtra("result", 0));
        assertFalse(spinner.isRefreshing());
        assertEquals("New articles added", ShadowToast.getTextOfLatestToast());
        // Five articles from both feeds are listed in this order.
        assertTitles(activity, "Baking rye bread", "Comet seen over the hills", "New bridge opens", "Winter garden",
                "Library extends its hours");
        // The item's image url and its HTML content, including markup, are stored with the
        // article.
        assertEquals("[http://127.0.0.1:8765/comet.png]",
                column(MyContentProvider.CONTENT_URI_RSS_ITEM, "image", "title = 'Comet seen over the hills'").toString());
        assertTrue(column(MyContentProvider.CONTENT_URI_RSS_ITEM, "content", "title = 'Comet seen over the hills'")
                .get(0).contains("<b>Astronomers</b>"));

        // After one stored article is deleted, a second sync stores nothing new. The last
        // broadcast reports no new articles and four rows remain, so the deleted article is not
        // fetched back.
        app.getContentResolver().delete(MyContentProvider.CONTENT_URI_RSS_ITEM, "title = 'Winter garden'", null);
        mainFragment(activity).onRefresh();
        runStartedServices();
        assertFalse(broadcasts.get(broadcasts.size() - 1).getBooleanExtra("new_articles", true));
        assertEquals(4, column(MyContentProvider.CONTENT_URI_RSS_ITEM, "_id", null).size());
    }

    @Test
    public void newArticlesWhileTheAppIsNotVisiblePostANotificationThatTheStartCancels()
    {
        addFeed("Beta Blog", SITE + "beta.xml");
        // Running the service with no activity shown posts notification 1, whose content intent
        // opens MainActivity.
        Robolectric.buildIntentService(RssSyncService.class).create().handleIntent();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(1));
        Intent opens = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

        // Starting the main screen cancels that notification.
        startMain();
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void aBrokenFeedIsSkippedAndTheOthersSync()
    {
        addFeed("Missing", SITE + "missing.xml");
        addFeed("Not a feed", SITE + "parameters.txt");
        addFeed("Alpha News", SITE + "alpha.xml");
        // The missing file and the non-feed file do not stop syncAllFeeds, which returns 3 here
        // while Alpha still syncs.
        assertEquals(3, RssSync.syncAllFeeds(app));
    }

    @Test
    public void recurringAlarmFollowsTheSyncSettings()
    {
        startMain();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The default interval is 60 minutes in milliseconds, and the alarm's operation starts
        // RssSyncService.
        assertEquals(60 * 60_000L, alarms.peekNextScheduledAlarm().getIntervalMs());
        assertEquals(RssSyncService.class.getName(), shadowOf(alarms.peekNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
        // Preference changes reschedule at once without a restart: "15" gives 15 * 60000 ms, and
        // turning sync off cancels the alarm.
        prefs.edit().putString("sync_frequency", "15").apply();
        assertEquals(15 * 60_000L, alarms.peekNextScheduledAlarm().getIntervalMs());
        prefs.edit().putBoolean("sync", false).apply();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void syncAtStartFollowsTheSettingAndRunsOnceAfterAnUpgrade()
    {
        // With the defaults, each start launches the sync service. Setting "0" never does, and "2"
        // does not until a connected Wi-Fi network is active.
        startMain();
        assertTrue(startedSync());
        prefs.edit().putString("sync_at_start", "0").apply();
        startMain();
        assertFalse(startedSync());
        prefs.edit().putString("sync_at_start", "2").apply();
        startMain();
        assertFalse(startedSync());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        startMain();
        assertTrue(startedSync());

        // A stored version_code of 59 makes the next start sync even with setting "0", but only
        // once; the start after it does not sync.
        prefs.edit().putString("sync_at_start", "0").putInt("version_code", 59).apply();
        startMain();
        assertTrue(startedSync());
        startMain();
        assertFalse(startedSync());
    }

    /**
     * Drains the whole started-services queue, so each call sees only the services started since
     * the previous call. It reports whether any of them was RssSyncService.
     */
    private boolean startedSync()
    {
        boolean started = false;
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
        {
            started |= service.getComponent().getClassName().equals(RssSyncService.class.getName());
        }
        return started;
    }

    @Test
    public void freshStartStoresTheServerParameters() throws Exception
    {
        // A fresh start's services fetch parameters from the server, and latest_version_code is
        // stored as the string "60".
        startMain();
        runStartedServices();
        assertEquals("60", prefs.getString("latest_version_code", null));
    }
}
