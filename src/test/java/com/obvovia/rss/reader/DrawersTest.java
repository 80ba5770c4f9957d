/*
 * Exercises the two navigation drawers of MainActivity under Robolectric. The left drawer lists
 * feeds and switches the article list, and the right drawer lists websites and opens them with a
 * view intent. Each test seeds rows through the base class helpers and starts the main screen. It
 * then waits with idleUntil until a drawer adapter has loaded its cursor, and compares the rows
 * flattened into "name value" strings. The add buttons are found by their position in the drawer
 * layout, so the helpers depend on that view order.
 */
package com.obvovia.rss.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.news.mma.R;
import com.obvovia.rss.reader.db.MyContentProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class DrawersTest extends AppTest
{
    /**
     * Each drawer container holds a list with the same id, so the lookup starts from the given
     * container to pick the left or the right list.
     */
    private static ListView drawerList(MainActivity activity, int drawerId)
    {
        return activity.findViewById(drawerId).findViewById(R.id.drawer_list);
    }

    /**
     * Flattens every adapter row into "name column" from the cursor returned for each position. A
     * null column value prints as the word null, as the two fixed rows of the feeds drawer show.
     */
    private static List<String> rows(ListView list, String column)
    {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            Cursor cursor = (Cursor) list.getAdapter().getItem(i);
            rows.add(cursor.getString(cursor.getColumnIndexOrThrow("name")) + " " + cursor.getString(cursor.getColumnIndexOrThrow(column)));
        }
        return rows;
    }

    /** Opens the form from the drawer's add button and saves it with the given address. */
    private static Activity addFromDrawer(MainActivity activity, int drawerId, Class<? extends Activity> form, String url)
    {
        ((Button) ((android.view.ViewGroup) drawerList(activity, drawerId).getParent()).getChildAt(1)).performClick();
        // The add button is the second child of the list's parent. Clicking it only records the
        // started intent, which is checked for the expected form class before the form is built
        // from it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(form.getName(), intent.getComponent().getClassName());
        // setup() takes the form through create, start and resume, so its views exist before any
        // text is entered.
        Activity screen = Robolectric.buildActivity(form, intent).setup().get();
        ((EditText) screen.findViewById(R.id.edit_url)).setText(url);
        ((EditText) screen.findViewById(R.id.edit_name)).setText("Gamma");
        // Save is clicked once here. If the address is refused, the form stays open and the caller
        // retries on the returned screen.
        screen.findViewById(R.id.save).performClick();
        return screen;
    }

    @Test
    public void feedsDrawerListsAllStarredAndEachFeedWithUnreadAndSwitchesTheList()
    {
        // The fourth addItem argument is the read flag and the fifth the star, as the Starred
        // check below shows. Only Bridge is starred and all three items are unread, so Alpha
        // counts 2 and Beta counts 1.
        long alpha = addFeed("Alpha", "http://a");
        addItem(alpha, "Comet", "2026-12-05 10:00:00", 0, 0);
        addItem(alpha, "Bridge", "2026-12-04 10:00:00", 0, 1);
        long beta = addFeed("Beta", "http://b");
        addItem(beta, "Garden", "2026-12-03 10:00:00", 0, 0);
        MainActivity activity = startMain();
        ListView feeds = drawerList(activity, R.id.drawer_left_container);
        // The adapter fills asynchronously. Four rows are the two fixed entries plus one row per
        // feed.
        idleUntil(() -> feeds.getAdapter().getCount() == 4);
        assertEquals("[All articles null, Starred null, Alpha 2, Beta 1]", rows(feeds, "unread").toString());

        // Positions follow the row order, so 3 is Beta and 1 is Starred. Each click changes both
        // the title and the listed articles.
        shadowOf(feeds).performItemClick(3);
        assertEquals("Beta", activity.getTitle().toString());
        assertTitles(activity, "Garden");
        shadowOf(feeds).performItemClick(1);
        assertEquals("Starred", activity.getTitle().toString());
        assertTitles(activity, "Bridge");
    }

    @Test
    public void addFeedRefusesAnEmptyAddressAndShowsTheNewFeedInTheDrawer()
    {
        MainActivity activity = startMain();
        // An address of a single space is refused like an empty one: the toast appears and no feed
        // row is stored.
        Activity form = addFromDrawer(activity, R.id.drawer_left_container, SearchFeedsActivity.class, " ");
        assertEquals("Enter an address", ShadowToast.getTextOfLatestToast());
        assertTrue(column(MyContentProvider.CONTENT_URI_RSS_FEED, "url", null).isEmpty());

        ((EditText) form.findViewById(R.id.edit_url)).setText("http://127.0.0.1:8765/beta.xml");
        form.findViewById(R.id.save).performClick();
        assertTrue(form.isFinishing());
        ListView feeds = drawerList(activity, R.id.drawer_left_container);
        // Three rows are the two fixed entries plus Gamma, which as a new feed shows zero unread.
        idleUntil(() -> feeds.getAdapter().getCount() == 3);
        assertEquals("Gamma 0", rows(feeds, "unread").get(2));
    }

    @Test
    public void websitesDrawerAddsAndOpensAWebsite()
    {
        MainActivity activity = startMain();
        // The websites form refuses an empty address with the same toast as the feeds form.
        Activity form = addFromDrawer(activity, R.id.drawer_right_container, EditWebsiteActivity.class, "");
        assertEquals("Enter an address", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.edit_url)).setText("http://127.0.0.1:8765/");
        form.findViewById(R.id.save).performClick();
        ListView websites = drawerList(activity, R.id.drawer_right_container);
        idleUntil(() -> websites.getAdapter().getCount() == 1);
        assertEquals("[Gamma http://127.0.0.1:8765/]", rows(websites, "url").toString());

        // Clicking a website row starts an ACTION_VIEW intent for its stored address instead of an
        // in-app screen.
        shadowOf(websites).performItemClick(0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://127.0.0.1:8765/", open.getDataString());
    }
}
