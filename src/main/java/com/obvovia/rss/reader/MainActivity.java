/*
 * Hosts the main screen: a toolbar, a central MainFragment showing one feed's articles, a left
 * drawer of feeds and a right drawer of websites. The selected feed id in mId drives both the
 * title lookup through the content provider and every MainFragment that is built. The left drawer
 * reports selections through onFeedItemSelected, which also stores the id as the start feed.
 * Preference changes are only recorded in flags while settings is open; onResume and
 * onActivityResult act on those flags later. Startup decides whether to start the sync service and
 * schedules the recurring alarm, and the menu offers settings, feedback, theme switching and OPML
 * export or import.
 */
package com.obvovia.rss.reader;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.snackbar.Snackbar;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.opml.handler.ExportDataHandler;
import com.obvovia.rss.reader.opml.handler.ImportDataHandler;
import com.obvovia.rss.reader.server.params.ServerParametersIntentService;
import com.obvovia.rss.reader.service.RssSyncService;
import com.obvovia.rss.reader.service.alarmmanager.AlarmManagerHelper;
import com.obvovia.rss.reader.theme.ThemeUtils;
import com.news.mma.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class MainActivity extends AppCompatActivity implements DrawerFeedsFragment.Callbacks, SharedPreferences.OnSharedPreferenceChangeListener
{

    /**
     * Kept as a one-element array because requestPermissions takes an array, and both request
     * paths share it so their results arrive under the same code.
     */
    private final static String[] PERMISSIONS_WRITE_EXTERNAL_STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    /**
     * onRequestPermissionsResult matches this code; any other request code is passed on to super.
     */
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE = 0;
    /**
     * Request code for SettingsActivity, distinct from the literal 1 used for the import picker,
     * so onActivityResult can tell the two results apart.
     */
    public final static int RESULT_SETTINGS_ACTIVITY = 2;

    /**
     * Written by the drawer toggle's state callback on every drawer state change.
     */
    private int mDrawerState;
    /**
     * Id of the feed shown in the main fragment; -1 selects the starred articles title, and 0
     * remains when no start feed was chosen.
     */
    private long mId;
    /**
     * Set when a list display preference changes and consumed once in onResume to rebuild the main
     * fragment.
     */
    private boolean mPrefChangedRestartFragment = false;
    /**
     * Set when the theme preference changes and consumed once in onActivityResult after returning
     * from settings.
     */
    private boolean mChangeTheme = false;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private AdView mAdView;
    private FrameLayout mAdContainerView;

    /**
     * Shows a two-item chooser, and the listener's index follows the items array order, so 0 is
     * export and 1 is import.
     */
    private void ExportImportFeedsDialog()
    {
        final String[] items = new String[] {getString(R.string.export_opml) , getString(R.string.import_opml)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.choose_export_import_opml));
        builder.setItems(items, (dialog, which) ->
        {
            if (which == 0)
            {
                // Without the grant it only asks for it; onRequestPermissionsResult just shows a
                // message, so the user has to pick export again afterwards.
                int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED)
                {
                    requestWriteExternalStoragePermissions();
                }
                else
                {
                    ExportDataHandler exportDataHandler = new ExportDataHandler(MainActivity.this);
                    exportDataHandler.exportData();
                }
            }
            else if (which == 1)
            {
                // Lets the user pick a file of any MIME type; the chosen URI comes back in
                // onActivityResult under request code 1.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                startActivityForResult(intent, 1);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void cancelNotification(int notificationId)
    {
        // getSystemService can return null, in which case nothing is cancelled.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
        {
            notificationManager.cancel(notificationId);
        }
    }

    // --------------------------------------------------------------------------------
    // Banner
    private void createAndLoadAdBanner()
    {
        // The view is created in code and added to the container before loading, because
        // loadBanner works on mAdView.
        mAdView = new AdView(this);
        mAdView.setAdUnitId(getString(R.string.admob_id));
        mAdContainerView.addView(mAdView);
        loadBanner();
    }

    private AdSize getAdSize()
    {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // Converts pixels to dp for the adaptive size, for example 1080 px at density 2.625 gives
        // 411 dp.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void initialSetup()
    {
        // On the first run this only clears the first-run flag. On later runs it returns early
        // once the stored version code equals 60; otherwise it may sync. Both paths that don't
        // return early reset the alarm and store 60.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // First time using app
        if (PreferenceHandler.isFirstTimeUsingAppSet(prefs, this))
        {
            PreferenceHandler.setFirstTimeUsingAppInPref(prefs, this, false);
        }
        else
        {
            // If current versionCode not equal stored versionCode in shared preferences do
            final int versionCode = PreferenceHandler.getVersionCode(prefs, this);
            // Worked case: a stored 60 returns here, so neither the alarm nor the stored code is
            // touched; any other value falls through and the last line stores 60.
            if (versionCode == 60)
            {
                return;
            }
            // Sync rss now, unless it is already synced at start
            if (PreferenceHandler.getSyncAtStartFromPref(null, this) != 1)
            {
                syncRss();
            }
        }
        // Set recurring alarm
        AlarmManagerHelper.setRecurringAlarm(this);
        PreferenceHandler.setVersionCode(prefs, MainActivity.this, 60);
    }

    // --------------------------------------------------------------------------------

    private boolean isAppInForeground()
    {
        // getMyMemoryState fills the passed object for this process, and only the foreground
        // importance counts as true.
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    private boolean isWifiConnected()
    {
        // Stays false unless an active network exists, is of Wi-Fi type and is connected; a null
        // manager or a null network gives false.
        boolean connected = false;
        boolean isWifi = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (cm != null)
        {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        if (activeNetwork != null)
        {
            isWifi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        }
        if (isWifi && activeNetwork != null)
        {
            connected = activeNetwork.isConnected();
        }
        return connected;
    }

    private void loadBanner()
    {
        // The size is set on the view before loadAd is called with a fresh request.
        AdSize adSize = getAdSize();
        mAdView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    private void requestWriteExternalStoragePermissions()
    {
        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            // LENGTH_INDEFINITE keeps the rationale showing until the user acts on it.
            Snackbar.make(mDrawerLayout, R.string.permission_write_external_storage_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, view -> ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS_WRITE_EXTERNAL_STORAGE, REQUEST_WRITE_EXTERNAL_STORAGE))
                    .show();
        }
        else
        {
            ActivityCompat.requestPermissions(this, PERMISSIONS_WRITE_EXTERNAL_STORAGE, REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    private void setFeedTitle()
    {
        // Stays empty when the cursor is null, has no row, or lacks a name column.
        String title = "";

        // Starred
        if (mId == -1)
        {
            title = getString(R.string.starred_title);
        }
        else
        {
            // Builds the single-feed URI by appending the id to the feed content URI.
            Uri uri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_FEED, String.valueOf(mId));
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    int columnIndex = cursor.getColumnIndex("name");
                    if (columnIndex >= 0)
                    {
                        title = cursor.getString(columnIndex);
                    }
                }
                cursor.close();
            }
        }
        setTitle(title);
    }

    private void syncAtStart()
    {
        // Synchronize rss items in extra thread only if necessary
        int syncAtStart = PreferenceHandler.getSyncAtStartFromPref(null, this);
        // Value 1 syncs on every start and 2 only on Wi-Fi, for example 2 on mobile data skips the
        // sync; any other value never syncs here.
        if ((syncAtStart == 1) || ((syncAtStart == 2) && isWifiConnected()))
        {
            syncRss();
        }
    }

    private void syncRss()
    {
        // Does nothing when the process is not in the foreground; the refresh flag is set before
        // the service starts.
        if (isAppInForeground())
        {
            PreferenceHandler.setRefreshInPref(null, MainActivity.this, true);
            // Start service synchronize rss items
            Intent intent = new Intent(this, RssSyncService.class);
            startService(intent);
        }
    }


    public void goAddFeed(View view)
    {
        Intent intent = new Intent(this, SearchFeedsActivity.class);
        startActivity(intent);
    }

    public void goAddWebsite(View view)
    {
        Intent intent = new Intent(this, EditWebsiteActivity.class);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Code 1 comes from the import picker, and the intent is read only on RESULT_OK.
        if (requestCode == 1)
        {
            if (resultCode == RESULT_OK)
            {
                Uri uri = intent.getData();
                ImportDataHandler importDataHandler = new ImportDataHandler(this, uri);
                importDataHandler.importData();
            }
        }
        else if (requestCode == MainActivity.RESULT_SETTINGS_ACTIVITY)
        {
            // The flag is cleared before applying, so a theme change recorded while settings was
            // open is applied once.
            if (mChangeTheme)
            {
                mChangeTheme = false;
                ThemeUtils.changeToTheme(this);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        // Close the activity instead of going back
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Applied before setContentView so the inflated layout uses the chosen theme.
        ThemeUtils.onActivityCreateSetTheme(this, false);
        setContentView(R.layout.main_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }

        // Cancel the notification, now the user visits the app
        cancelNotification(1);

        // Get the default start feed from preferences
        // 0 none
        // 1 first feed with unread
        // otherwise start with id feed from preferences
        int defaultFeed = PreferenceHandler.getDefaultFeedFromPref(null, this);
        // Remains 0 when the default is none or no feed with unread items exists.
        mId = 0L;
        if (defaultFeed == 1)
        {
            // The subquery counts unread items per feed, exposing them as the alias that the
            // selection filters on.
            String[] projection = new String[] {
                    "_id",
                    "(select count(*) from rssitem i where i.feed_id = rssfeed._id and i.read = 0) as unread"
            };
            String selection = "_id > 0 AND unread > 0";
            // LIMIT rides on the sort clause because the query call has no limit parameter; this
            // yields the first feed by name, ties broken by id, with unread items.
            String orderBy = "name, _id LIMIT 1";
            Cursor cursor = getContentResolver().query(
                    MyContentProvider.CONTENT_URI_RSS_FEED,
                    projection,
                    selection,
                    null,
                    orderBy);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    // Positive ids only, per the selection, so this never selects the starred id
                    // -1.
                    mId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                }
                cursor.close();
            }
        }
        else if (defaultFeed != 0)
        {
            mId = PreferenceHandler.getStartWithFeedFromPref(null, this);
        }
        setFeedTitle();

        MainFragment mainFragment = MainFragment.newInstance(mId);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, mainFragment).commit();

        mDrawerLayout = findViewById(R.id.drawer_layout);
        // The subclass records each new drawer state and rebuilds the options menu on every
        // change.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                toolbar,
                R.string.drawer_open,
                R.string.drawer_close)
        {
            @Override
            public void onDrawerStateChanged(int newState)
            {
                super.onDrawerStateChanged(newState);
                mDrawerState = newState;
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        DrawerFeedsFragment drawerFeedsFragment = DrawerFeedsFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.drawer_left_container, drawerFeedsFragment).commit();

        DrawerWebsitesFragment drawerWebsitesFragment = DrawerWebsitesFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.drawer_right_container, drawerWebsitesFragment).commit();

        // Only on a fresh start, not on recreation with saved state; an intent carrying
        // changeTheme true also skips the start sync and the server parameter fetch.
        if (savedInstanceState == null)
        {
            PreferenceHandler.setRefreshInPref(null, this, false);
            if (!getIntent().getBooleanExtra("changeTheme", false))
            {
                syncAtStart();
                ServerParametersIntentService.getParametersFromServer(this);
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and unregistered in onDestroy, so the flags are updated for the
        // activity's whole lifetime.
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Runs after syncAtStart, which its own check of the sync-at-start value depends on to
        // avoid a duplicate sync.
        initialSetup();
        // Opening the drawer here happens after its fragments were committed.
        if (PreferenceHandler.isStartWithLeftDrawerOpenSet(prefs,this))
        {
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mainmenu, menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        if (mAdView != null)
        {
            mAdView.destroy();
        }
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onFeedItemSelected(long id, boolean closeLeftDrawer)
    {
        // Load content into main fragment
        mId = id;
        setFeedTitle();
        if (closeLeftDrawer)
        {
            mDrawerLayout.closeDrawers();
        }
        // Store the id of the selected feed preference
        PreferenceHandler.setStartWithFeedPref(null, this, mId);
        MainFragment mainFragment = MainFragment.newInstance(mId);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, mainFragment).commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        try
        {
            // Back first closes whichever drawer is open and consumes the key; any exception falls
            // through to default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK && (mDrawerLayout.isDrawerOpen(Gravity.START) || mDrawerLayout.isDrawerOpen(Gravity.END)))
            {
                mDrawerLayout.closeDrawers();
                return true;
            }
        }
        catch (Exception ignored)
        {
            // Don't handle this case
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_settings)
        {
            Intent intent = new Intent(this, SettingsActivity.class);
            // Started for a result so onActivityResult can apply a pending theme change on return.
            startActivityForResult(intent, RESULT_SETTINGS_ACTIVITY);
        }
        else if (item.getItemId() == R.id.menu_feedback)
        {
            // Opens a mail composer through a mailto URI, with address and subject taken from
            // resources.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getApplicationContext().getString(R.string.feedback_mail_address), null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getApplicationContext().getString(R.string.feedback_subject));
            startActivity(emailIntent);
        }
        else if (item.getItemId() == R.id.menu_export_import_feeds)
        {
            ExportImportFeedsDialog();
        }
        else if (item.getItemId() == R.id.menu_switch_theme)
        {
            boolean isDefaultTheme = ThemeUtils.isDefaultTheme();
            // Flips between the dark and default theme values, stores the choice, and applies it
            // at once; returning true marks the item handled.
            String newTheme = isDefaultTheme ? getResources().getString(R.string.theme_dark_value) :
                    getResources().getString(R.string.theme_default_value);
            PreferenceHandler.setTheme(null, this, newTheme);
            ThemeUtils.changeToTheme(this, true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        if (mAdView != null)
        {
            mAdView.pause();
        }

        // The visibility flag is written false here and true in onResume, bracketing the time the
        // activity is in the foreground.
        PreferenceHandler.setAppVisibleInPref(null, this, false);
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu is prepared, including after invalidateOptionsMenu, so icon and
        // title follow the current show-read setting.
        if (!PreferenceHandler.isShowReadSet(null, this))
        {
            menu.findItem(R.id.menu_show_read).setIcon(R.drawable.ic_radio_button_off_white_24dp);
            menu.findItem(R.id.menu_show_read).setTitle(R.string.unread_articles_only);
        }
        else
        {
            menu.findItem(R.id.menu_show_read).setIcon(R.drawable.ic_radio_button_on_white_24dp);
            menu.findItem(R.id.menu_show_read).setTitle(R.string.show_all_articles);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE)
        {
            // Counts as granted only when exactly one result is granted; an empty result array, as
            // on a cancelled request, counts as denied.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Snackbar.make(mDrawerLayout, R.string.permission_available_write_external_storage, Snackbar.LENGTH_SHORT)
                        .show();
            }
            else
            {
                Snackbar.make(mDrawerLayout, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT)
                        .show();
            }
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (mAdView != null)
        {
            mAdView.resume();
        }
        PreferenceHandler.setAppVisibleInPref(null, this, true);
        // Rebuilds the fragment once with the current mId so display preference changes take
        // effect.
        if (mPrefChangedRestartFragment)
        {
            mPrefChangedRestartFragment = false;
            MainFragment mainFragment = MainFragment.newInstance(mId);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, mainFragment).commit();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Check in onResume if necessary add content to fragment
        if (key.equals("sync") || key.equals("sync_frequency"))
        {
            // Sync settings changes reschedule the alarm immediately instead of waiting for a
            // resume.
            AlarmManagerHelper.setRecurringAlarm(this);
        }
        else if (key.equals("show_images_in_list") || key.equals(getString(R.string.preference_key_only_title)))
        {
            // Only flags the change; the fragment is rebuilt in onResume.
            mPrefChangedRestartFragment = true;
        }
        // A separate check rather than else-if, so the theme key is tested whatever branch ran
        // above.
        if (key.equals(getString(R.string.preference_key_theme)))
        {
            mChangeTheme = true;
        }
    }

    @Override
    protected void onStop()
    {
        // When enabled, image memory and disk caches are cleared each time the activity stops; any
        // failure is ignored.
        if (PreferenceHandler.isClearCacheEnabled(null, this))
        {
            try
            {
                ImageLoader.getInstance().clearMemoryCache();
                ImageLoader.getInstance().clearDiskCache();
            }
            catch (Exception ignored)
            {
                // Don't handle this case
            }
        }
        super.onStop();
    }
}
