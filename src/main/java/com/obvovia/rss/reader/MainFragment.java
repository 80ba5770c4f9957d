/*
 * Shows a searchable, scrollable list of RSS articles for one feed, for starred articles, or for
 * all feeds, and offers actions to mark or delete them. The list comes from a CursorLoader on the
 * article content URI. onCreateLoader rebuilds the query from the current feed id, the show-read
 * preference, the read cutoff time and the search text, then saves the selection so article clicks
 * can pass it to DetailActivity. Bulk updates and deletes run in AsyncTasks, and their results
 * come back to the list through loader restarts or content notifications. A broadcast receiver
 * registered in onResume and unregistered in onPause drives the pull-to-refresh spinner while
 * RssSyncService syncs. Banner ads are loaded one after another, and their pause, resume and
 * destroy calls follow the fragment lifecycle.
 */
package com.obvovia.rss.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obvovia.rss.reader.adapter.FeedCursorAdapter;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.db.RssFeedDb;
import com.obvovia.rss.reader.db.RssItemDb;
import com.obvovia.rss.reader.rss.domain.RssFeed;
import com.obvovia.rss.reader.service.RssSync;
import com.obvovia.rss.reader.service.RssSyncService;
import com.obvovia.rss.reader.theme.ThemeUtils;
import com.obvovia.rss.reader.util.GlobalConstants;
import com.news.mma.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class MainFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener,
        SearchView.OnQueryTextListener, FeedCursorAdapter.ItemClickListener {

    /**
     * The single loader id, used by every initLoader and restartLoader call in this class.
     */
    private static final int URL_LOADER = 0;

    private RecyclerView mRecyclerView;
    private CustomSwipeToRefresh mSwipeLayout;
    private TextView mEmptyListView;
    private SearchView mSearchView;
    private String mCursorFilter;
    private FeedCursorAdapter mFeedAdapter;
    private String mSelection;
    private String[] mSelectionArgs;
    /**
     * Sorts newest first and breaks ties by ascending id. The LIMIT is placed inside the sort
     * string, so the provider returns at most 500 rows. The same string is sent to DetailActivity
     * so it can use the same ordering.
     */
    private String mSort = "pub_date DESC, _id ASC LIMIT 500";
    /**
     * Chooses which articles are shown: 0 means all feeds, -1 means starred articles, and any
     * positive value is a feed id. It comes from the "_id" argument and changes when the next-feed
     * jump succeeds.
     */
    private long mFeedId;
    /**
     * A cutoff time. In unread-only mode, articles read after this moment still match the query,
     * so they do not vanish as soon as they are read. It is reset after each bulk read update.
     */
    private Date mReadDate;
    /**
     * Built in setupSwipeAction and attached or detached in onResume. It must exist before the
     * first onResume.
     */
    ItemTouchHelper mItemTouchHelper;
    /**
     * Formats the cutoff timestamps that the mark-all-read sheet passes to the bulk read update.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    /**
     * Holds the banner ads that loaded, in load order. They are handed to the adapter and paused,
     * resumed and destroyed with the fragment.
     */
    public List<AdView> mBannerAds = new ArrayList<>();

    /**
     * Listens for sync broadcasts. RESULT_OK ends the refresh spinner and may show a toast about
     * new articles. Result code 11 turns the spinner on. Any other code, or a missing extras
     * bundle, changes nothing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                int result = bundle.getInt("result");
                if (result == Activity.RESULT_OK) {
                    boolean articles = bundle.getBoolean("new_articles");

                    if (articles)
                        Toast.makeText(mActivity, getString(R.string.new_articles_added), Toast.LENGTH_SHORT).show();

                    // This guard covers a broadcast that arrives when no view has been created
                    // yet.
                    if (mSwipeLayout == null) return;
                    mSwipeLayout.setRefreshing(false);

                } else if (result == 11) {

                    if(mSwipeLayout == null) return;
                    mSwipeLayout.setRefreshing(true);
                }
            }
        }
    };

    /**
     * Asks for confirmation, then clears both the memory cache and the disk cache of the shared
     * ImageLoader. Choosing no does nothing.
     */
    private void clearCacheDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setMessage(getString(R.string.clear_cache) + "?");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), (dialog, which) -> {
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().clearDiskCache();
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), (dialog, which) -> {
        });

        alertDialog.show();
    }

    /**
     * After confirmation, deletes articles in the background. The feed id picks the scope: every
     * article, only starred articles, or the articles of one feed.
     */
    private void deleteDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setMessage(getString(R.string.delete_all_articles) + "?");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), (dialog, which) -> {

            // A null selection with null arguments asks the provider to delete without a filter.
            if (mFeedId == 0L) {
                Object[] input = new Object[] {
                        MyContentProvider.CONTENT_URI_RSS_ITEM,
                        null,
                        null
                };
                DbDeleteTask task = new DbDeleteTask();
                task.execute(input);
            } else if (mFeedId == -1L) {
                Object[] input = new Object[] {
                        MyContentProvider.CONTENT_URI_RSS_ITEM,
                        "starred = ?",
                        new String[] { String.valueOf(1) }
                };
                DbDeleteTask task = new DbDeleteTask();
                task.execute(input);
            } else {
                Object[] input = new Object[] {
                        MyContentProvider.CONTENT_URI_RSS_ITEM,
                        "feed_id = ?",
                        new String[] { String.valueOf(mFeedId) }
                };
                DbDeleteTask task = new DbDeleteTask();
                task.execute(input);
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), (dialog, which) -> {
        });

        alertDialog.show();
    }

    /**
     * Creates the adapter with no cursor, so the list stays empty until the loader delivers data.
     * Swipe handling is built here because onResume attaches it. Ads load only when the
     * application does not report the paid version.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mFeedAdapter = new FeedCursorAdapter(mActivity, null);
        mRecyclerView.setAdapter(mFeedAdapter);

        setupSwipeAction();

        mFeedAdapter.setClickListener(this);

        // The first load may run before the ads finish. loadBannerAd restarts this loader after
        // the last ad attempt so the adapter can place the ads.
        getLoaderManager().initLoader(URL_LOADER, null, this);

        // Load ads when the non Pro version is installed.
        if (!((RssReaderApplication) mActivity.getApplication()).isPaidVersion())
            loadBannerAds();
    }

    protected void loadBannerAds() {
        loadBannerAd(1);
    }

    /**
     * Loads ads one at a time, with index counting from 1. Each load, whether it succeeds or
     * fails, starts the next index. Once index passes the number of ad positions, the list of
     * loaded ads goes to the adapter and the loader restarts. With 3 positions, indexes 1, 2 and 3
     * make requests, and index 4 finishes the chain.
     */
    private void loadBannerAd(final int index) {
        if (index > GlobalConstants.BANNER_AD_POSITIONS.length) {
            mFeedAdapter.setBannerAds(mBannerAds);
            getLoaderManager().restartLoader(URL_LOADER, null, MainFragment.this);
            return;
        }

        AdView adView = new AdView(mActivity);
        adView.setAdUnitId(getString(R.string.admob_id_banner_list));
        adView.setAdSize(AdSize.BANNER);
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Only ads that loaded are kept, so the list can hold fewer ads than there are
                // positions.
                mBannerAds.add(adView);
                loadBannerAd(index + 1);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.e("MainActivity", "The previous banner ad failed to load with error: "
                        + String.format(Locale.ENGLISH, "domain: %s, code: %d, message: %s",
                        adError.getDomain(), adError.getCode(), adError.getMessage())
                        + ". Attempting to"
                        + " load the next banner ad in the items list.");
                loadBannerAd(index + 1);
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Request code 1 matches the detail activity started in onClick. Notifying both URIs makes the
     * observing loaders re-query, which picks up read-state changes made there.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // Refresh the article and feed lists after returning from the detail view.
            mActivity.getContentResolver().notifyChange(MyContentProvider.CONTENT_URI_RSS_ITEM, null);
            mActivity.getContentResolver().notifyChange(MyContentProvider.CONTENT_URI_RSS_FEED_WITH_UNREAD, null);
        }
    }

    /**
     * Opens the tapped article in DetailActivity and passes the current query so the detail view
     * can page through the same result set.
     */
    @SuppressLint("Range") @Override public void onClick(View v, int position) {

        // The adapter's last position is handled as the mark-all-read row, not as an article.
        if (position == mFeedAdapter.getItemCount() - 1) {
            markAllRead();
        } else {
            try {
                Cursor cursor = mFeedAdapter.getItem(position);
                long id = cursor.getLong(cursor.getColumnIndex("_id"));

                Intent intent = new Intent(mActivity, DetailActivity.class);
                intent.putExtra("_id", id);
                intent.putExtra("selection", mSelection);
                intent.putExtra("selectionArgs", mSelectionArgs);
                intent.putExtra("sort", mSort);
                // This sends the cursor position the adapter maps to, not the adapter position,
                // because the two can differ.
                intent.putExtra("position", mFeedAdapter.getCursorPosition(position));
                startActivityForResult(intent, 1);

            } catch (CursorIndexOutOfBoundsException e) {
                // Position is outside the cursor; ignore the click.
            }
        }
    }

    /**
     * Reads the feed id saved by newInstance. Without that argument mFeedId stays 0, which means
     * all feeds.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("_id"))
            mFeedId = getArguments().getLong("_id");

        setHasOptionsMenu(true);

        // Articles read after this moment stay visible in unread-only mode until the next bulk
        // read update resets the time.
        mReadDate = new Date();

    }

    /**
     * Builds the WHERE clause step by step and collects its arguments in order. Example: feed 5,
     * unread only, search "x" gives "feed_id = ? and (read = 0 or (read = 1 and read_updated_date
     * > ?)) AND (description like ? OR title like ?)" with args ["5", cutoff, "%x%", "%x%"]. Any
     * id other than URL_LOADER returns null.
     */
    @Override public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        if (id == URL_LOADER) {
            boolean articlesAll = PreferenceHandler.isShowReadSet(null, mActivity);
            mSelection = null;
            mSelectionArgs = null;
            List<String> args = new ArrayList<>();

            if (mFeedId == -1L) {
                mSelection = "starred = ?";
                args.add(String.valueOf(1));
            } else if (mFeedId == 0L) {
                mSelection = "1 = 1";
            } else {
                mSelection = "feed_id = ?";
                args.add(String.valueOf(mFeedId));
            }

            // The starred view always shows read and unread articles, whatever the preference
            // says.
            if (!articlesAll && mFeedId != -1L) {
                mSelection = (mSelection != null ? mSelection + " and " : "");
                // Load unread and articles that were read after entering this view.
                mSelection += "(read = 0";
                mSelection += " or (read = 1";
                mSelection += " and read_updated_date > ?))";
                args.add(RssItemDb.sdf.format(mReadDate));
            }

            // Both LIKE patterns use the same substring, so a match in the title or in the
            // description is enough.
            if (mCursorFilter != null && mCursorFilter.length() > 0) {
                mSelection += " AND (description like ? OR title like ?)";
                args.add("%" + mCursorFilter + "%");
                args.add("%" + mCursorFilter + "%");
            }

            // This case is reached only for all feeds with show-read on and no search. The "1 = 1"
            // placeholder is then dropped and the query runs unfiltered.
            if (args.size() > 0)
                mSelectionArgs = args.toArray(new String[args.size()]);
            else {
                mSelection = null;
                mSelectionArgs = null;
            }

            return new CursorLoader(mActivity, MyContentProvider.CONTENT_URI_RSS_ITEM, null,
                    mSelection, mSelectionArgs, mSort);
        }
        return null;
    }

    /**
     * Sets up the search action view to send every text change to this fragment. The code expects
     * the menu to already contain the search, show-read and mark-all-read items.
     */
    @Override public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        if (!isAdded()) return;

        MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchItem.getActionView();
        mSearchView.setQueryHint(getResources().getString(R.string.search));
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setMaxWidth(Integer.MAX_VALUE);

        // Hide the other actions while the search field is expanded.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override public boolean onMenuItemActionCollapse(MenuItem item) {
                menu.findItem(R.id.menu_show_read).setVisible(true);
                menu.findItem(R.id.menu_mark_all_read).setVisible(true);
                return true;
            }

            @Override public boolean onMenuItemActionExpand(MenuItem item) {
                menu.findItem(R.id.menu_show_read).setVisible(false);
                menu.findItem(R.id.menu_mark_all_read).setVisible(false);
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the layout and wires the list, the empty-state text and the refresh layout. The
     * adapter is attached later, in onActivityCreated.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.main_fragment, container, false);

        mEmptyListView = rootView.findViewById(R.id.empty_list);

        mRecyclerView = rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        mSwipeLayout = rootView.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.primaryColor);
        // Converts 24dp to pixels for the spinner's end offset. The spinner starts at 0.
        mSwipeLayout.setProgressViewOffset(false, 0, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));

        return rootView;
    }

    /**
     * Releases every ad view that loaded before the fragment is destroyed.
     */
    @Override public void onDestroy() {
        for (AdView adView : mBannerAds) {
            adView.destroy();
        }

        super.onDestroy();
    }

    /**
     * Handles refresh, the show-read toggle, mark-all-read and cache clearing. Other ids only
     * reach the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.actionbar_refresh) {
            syncRss();
        } else if (item.getItemId() == R.id.menu_show_read) {
            boolean showRead = PreferenceHandler.isShowReadSet(null, mActivity);
            showRead = !showRead;
            PreferenceHandler.setShowReadInPref(null, mActivity, showRead);

            int title;
            if (showRead) {
                item.setIcon(R.drawable.ic_radio_button_on_white_24dp);
                title = R.string.show_all_articles;
            } else {
                item.setIcon(R.drawable.ic_radio_button_off_white_24dp);
                title = R.string.unread_articles_only;
            }

            item.setTitle(title);
            Toast.makeText(mActivity, title, Toast.LENGTH_SHORT).show();

            // Restarting makes onCreateLoader read the preference just flipped and rebuild the
            // read filter.
            getLoaderManager().restartLoader(URL_LOADER, null, this);
        } else if (item.getItemId() == R.id.menu_mark_all_read) {
            markAllRead();
        } else if (item.getItemId() == R.id.menu_clear_cache) {
            clearCacheDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Pairs with registration in onResume, so the receiver is registered only while the fragment
     * is resumed.
     */
    @Override public void onPause() {
        super.onPause();

        mActivity.unregisterReceiver(receiver);

        for (AdView adView : mBannerAds) {
            adView.pause();
        }
    }

    /**
     * Restores the spinner from the saved refresh flag, so a sync started before a pause still
     * shows as running.
     */
    @Override public void onResume() {
        super.onResume();

        for (AdView adView : mBannerAds) {
            adView.resume();
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        IntentFilter intentFilter = new IntentFilter(RssSync.NOTIFICATION);
        mActivity.registerReceiver(receiver, intentFilter);

        if (mSwipeLayout != null) {
            if (PreferenceHandler.isRefreshSet(sharedPref, mActivity)) {
                if (!mSwipeLayout.isRefreshing()) mSwipeLayout.setRefreshing(true);
            } else {
                if (mSwipeLayout.isRefreshing()) mSwipeLayout.setRefreshing(false);
            }
        }

        // Passing null detaches the helper, which turns swipe actions off when the preference is
        // disabled.
        mItemTouchHelper.attachToRecyclerView(
                PreferenceHandler.isSwipeActionFromPrefActivated(sharedPref, mActivity) ?
                        mRecyclerView : null);
    }

    /**
     * The empty text is based on the adapter's item count, not the raw cursor row count.
     */
    @Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mFeedAdapter.swapCursor(data);

        mEmptyListView.setVisibility(mFeedAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears the adapter's cursor when the loader resets.
     */
    @Override public void onLoaderReset(Loader<Cursor> loader) {
        mFeedAdapter.swapCursor(null);
    }

    /**
     * Opens a bottom sheet of actions for one article, using the read flag, pub_date and id read
     * from its cursor row. The read flag sets the toggle label.
     */
    @SuppressLint("Range") @Override public void onLongClick(View v, int position) {
        Cursor c = mFeedAdapter.getItem(position);
        final int read = c.getInt(c.getColumnIndex("read"));
        final String pubDate = c.getString(c.getColumnIndex("pub_date"));

        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_article_longclick, null);
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(mActivity);
        bottomSheetDialog.setContentView(sheetView);

        TextView text_mark_read = sheetView.findViewById(R.id.mark_read);
        TextView text_mark_read_until_here = sheetView.findViewById(R.id.mark_read_until_here);
        TextView text_delete = sheetView.findViewById(R.id.delete);
        TextView text_delete_until_here = sheetView.findViewById(R.id.delete_until_here);
        TextView text_delete_all_articles = sheetView.findViewById(R.id.delete_all_articles);

        if (ThemeUtils.isDarkTheme()) {
            text_mark_read.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_check_dark_mode, 0, 0, 0);
            text_mark_read_until_here.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_arrow_down_dark_mode, 0, 0, 0);
            text_delete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_delete_dark_mode, 0, 0, 0);
            text_delete_until_here.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_delete_until_here_dark_mode, 0, 0, 0);
            text_delete_all_articles.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_delete_all_dark_mode, 0, 0, 0);
        }

        if (read == 1) text_mark_read.setText(getString(R.string.mark_unread));

        // In the starred view the two "until here" actions are hidden, so their handlers never run
        // with feed id -1.
        if (mFeedId == -1L) {
            // Only show relevant delete methods.
            text_mark_read_until_here.setVisibility(View.GONE);
            text_delete_until_here.setVisibility(View.GONE);
        }

        // The handlers below capture this id to act on one article through an id-appended URI.
        final long id = c.getInt(c.getColumnIndex("_id"));

        // Toggle the read state of the article.
        text_mark_read.setOnClickListener(view -> {
            RssItemDb.updateRead(mActivity, id, read != 1);
            bottomSheetDialog.dismiss();
        });

        // Marks as read everything up to this article's pub_date and sets the next-feed flag to
        // "false", so the current feed stays open.
        text_mark_read_until_here.setOnClickListener(view -> {
            DbUpdateFeedReadTask task = new DbUpdateFeedReadTask();
            task.execute(new String[]{"true", pubDate, "false"});
            bottomSheetDialog.dismiss();
        });

        // Deletes only this article, on the UI thread. The list refreshes when the provider
        // notifies its observers.
        text_delete.setOnClickListener(view -> {
            Uri uri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_ITEM, String.valueOf(id));
            mActivity.getContentResolver().delete(uri, null, null);
            bottomSheetDialog.dismiss();
        });

        // Deletes articles in the current feed, or in all feeds when mFeedId is 0, whose pub_date
        // is at or before this article's, or that have no pub_date when this article has none.
        text_delete_until_here.setOnClickListener(view -> {
            // Example: feed 5 with pubDate P builds "feed_id = ? and pub_date <= ?" with args
            // ["5", P]. All feeds with no pubDate builds "pub_date is null" with an empty args
            // array.
            List<String> args = new ArrayList<>();

            String selection;
            if (mFeedId == 0L) {
                selection = "";
            } else {
                selection = "feed_id = ? and ";
                args.add(String.valueOf(mFeedId));
            }

            if (pubDate != null) {
                selection += "pub_date <= ?";
                args.add(pubDate);
            } else {
                selection += "pub_date is null";
            }

            String[] input = args.toArray(new String[args.size()]);
            Object[] inputObj = new Object[] {
                    MyContentProvider.CONTENT_URI_RSS_ITEM,
                    selection,
                    input
            };
            DbDeleteTask task = new DbDeleteTask();
            task.execute(inputObj);
            bottomSheetDialog.dismiss();
        });

        // Goes through the confirmation dialog, which deletes using the current feed scope.
        text_delete_all_articles.setOnClickListener(view -> {
            deleteDialog();
            bottomSheetDialog.dismiss();
        });

        bottomSheetDialog.show();
    }

    /**
     * An empty query clears the filter. Each keystroke restarts the loader with the new search
     * text.
     */
    @Override public boolean onQueryTextChange(String newText) {
        mCursorFilter = TextUtils.isEmpty(newText) ? null : newText;
        restartLoader();
        return true;
    }

    /**
     * Hides the keyboard and returns false, so the SearchView still runs its default submit
     * handling.
     */
    @Override public boolean onQueryTextSubmit(String query) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null)
            inputMethodManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        return false;
    }

    @Override public void onRefresh() {
        syncRss();
    }

    /**
     * When the confirmation preference is on, offers three scopes: all articles, older than one
     * day, or older than one week. Otherwise it marks everything read at once. Every path also
     * applies the next-feed preference.
     */
    private void markAllRead() {
        if (PreferenceHandler.isMarkAllReadConfirmDialogEnabled(null, mActivity)) {
            View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_mark_all_read, null);
            final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(mActivity);
            bottomSheetDialog.setContentView(sheetView);


            TextView text_all_articles = sheetView.findViewById(R.id.all_articles);
            TextView text_older_than_one_day = sheetView.findViewById(R.id.older_than_one_day);
            TextView text_older_than_one_week = sheetView.findViewById(R.id.older_than_one_week);

            if (ThemeUtils.isDarkTheme()) {
                text_all_articles.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_mark_read_all_dark_mode, 0, 0, 0);
                text_older_than_one_day.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_1d_dark_mode, 0, 0, 0);
                text_older_than_one_week.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_7d_dark_mode, 0, 0, 0);
            }

            text_all_articles.setOnClickListener(v -> {
                markAllReadAndGotoNextFeed(null);
                bottomSheetDialog.dismiss();
            });

            text_older_than_one_day.setOnClickListener(v -> {
                // The cutoff is the same time of day one calendar day earlier, formatted with sdf.
                // The one-week option subtracts 7 days the same way.
                Calendar c = Calendar.getInstance(Locale.ENGLISH);
                c.setTime(new Date());
                c.add(Calendar.DAY_OF_MONTH, -1);
                markAllReadAndGotoNextFeed(sdf.format(c.getTime()));
                bottomSheetDialog.dismiss();
            });

            text_older_than_one_week.setOnClickListener(v -> {
                Calendar c = Calendar.getInstance(Locale.ENGLISH);
                c.setTime(new Date());
                c.add(Calendar.DAY_OF_MONTH, -7);
                markAllReadAndGotoNextFeed(sdf.format(c.getTime()));
                bottomSheetDialog.dismiss();
            });

            bottomSheetDialog.show();

        } else {
            markAllReadAndGotoNextFeed(null);
        }
    }

    /**
     * Builds the String parameters for DbUpdateFeedReadTask: read flag "true", a cutoff date that
     * may be null, and the next-feed preference as "true" or "false".
     */
    private void markAllReadAndGotoNextFeed(String date) {
        new DbUpdateFeedReadTask().execute(
                new String[]{
                        "true",
                        date,
                        Boolean.toString(PreferenceHandler.showNextFeed(null, mActivity))});
    }

    /**
     * Stores the feed id under "_id", the key onCreate reads back.
     */
    static MainFragment newInstance(long feedId) {
        MainFragment fragment = new MainFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("_id", feedId);
        fragment.setArguments(arguments);
        return fragment;
    }

    private void restartLoader() {
        getLoaderManager().restartLoader(URL_LOADER, null, this);
    }

    /**
     * Builds the swipe helper: swiping left marks an article as read and swiping right deletes it.
     * Dragging is turned off. onResume decides whether the helper is attached.
     */
    private void setupSwipeAction() {
        // Allow swiping to the left and to the right.
        ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override public int getSwipeDirs(RecyclerView recyclerView,
                                              RecyclerView.ViewHolder viewHolder) {
                // Enable swiping for FeedItemHolder only.
                if (viewHolder instanceof FeedCursorAdapter.FeedItemHolder) {
                    return super.getSwipeDirs(recyclerView, viewHolder);
                } else {
                    return 0;
                }
            }

            // Returning false blocks drag reordering.
            @Override public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                            RecyclerView.ViewHolder target) {
                return false;
            }

            // Acts only on article rows and uses the adapter's stable item id for the row's
            // current binding position. The list then refreshes through the provider's change
            // notifications.
            @Override public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                if (viewHolder instanceof FeedCursorAdapter.FeedItemHolder) {
                    int position = viewHolder.getBindingAdapterPosition();

                    long id = mFeedAdapter.getItemId(position);

                    if (swipeDir == ItemTouchHelper.LEFT) {
                        // Swiped to the left: mark as read.
                        RssItemDb.updateRead(mActivity, id, true);

                    } else if (swipeDir == ItemTouchHelper.RIGHT) {
                        // Swiped to the right: delete.
                        Uri uri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_ITEM, String.valueOf(id));
                        mActivity.getContentResolver().delete(uri, null, null);
                    }
                }
            }

            // Draws the label and icon for each direction behind the row, then lets the default
            // drawing translate the row.
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                    int actionState, boolean isCurrentlyActive) {
                new RecyclerViewSwipeDecorator.Builder(c, recyclerView, viewHolder, dX, dY, actionState,
                        isCurrentlyActive)
                        .addSwipeLeftBackgroundColor(ContextCompat.getColor(mActivity, R.color.transparent))
                        .addSwipeLeftActionIcon(R.drawable.ic_action_mark_read_all)
                        .addSwipeLeftLabel(getString(R.string.mark_as_read))
                        .addSwipeRightBackgroundColor(ContextCompat.getColor(mActivity, R.color.transparent))
                        .addSwipeRightActionIcon(R.drawable.ic_action_delete)
                        .addSwipeRightLabel(getString(R.string.delete))
                        .create()
                        .decorate();

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        // Only created here. Attaching happens in onResume.
        mItemTouchHelper = new ItemTouchHelper(swipeCallback);
    }

    /**
     * Turns on the spinner, sets the refresh flag that onResume reads back, and starts the sync
     * service. A RESULT_OK broadcast later turns the spinner off.
     */
    private void syncRss() {
        if(!mSwipeLayout.isRefreshing()) mSwipeLayout.setRefreshing(true);
        PreferenceHandler.setRefreshInPref(null, mActivity, true);
        Intent intent = new Intent(mActivity, RssSyncService.class);
        mActivity.startService(intent);
    }

    /**
     * Marks articles read in the background and can look up the next feed to switch to. Params are
     * the read flag, an optional cutoff date and the next-feed flag, in that order.
     */
    private class DbUpdateFeedReadTask extends AsyncTask<String, Integer, Boolean[]> {
        /**
         * Set in doInBackground and read in onPostExecute only when the second result flag is
         * true.
         */
        RssFeed rssFeed = null;

        /**
         * Returns [update succeeded, next feed found]. Any exception, including a failure of the
         * bulk update, yields [false, false].
         */
        @SuppressLint("Range") @Override protected Boolean[] doInBackground(String... params) {
            try {
                boolean read = params[0].equalsIgnoreCase("true");
                String date = params[1];
                // A null or missing flag counts as false.
                boolean updateFeed = params[2] != null && params[2].equalsIgnoreCase("true");

                RssItemDb.updateFeedRead(mActivity, read, mFeedId, date, mCursorFilter);

                // The next-feed jump applies only to real feeds. It is skipped for all feeds (0)
                // and for starred (-1).
                if (updateFeed && mFeedId > 0) {
                    String feedName = null;
                    Uri uri = MyContentProvider.CONTENT_URI_RSS_FEED;
                    uri = Uri.withAppendedPath(uri, String.valueOf(mFeedId));
                    Cursor cursor = mActivity.getContentResolver().query(uri, null, null, null, null);

                    if (cursor != null) {
                        if (cursor.moveToFirst())
                            feedName = cursor.getString(cursor.getColumnIndex("name"));

                        cursor.close();
                    }

                    if (feedName != null) {
                        String[] projection = new String[]{
                                "_id",
                                "url",
                                "name",
                                "latest_pubdate",
                                "(select count(*) from rssitem i where i.feed_id = rssfeed._id and i.read = 0) as unread"
                        };

                        // Next feed by name that still has unread articles.
                        String selection = "name > ? AND unread > 0";

                        String[] selectionArgs = new String[]{
                                feedName
                        };

                        // LIMIT 1 in the sort order returns at most one feed, and _id breaks ties
                        // between equal names.
                        String sortOrder = "name, _id LIMIT 1";

                        rssFeed = null;
                        cursor = mActivity.getContentResolver().query(MyContentProvider.CONTENT_URI_RSS_FEED,
                                projection, selection, selectionArgs, sortOrder);
                        if (cursor != null) {
                            if (cursor.moveToFirst())
                                rssFeed = RssFeedDb.cursorToRssFeed(cursor);

                            cursor.close();
                        }
                    }
                }
            } catch (Exception e) {
                return new Boolean[]{Boolean.FALSE, Boolean.FALSE};
            }

            return new Boolean[]{Boolean.TRUE, (rssFeed != null)};
        }

        /**
         * Runs on the UI thread. It resets the read cutoff, then reloads either the next feed or
         * the current one.
         */
        @Override protected void onPostExecute(Boolean[] updateSuccess) {
            super.onPostExecute(updateSuccess);

            // Resetting the cutoff drops articles that were just marked read from the unread-only
            // list.
            mReadDate = new Date();

            // Switching sets mFeedId and the start-with-feed preference first, so the restarted
            // loader queries the new feed.
            if (updateSuccess[1]) {
                // Update title in actionbar to show new feed.
                mActivity.setTitle(rssFeed.getName());
                mFeedId = rssFeed.getId();
                PreferenceHandler.setStartWithFeedPref(null, mActivity, mFeedId);
                restartLoader();
            } else {
                getLoaderManager().restartLoader(URL_LOADER, null, MainFragment.this);
            }

            if (updateSuccess[0] == false)
                Toast.makeText(mActivity, R.string.failed_mark_read, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes in the background. Params are a Uri, a selection string that may be null and a
     * selection-args array that may be null, in that order.
     */
    private class DbDeleteTask extends AsyncTask<Object, Integer, String> {

        /**
         * Any exception during the delete becomes "ERROR" instead of propagating.
         */
        @Override protected String doInBackground(Object... params) {
            try {
                Uri uri = (Uri) params[0];
                String selection = (String) params[1];
                String[] selectionArgs = (String[]) params[2];

                mActivity.getContentResolver().delete(uri, selection, selectionArgs);
            } catch(Exception e) {
                return "ERROR";
            }

            return "OK";
        }

        /**
         * Shows a toast only on failure. On success, the list updates through the provider's
         * change notifications.
         */
        @Override protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result.equals("ERROR")) Toast.makeText(mActivity, R.string.failed_delete, Toast.LENGTH_SHORT).show();
        }
    }
}
