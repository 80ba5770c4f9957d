/*
 * Loads feeds with their unread counts through a CursorLoader from the provider's
 * rssfeed_with_unread URI. onLoadFinished places two fixed rows in front of that data and hands
 * the merged cursor to a two-line list adapter. On a tap, the row's _id goes to the hosting
 * activity through Callbacks. The hosting activity therefore has to implement that interface.
 */
package com.obvovia.rss.reader;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.news.mma.R;
import com.obvovia.rss.reader.db.MyContentProvider;

/**
 * The left drawer: all articles (id 0), starred articles (-1) and each feed with its unread
 * count. A tap hands the id to the activity.
 */
public class DrawerFeedsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    public interface Callbacks
    {
        void onFeedItemSelected(long id, boolean closeLeftDrawer);
    }

    /**
     * Starts with no cursor and gets one only in onLoadFinished, so the list is empty until the
     * first load.
     */
    private SimpleCursorAdapter mAdapter;

    public static DrawerFeedsFragment newInstance()
    {
        return new DrawerFeedsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.drawer_feeds, container, false);
        ListView listView = rootView.findViewById(R.id.drawer_list);
        // Maps name to the first text line and unread to the second. The fixed rows have a null
        // unread, so their second line stays blank.
        mAdapter = new SimpleCursorAdapter(mActivity, android.R.layout.simple_list_item_2, null,
                new String[] {"name", "unread"}, new int[] {android.R.id.text1, android.R.id.text2}, 0);
        listView.setAdapter(mAdapter);
        // SimpleCursorAdapter reports each row's _id column as the item id. The fixed rows
        // therefore pass 0 and -1, and feed rows pass their own _id. The cast fails with
        // ClassCastException if the activity does not implement Callbacks.
        listView.setOnItemClickListener((parent, view, position, id) -> ((Callbacks) mActivity).onFeedItemSelected(id, true));
        // initLoader reuses an existing loader with id 0 when the view is recreated, instead of
        // querying again.
        getLoaderManager().initLoader(0, null, this);
        return rootView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Sorting by name and then by _id keeps feeds with the same name in a stable order.
        return new CursorLoader(mActivity, MyContentProvider.CONTENT_URI_RSS_FEED_WITH_UNREAD, null, null, null, "name, _id");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // Same columns as the feed rows: _id, name, unread.
        MatrixCursor fixedRows = new MatrixCursor(new String[] {"_id", "name", "unread"});
        fixedRows.addRow(new Object[] {0, getString(R.string.all_articles), null});
        fixedRows.addRow(new Object[] {-1, getString(R.string.starred_title), null});
        // The fixed rows come first, so positions 0 and 1 are always all articles and starred, and
        // feeds follow from position 2. changeCursor closes the previously set merged cursor.
        mAdapter.changeCursor(new MergeCursor(new Cursor[] {fixedRows, data}));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Drops the cursor so the adapter holds no reference to data the loader is releasing.
        mAdapter.changeCursor(null);
    }
}
