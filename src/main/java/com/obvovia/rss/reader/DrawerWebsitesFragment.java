/*
 * Lists the website table through a CursorLoader sorted by name and then _id. It shows each name
 * with its address under it. On a tap, the row's url is read from the adapter's cursor and opened
 * with an ACTION_VIEW intent. The loader owns the cursors, so the adapter only swaps them in and
 * out.
 */
package com.obvovia.rss.reader;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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
 * The right drawer: the saved websites. A tap opens the site.
 */
public class DrawerWebsitesFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    private SimpleCursorAdapter mAdapter;

    public static DrawerWebsitesFragment newInstance()
    {
        return new DrawerWebsitesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.drawer_websites, container, false);
        ListView listView = rootView.findViewById(R.id.drawer_list);
        // Starts with a null cursor, so the list stays empty until onLoadFinished supplies data.
        mAdapter = new SimpleCursorAdapter(mActivity, android.R.layout.simple_list_item_2, null,
                new String[] {"name", "url"}, new int[] {android.R.id.text1, android.R.id.text2}, 0);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
        {
            // getItem returns the adapter's cursor already moved to that row, so the url read next
            // belongs to the tapped entry.
            Cursor cursor = (Cursor) mAdapter.getItem(position);
            String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
            // The stored text is parsed as it is. It is the system that picks the app that handles
            // the resulting URI.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        });
        // Loader id 0 is reused on view recreation, so rotating does not run the query again.
        getLoaderManager().initLoader(0, null, this);
        return rootView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        return new CursorLoader(mActivity, MyContentProvider.CONTENT_URI_WEBSITE, null, null, null, "name, _id");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // swapCursor, unlike changeCursor, does not close the old cursor. That is left to the
        // loader that created it.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Clears the adapter before the loader releases its cursor.
        mAdapter.swapCursor(null);
    }
}
