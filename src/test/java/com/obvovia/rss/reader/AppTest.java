/*
 * Base class for the Robolectric tests. Subclasses run against the test application's real content
 * provider and default preferences, seed rows through the insert helpers, and drive MainActivity
 * on the main looper. Loaders and image loads finish on other threads. The waiting helpers
 * therefore combine 50 ms looper advances with 20 ms real sleeps, and poll a condition up to 150
 * times before failing. runStartedServices plays the system's part by running the queued
 * IntentServices synchronously on the test thread.
 */
package com.obvovia.rss.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.news.mma.R;
import com.obvovia.rss.reader.adapter.FeedCursorAdapter;
import com.obvovia.rss.reader.db.MyContentProvider;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/** Helpers shared by the tests: data put in through the provider, the app started as a phone would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Returns the new feed's row id, parsed from the Uri that the provider's insert returns.
     */
    protected long addFeed(String name, String url)
    {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("url", url);
        return ContentUris.parseId(app.getContentResolver().insert(MyContentProvider.CONTENT_URI_RSS_FEED, values));
    }

    /**
     * read and starred are 0 or 1 flags. The description is derived from the title, so "Comet"
     * gets "About Comet", which the row assertions expect.
     */
    protected long addItem(long feedId, String title, String pubDate, int read, int starred)
    {
        ContentValues values = new ContentValues();
        values.put("feed_id", feedId);
        values.put("title", title);
        values.put("description", "About " + title);
        values.put("pub_date", pubDate);
        values.put("read", read);
        values.put("starred", starred);
        return ContentUris.parseId(app.getContentResolver().insert(MyContentProvider.CONTENT_URI_RSS_ITEM, values));
    }

    /**
     * Rows come back sorted by _id, which the tests treat as insertion order when comparing
     * against strings like "[1, 1, 0]". A null selection takes every row.
     */
    protected List<String> column(Uri uri, String column, String selection)
    {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(uri, null, selection, null, "_id"))
        {
            while (cursor.moveToNext())
            {
                values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    protected MainActivity startMain()
    {
        // setup takes the activity through create, start and resume and makes its view visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static void clickMenu(MainActivity activity, int itemId)
    {
        // The item is looked up in the Toolbar's menu and dispatched as an options-panel
        // selection. The looper is then drained so that posted work runs.
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static MainFragment mainFragment(MainActivity activity)
    {
        return (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected static FeedCursorAdapter listAdapter(MainActivity activity)
    {
        return (FeedCursorAdapter) ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter();
    }

    protected static View row(MainActivity activity, int position)
    {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The RecyclerView creates view holders only after layout, so this waits until the
        // position has one.
        idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The titles of the article list, in its order, once the loader has delivered them. */
    protected static void assertTitles(MainActivity activity, String... expected)
    {
        // The supplier re-reads the adapter's current cursor on every call, because the loader
        // swaps it. A null or closed cursor reads as an empty list.
        Supplier<List<String>> titles = () ->
        {
            List<String> shown = new ArrayList<>();
            Cursor cursor = listAdapter(activity).getCursor();
            for (int i = 0; cursor != null && !cursor.isClosed() && cursor.moveToPosition(i); i++)
            {
                shown.add(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            }
            return shown;
        };
        // If the titles never match, the assertEquals below reports the difference.
        for (int i = 0; i < 150 && !titles.get().equals(Arrays.asList(expected)); i++)
        {
            idle();
        }
        assertEquals(Arrays.asList(expected), titles.get());
    }

    /** Runs the main looper, animations too, until done holds; loaders and tasks work on other threads. */
    protected static void idleUntil(Supplier<Boolean> done)
    {
        for (int i = 0; i < 150 && !done.get(); i++)
        {
            idle();
        }
        assertTrue("timed out", done.get());
    }

    private static void idle()
    {
        // idleFor advances the looper clock by 50 ms and runs the delayed messages and animation
        // frames that fall due. The real sleep gives background threads time to post their
        // results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try
        {
            Thread.sleep(20);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Plays the system's part: runs the services that the app asked to start. */
    protected void runStartedServices() throws ClassNotFoundException
    {
        // getNextStartedService removes each recorded startService intent. Services that are
        // started while one is running are picked up by the same loop.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
        {
            // The class named by the intent's component is loaded and built as an IntentService;
            // handleIntent then runs onHandleIntent right here.
            Robolectric.buildIntentService(Class.forName(service.getComponent().getClassName())
                    .asSubclass(IntentService.class), service).create().handleIntent();
        }
        // Runs the broadcasts and posts that the services queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
