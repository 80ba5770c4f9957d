/*
 * Tests the article list from end to end. The tests cover the feed and starred filters with the
 * show-read toggle and search, and row binding with an image from a stub server and banner rows.
 * They also cover the paid install without banners, marking all read from the footer sheet and
 * from the menu, the long-press sheet, swipe gestures, the scopes of updateFeedRead, and the
 * adapter's row layout. Most tests seed three articles through addArticles. They then check titles
 * in list order, newest first by pub_date, or compare item-table columns in _id order.
 */
package com.obvovia.rss.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.MatrixCursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.news.mma.R;
import com.obvovia.rss.reader.adapter.FeedCursorAdapter;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.db.RssItemDb;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stub.StubServer;

public class ArticleListTest extends AppTest
{
    /** What a paid install answers; only the tests can make it. */
    public static class PaidApplication extends RssReaderApplication
    {
        @Override
        public boolean isPaidVersion()
        {
            return true;
        }
    }

    /**
     * Feed ids kept from addArticles, used to select feeds and to check the start-with-feed
     * preference.
     */
    private long mAlpha;
    private long mBeta;

    /**
     * Comet is unread in Alpha and the newest. Bridge is read and starred in Alpha. Garden is
     * unread in Beta and the oldest. So both the read and starred columns start as "[0, 1, 0]".
     */
    private void addArticles()
    {
        mAlpha = addFeed("Alpha", "http://a");
        mBeta = addFeed("Beta", "http://b");
        addItem(mAlpha, "Comet", "2026-12-05 10:00:00", 0, 0);
        addItem(mAlpha, "Bridge", "2026-12-04 10:00:00", 1, 1);
        addItem(mBeta, "Garden", "2026-12-03 10:00:00", 0, 0);
    }

    private List<String> read()
    {
        // The read flags of Comet, Bridge and Garden, in that order.
        return column(MyContentProvider.CONTENT_URI_RSS_ITEM, "read", null);
    }

    @Test
    public void listShowsAllStarredOrOneFeedUnreadOnlyOrAllAndFilters()
    {
        addArticles();
        MainActivity activity = startMain();
        // The default view shows unread articles from every feed, so Bridge, which is read, is
        // absent.
        assertTitles(activity, "Comet", "Garden");

        // Id -1 selects the starred view, which shows Bridge even though it is read.
        activity.onFeedItemSelected(-1, true);
        assertEquals("Starred", activity.getTitle().toString());
        assertTitles(activity, "Bridge");

        // Selecting Alpha alone hides Bridge until show-read is toggled from the menu.
        activity.onFeedItemSelected(mAlpha, true);
        assertTitles(activity, "Comet");
        clickMenu(activity, R.id.menu_show_read);
        assertTitles(activity, "Comet", "Bridge");

        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // The lower-case query matches "Bridge", so the search ignores case here.
        search.setQuery("bri", false);
        assertTitles(activity, "Bridge");
    }

    @Test
    public void rowShowsTitleDescriptionFeedDateImageStarAndBannersAtTheirPositions() throws Exception
    {
        addArticles();
        // Serves the image URL set below on a local port, so the row's image view has something to
        // load.
        StubServer.start();
        ContentValues image = new ContentValues();
        image.put("image", "http://127.0.0.1:8765/comet.png");
        // Only Comet gets an image, which is why the second row's image view stays hidden.
        app.getContentResolver().update(MyContentProvider.CONTENT_URI_RSS_ITEM, image, "title = 'Comet'", null);
        MainActivity activity = startMain();
        assertTitles(activity, "Comet", "Garden");
        View row = row(activity, 0);
        // The title line joins the title and the description with " - ". The date shows as day,
        // short month and time, with no year.
        assertEquals("Comet - About Comet", ((TextView) row.findViewById(R.id.rss_item_title)).getText().toString());
        assertEquals("Alpha", ((TextView) row.findViewById(R.id.rss_item_feed)).getText().toString());
        assertEquals("05 Dec, 10:00", ((TextView) row.findViewById(R.id.rss_item_date)).getText().toString());
        // The image loads asynchronously, so the test waits for the view to become visible.
        idleUntil(() -> row.findViewById(R.id.rss_item_image).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.rss_item_image).getVisibility());
        // Two articles, fewer than the first banner position: a banner row, then the footer.
        ViewGroup banner = row(activity, 2).findViewById(R.id.ad_card_view);
        // An unpaid install fills the banner card with an AdView, whose inner text reads "Ad".
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals("Ad", ((TextView) ((ViewGroup) banner.getChildAt(0)).getChildAt(0)).getText().toString());

        // Each click on the star flips Comet's starred flag in the table, first to 1 and then back
        // to 0.
        row.findViewById(R.id.rss_item_starred).performClick();
        assertEquals("[1, 1, 0]", column(MyContentProvider.CONTENT_URI_RSS_ITEM, "starred", null).toString());
        row.findViewById(R.id.rss_item_starred).performClick();
        assertEquals("[0, 1, 0]", column(MyContentProvider.CONTENT_URI_RSS_ITEM, "starred", null).toString());

        // A row rebound to an article without a date shows no date.
        ContentValues undated = new ContentValues();
        undated.putNull("pub_date");
        app.getContentResolver().update(MyContentProvider.CONTENT_URI_RSS_ITEM, undated, "title = 'Garden'", null);
        // The update reaches the list through the loader, so the test waits until row 1's cursor
        // shows a null pub_date before checking the text.
        idleUntil(() -> listAdapter(activity).getItem(1).isNull(listAdapter(activity).getItem(1).getColumnIndexOrThrow("pub_date")));
        assertEquals("", ((TextView) row(activity, 1).findViewById(R.id.rss_item_date)).getText().toString());
    }

    @Test
    @Config(application = PaidApplication.class)
    public void paidInstallShowsNoBanner()
    {
        addArticles();
        MainActivity activity = startMain();
        assertTitles(activity, "Comet", "Garden");
        // An empty mBannerAds means no ad view was built. The banner row at position 2 still
        // exists, but its card is hidden.
        assertTrue(mainFragment(activity).mBannerAds.isEmpty());
        assertEquals(View.GONE, row(activity, 2).findViewById(R.id.ad_card_view).getVisibility());
    }

    @Test
    public void markAllReadFromTheFooterWithTheSheetMovesToTheNextFeedOrFromTheMenuStraightAway()
    {
        addArticles();
        // These two preferences make the app open on Alpha, where Comet is the only unread
        // article.
        prefs.edit().putString("default_feed", "2").putLong("start_with_feed", mAlpha).apply();
        MainActivity activity = startMain();
        assertTitles(activity, "Comet");

        // The last adapter row is the footer. Its sheet's all_articles action marks the feed read
        // and moves on to the next feed, Beta.
        row(activity, listAdapter(activity).getItemCount() - 1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.all_articles).performClick();
        idleUntil(() -> "Beta".equals(activity.getTitle().toString()));
        assertTitles(activity, "Garden");
        // Moving on also stores Beta as the feed to start with.
        assertEquals(mBeta, PreferenceHandler.getStartWithFeedFromPref(null, app));
        // Comet became read, Bridge already was, and Garden is still unread.
        assertEquals("[1, 1, 0]", read().toString());

        // With confirmation off, the menu action marks everything read at once, without a dialog.
        // The list empties and the title stays Beta.
        prefs.edit().putBoolean("mark_all_read_confirm", false).apply();
        clickMenu(activity, R.id.menu_mark_all_read);
        assertTitles(activity);
        assertEquals("[1, 1, 1]", read().toString());
        assertEquals("Beta", activity.getTitle().toString());
    }

    @Test
    public void longPressSheetTogglesReadMarksReadOrDeletesUntilHereDeletesOneOrAll()
    {
        long alpha = addFeed("Alpha", "http://a");
        // Days 4 down to 1 are inserted, so Day 4 has the lowest _id. day % 2 stars Day 3 and Day
        // 1.
        for (int day = 4; day >= 1; day--)
        {
            addItem(alpha, "Day " + day, "2026-12-0" + day + " 10:00:00", 0, day % 2);
        }
        // With show-read on, read rows stay in the list, so their toggling can be watched.
        prefs.edit().putBoolean("show_read", true).apply();
        MainActivity activity = startMain();
        assertTitles(activity, "Day 4", "Day 3", "Day 2", "Day 1");

        // The first toggle marks Day 4 read.
        longPress(activity, 0, R.id.mark_read);
        assertEquals("[1, 0, 0, 0]", read().toString());
        // The sheet toggles the read state that the list shows.
        idleUntil(() -> listAdapter(activity).getItem(0).getInt(listAdapter(activity).getItem(0).getColumnIndexOrThrow("read")) == 1);
        longPress(activity, 0, R.id.mark_read);
        assertEquals("[0, 0, 0, 0]", read().toString());
        // "Until here" from row 2 (Day 2) marks that row and the older Day 1 read, giving "[0, 0,
        // 1, 1]" in _id order. The result is polled rather than checked at once.
        longPress(activity, 2, R.id.mark_read_until_here);
        idleUntil(() -> read().toString().equals("[0, 0, 1, 1]"));
        // Deleting row 0 removes Day 4.
        longPress(activity, 0, R.id.delete);
        assertTitles(activity, "Day 3", "Day 2", "Day 1");
        // The starred view's sheet offers no "until here" actions.
        activity.onFeedItemSelected(-1, true);
        assertTitles(activity, "Day 3", "Day 1");
        // Opens the sheet for Day 1 in the starred view.
        row(activity, 1).performLongClick();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.delete_until_here).getVisibility());
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.mark_read_until_here).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        // Id 0 returns to all feeds.
        activity.onFeedItemSelected(0, true);
        assertTitles(activity, "Day 3", "Day 2", "Day 1");
        // "Delete until here" from Day 2 removes it and the older Day 1, and keeps the newer Day
        // 3.
        longPress(activity, 1, R.id.delete_until_here);
        assertTitles(activity, "Day 3");
        // From an article without a date, only the undated ones go.
        addItem(alpha, "Undated", null, 0, 0);
        // The undated article sorts after the dated ones.
        assertTitles(activity, "Day 3", "Undated");
        longPress(activity, 1, R.id.delete_until_here);
        assertTitles(activity, "Day 3");
        // Delete all asks for confirmation; clicking the positive button empties the list.
        longPress(activity, 0, R.id.delete_all_articles);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTitles(activity);
    }

    /**
     * Long-clicks the row to open its sheet, clicks the given action in the latest dialog, and
     * then drains the looper.
     */
    private static void longPress(MainActivity activity, int position, int action)
    {
        row(activity, position).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void swipeLeftMarksReadAndRightDeletesWhenTheSettingIsOn() throws Exception
    {
        addArticles();
        MainActivity activity = startMain();
        assertTitles(activity, "Comet", "Garden");
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // With swiping on, an ItemTouchHelper is attached, and it shows up as one item decoration.
        assertEquals(1, list.getItemDecorationCount());
        // Reflection reaches the helper's private callback, so onSwiped can be called without
        // simulating a drag.
        Field callbackField = ItemTouchHelper.class.getDeclaredField("mCallback");
        callbackField.setAccessible(true);
        ItemTouchHelper.Callback swipe = (ItemTouchHelper.Callback) callbackField.get(mainFragment(activity).mItemTouchHelper);

        // Waits until the holder at position 0 exists before it is swiped.
        row(activity, 0);
        // A left swipe marks Comet read. The final title check shows that Comet stays listed, so
        // position 1 is still Garden, which the right swipe deletes.
        swipe.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        assertEquals("[1, 1, 0]", read().toString());
        swipe.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.RIGHT);
        assertTitles(activity, "Comet");

        // With swipe_action off, a fresh activity attaches no helper and so has no decoration.
        prefs.edit().putBoolean("swipe_action", false).apply();
        RecyclerView unswipeable = startMain().findViewById(R.id.recyclerView);
        assertEquals(0, unswipeable.getItemDecorationCount());
    }

    @Test
    public void updateFeedReadKeepsToItsFeedStarredDateAndFilterScopes()
    {
        addArticles();
        // Feed Beta only: Garden becomes read.
        RssItemDb.updateFeedRead(app, true, mBeta, null, null);
        assertEquals("[0, 1, 1]", read().toString());
        // Feed 0 covers every feed, so all three become unread.
        RssItemDb.updateFeedRead(app, false, 0, null, null);
        assertEquals("[0, 0, 0]", read().toString());
        // Feed -1 is the starred scope, so only Bridge is marked.
        RssItemDb.updateFeedRead(app, true, -1, null, null);
        assertEquals("[0, 1, 0]", read().toString());
        // A date limits the update to articles at or before it. Garden, whose pub_date equals the
        // date, is marked, and the newer Comet is not.
        RssItemDb.updateFeedRead(app, true, 0, "2026-12-03 10:00:00", null);
        assertEquals("[0, 1, 1]", read().toString());
        // The filter "come" reaches only Comet.
        RssItemDb.updateFeedRead(app, true, 0, null, "come");
        assertEquals("[1, 1, 1]", read().toString());
    }

    @Test
    public void adapterPlacesBannerAndFooterRowsForShortAndLongLists()
    {
        // The adapter is built over an activity that has not been started, and with no cursor.
        // rowTypes swaps in cursors of bare _id rows.
        FeedCursorAdapter adapter = new FeedCursorAdapter(Robolectric.buildActivity(MainActivity.class).get(), null);
        // An empty list has no rows at all, not even a footer.
        assertEquals("[]", rowTypes(adapter, 0));
        // Type 1 is an article, 2 a banner and 3 the footer. With two articles, fewer than the
        // first banner position, the banner follows them at position 2, and then the footer.
        assertEquals("[1, 1, 2, 3]", rowTypes(adapter, 2));
        // With eleven articles, banners sit at adapter positions 4 and 11, which are the one-based
        // 5 and 12 of BANNER_AD_POSITIONS. The footer closes the list, and position 19 is never
        // reached.
        assertEquals("[1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 2, 1, 3]", rowTypes(adapter, 11));
        // Adapter position 12 comes after two banners, so it maps to cursor row 12 - 2 = 10.
        // Position 5 comes after one banner and maps to 4.
        assertEquals(10, adapter.getCursorPosition(12));
        assertEquals(4, adapter.getCursorPosition(5));
    }

    private static String rowTypes(FeedCursorAdapter adapter, int articles)
    {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
        for (int i = 0; i < articles; i++)
        {
            cursor.addRow(new Object[] {i});
        }
        adapter.swapCursor(cursor);
        List<Integer> types = new ArrayList<>();
        for (int position = 0; position < adapter.getItemCount(); position++)
        {
            types.add(adapter.getItemViewType(position));
        }
        return types.toString();
    }
}
