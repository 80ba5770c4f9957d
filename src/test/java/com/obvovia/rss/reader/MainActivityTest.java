/*
 * Drives MainActivity under Robolectric through which feed it opens first, opening an article in
 * DetailActivity, settings, theme switching, the feedback mail, the image cache, and back with
 * open drawers. Tests seed data and preferences before starting the activity, because start-up
 * choices are read when it is created. Later changes are shown through lifecycle steps on a kept
 * controller, or by building a new activity from the intent the old one started. Robolectric only
 * records started activities, so each test fetches the recorded intent and builds the next screen
 * from it.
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
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.Gravity;
import android.view.KeyEvent;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.news.mma.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvovia.rss.reader.theme.ThemeUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest
{
    @Test
    public void startsWithArticleListBothDrawersAndTheStartFeedsTitle()
    {
        long alpha = addFeed("Alpha", "http://127.0.0.1:8765/alpha.xml");
        addItem(alpha, "Comet", "2026-12-16 20:30:00", 0, 0);
        // default_feed "2" opens the feed stored in start_with_feed, here Alpha's id, and the
        // activity title becomes that feed's name.
        prefs.edit().putString("default_feed", "2").putLong("start_with_feed", alpha).apply();

        MainActivity activity = startMain();

        assertEquals("Alpha", activity.getTitle().toString());
        assertTitles(activity, "Comet");
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Both drawers are fragments that the activity places in their containers.
        assertTrue(fragments.findFragmentById(R.id.drawer_left_container) instanceof DrawerFeedsFragment);
        assertTrue(fragments.findFragmentById(R.id.drawer_right_container) instanceof DrawerWebsitesFragment);
    }

    /** The third branch, the last chosen feed, is the start test's. */
    @Test
    public void startFeedSettingNoneShowsAllAndFirstWithUnreadSkipsReadFeeds()
    {
        long alpha = addFeed("Alpha", "http://a");
        addItem(alpha, "Read", "2026-12-01 10:00:00", 1, 0);
        long beta = addFeed("Beta", "http://b");
        addItem(beta, "Unread", "2026-12-02 10:00:00", 0, 0);
        // show_read lets the read Alpha item appear under setting "0". start_with_feed is set so
        // that the "0" and "1" branches are shown to ignore it.
        prefs.edit().putBoolean("show_read", true)
                .putString("default_feed", "0").putLong("start_with_feed", alpha).apply();

        MainActivity none = startMain();
        // Setting "0" shows all articles under an empty title, newest first: Unread is dated after
        // Read.
        assertEquals("", none.getTitle().toString());
        assertTitles(none, "Unread", "Read");

        prefs.edit().putString("default_feed", "1").apply();
        // Setting "1" skips Alpha, whose only item is read, and opens Beta.
        MainActivity firstWithUnread = startMain();
        assertEquals("Beta", firstWithUnread.getTitle().toString());
        assertTitles(firstWithUnread, "Unread");
    }

    @Test
    public void openArticleShowsItReadsItAndPagesToItsNeighbours()
    {
        long alpha = addFeed("Alpha", "http://a");
        addItem(alpha, "First", "2026-12-03 10:00:00", 0, 0);
        addItem(alpha, "Second", "2026-12-02 10:00:00", 0, 0);
        MainActivity activity = startMain();
        assertTitles(activity, "First", "Second");

        // The article is opened for a result, so its intent is taken from the for-result queue
        // rather than the plain started queue.
        row(activity, 1).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
        DetailActivity screen = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();

        assertEquals("Second", text(screen, R.id.detail_title));
        assertEquals("Alpha", text(screen, R.id.detail_feed));
        assertEquals("About Second", text(screen, R.id.detail_body));
        // Opening marks only the shown article read, so only Second's value turns to 1.
        assertEquals("[0, 1]", column(com.obvovia.rss.reader.db.MyContentProvider.CONTENT_URI_RSS_ITEM, "read", null).toString());
        // previous moves to the newer neighbour, First, which tops the list. previous is then
        // disabled, and First is marked read too.
        screen.findViewById(R.id.previous).performClick();
        assertEquals("First", text(screen, R.id.detail_title));
        assertFalse(screen.findViewById(R.id.previous).isEnabled());
        assertEquals("[1, 1]", column(com.obvovia.rss.reader.db.MyContentProvider.CONTENT_URI_RSS_ITEM, "read", null).toString());
        // Read while this view is open, both stay listed.
        assertTitles(activity, "First", "Second");
    }

    @Test
    public void settingsScreenHoldsEachSettingAndChangesTakeEffect()
    {
        // The controller is kept so that the same activity can be paused and resumed after
        // preferences change.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        clickMenu(activity, R.id.menu_settings);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        // Every listed key must exist as a preference on the settings screen. A missing one fails
        // with its key as the message.
        for (String key : new String[] {"sync", "sync_frequency", "sync_at_start", "default_feed", "start_left_drawer_open",
                "show_images_in_list", "only_title", "theme", "clear_cache", "mark_all_read_confirm", "show_next_feed", "swipe_action"})
        {
            assertNotNull(key, screen.findPreference(key));
        }
        AlarmManager alarmManager = activity.getSystemService(AlarmManager.class);
        // The sync alarm is already scheduled after start, and unchecking sync cancels it at once
        // without leaving the settings screen.
        assertNotNull(shadowOf(alarmManager).peekNextScheduledAlarm());
        ((CheckBoxPreference) screen.findPreference("sync")).setChecked(false);
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());

        // The only_title and theme changes take effect on resume by replacing the main fragment,
        // which the test detects by identity.
        MainFragment before = mainFragment(activity);
        ((CheckBoxPreference) screen.findPreference("only_title")).setChecked(true);
        ((ListPreference) screen.findPreference("theme")).setValue("dark");
        controller.pause().resume();
        assertTrue(mainFragment(activity) != before);

        // A RESULT_OK from settings finishes the activity and starts it again with the changeTheme
        // extra set to true.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("changeTheme", false));
    }

    @Test
    public void switchThemeFromMenuRestartsInTheOtherThemeWithoutSync()
    {
        MainActivity activity = startMain();
        // Services started by the first launch are cleared, so the later null check sees only what
        // the theme restart starts.
        shadowOf(app).clearStartedServices();
        clickMenu(activity, R.id.menu_switch_theme);
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();

        // The restarted activity applies the dark theme globally, and its bold title colour
        // resolves to opaque white.
        MainActivity dark = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertTrue(ThemeUtils.isDarkTheme());
        assertEquals(0xFFFFFFFF, ThemeUtils.getThemeColor(dark, R.attr.textTitleColorBold));
        // A restart for the theme does not start any service, so no sync runs.
        assertNull(shadowOf(app).getNextStartedService());

        // A second switch returns to the default theme, so the menu item toggles between the two
        // themes.
        clickMenu(dark, R.id.menu_switch_theme);
        Robolectric.buildActivity(MainActivity.class, shadowOf(dark).getNextStartedActivity()).setup();
        assertTrue(ThemeUtils.isDefaultTheme());
    }

    @Test
    public void feedbackSendsAMail()
    {
        MainActivity activity = startMain();
        clickMenu(activity, R.id.menu_feedback);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The recipient is read as the scheme-specific part of the SENDTO data URI.
        assertEquals("feedback@example.com", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void imageCacheIsClearedFromTheMenuAndOnStopWhenSet()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A one-pixel bitmap is enough to see whether the memory cache keeps or drops the key.
        Bitmap image = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        ImageLoader.getInstance().getMemoryCache().put("image", image);
        clickMenu(controller.get(), R.id.menu_clear_cache);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The menu entry asks for confirmation first. After the positive button, the main looper
        // is drained so the clearing has run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ImageLoader.getInstance().getMemoryCache().get("image"));

        ImageLoader.getInstance().getMemoryCache().put("image", image);
        // With clear_cache off, stopping the activity leaves the cached image in place.
        controller.pause().stop();
        assertNotNull(ImageLoader.getInstance().getMemoryCache().get("image"));
        prefs.edit().putBoolean("clear_cache", true).apply();
        // With clear_cache on, a second pass through restart, resume and stop clears the cache on
        // stop.
        controller.restart().resume().pause().stop();
        assertNull(ImageLoader.getInstance().getMemoryCache().get("image"));
    }

    @Test
    public void backClosesAnOpenDrawerElseFinishes()
    {
        MainActivity activity = startMain();
        DrawerLayout drawers = activity.findViewById(R.id.drawer_layout);
        // Opening without animation makes the drawer count as open at once.
        drawers.openDrawer(Gravity.END, false);
        assertTrue(drawers.isDrawerOpen(Gravity.END));
        pressBack(activity);
        // Frames: each one moves the closing drawer on.
        idleUntil(() ->
        {
            drawers.computeScroll();
            return !drawers.isDrawerOpen(Gravity.END);
        });
        // The first back only closes the drawer. The second back, with no drawer open, finishes
        // the activity.
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    private static void pressBack(Activity activity)
    {
        // Back is sent as a full press, down then up, as on a device.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static String text(Activity activity, int viewId)
    {
        return ((android.widget.TextView) activity.findViewById(viewId)).getText().toString();
    }
}
