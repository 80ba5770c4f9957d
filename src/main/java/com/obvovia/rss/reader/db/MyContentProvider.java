/*
 * Exposes three tables (rssfeed, rssitem and website) from one SQLite database, opened lazily by
 * DatabaseHelper. query resolves the first path segment to a table or view. selection and
 * selectionArgs add an "_id = ?" condition when the URI has a second segment. Every insert, update
 * and delete then notifies all four public URIs. Cursors from query are registered on their table
 * URI, so CursorLoaders reload after any write. Writes use the first segment directly as the table
 * name.
 */
package com.obvovia.rss.reader.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.obvovia.rss.reader.MyContentProviderAuthority;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Feeds, articles and websites. The first path segment names the table; a second one is a row
 * _id. Article rows are read through a view that adds the feed's name as feed_name.
 */
public class MyContentProvider extends ContentProvider
{
    /**
     * Every public URI is built from this base plus one table segment.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://" + MyContentProviderAuthority.AUTHORITY);
    public static final Uri CONTENT_URI_RSS_FEED = Uri.withAppendedPath(CONTENT_URI, "rssfeed");
    public static final Uri CONTENT_URI_RSS_ITEM = Uri.withAppendedPath(CONTENT_URI, "rssitem");
    /**
     * Not a table: query maps it to rssfeed with a projection that adds an unread count.
     */
    public static final Uri CONTENT_URI_RSS_FEED_WITH_UNREAD = Uri.withAppendedPath(CONTENT_URI, "rssfeed_with_unread");
    public static final Uri CONTENT_URI_WEBSITE = Uri.withAppendedPath(CONTENT_URI, "website");

    /**
     * A correlated subquery counts each feed's unread articles. For example, a feed with 3
     * articles where only one has read = 1 gets unread 2. The result is aliased to unread, the
     * column the feed drawer shows.
     */
    private static final String[] FEED_WITH_UNREAD_PROJECTION = {
            "_id", "name",
            "(select count(*) from rssitem i where i.feed_id = rssfeed._id and i.read = 0) as unread"
    };

    private SQLiteOpenHelper mDbHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            // Database file rss.db at schema version 1. Raising the version calls onUpgrade.
            super(context, "rss.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL("CREATE TABLE rssfeed (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL, "
                    + "name TEXT, latest_pubdate TEXT)");
            db.execSQL("CREATE TABLE rssitem (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "feed_id INTEGER, title TEXT, link TEXT, "
                    + "description TEXT, content TEXT, image TEXT, pub_date TEXT, read INTEGER NOT NULL DEFAULT 0, "
                    + "starred INTEGER NOT NULL DEFAULT 0, read_updated_date TEXT)");
            // The LEFT JOIN keeps articles whose feed_id matches no feed, with a null feed_name.
            // query reads articles from this view, while writes go to rssitem.
            db.execSQL("CREATE VIEW rssitem_view AS SELECT i.*, f.name AS feed_name FROM rssitem i "
                    + "LEFT JOIN rssfeed f ON f._id = i.feed_id");
            db.execSQL("CREATE TABLE website (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT NOT NULL)");
        }

        /**
         * Does nothing, so a version raise alters no table.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
    }

    @Override
    public boolean onCreate()
    {
        mDbHelper = new DatabaseHelper(getContext());
        // Returning true reports a successful start. The database itself is only opened on the
        // first getReadableDatabase or getWritableDatabase call.
        return true;
    }

    private static Uri tableUri(Uri uri)
    {
        return Uri.withAppendedPath(CONTENT_URI, uri.getPathSegments().get(0));
    }

    /** Narrows the selection to the row _id of the uri when it has one. */
    private static String selection(Uri uri, String selection)
    {
        if (uri.getPathSegments().size() < 2)
        {
            return selection;
        }
        // For example, with rssitem/42 and "read = ?", this gives "_id = ? AND (read = ?)". The
        // parentheses keep an OR in the caller's selection from escaping the id condition.
        return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] selectionArgs(Uri uri, String[] selectionArgs)
    {
        if (uri.getPathSegments().size() < 2)
        {
            return selectionArgs;
        }
        List<String> args = new ArrayList<>();
        // The row id is placed first, to match the leading "_id = ?". parseId reads the last
        // segment and throws NumberFormatException if it is not a number.
        args.add(String.valueOf(ContentUris.parseId(uri)));
        if (selectionArgs != null)
        {
            args.addAll(Arrays.asList(selectionArgs));
        }
        // For example, rssitem/42 with args {"0"} becomes {"42", "0"}.
        return args.toArray(new String[0]);
    }

    private void notifyChanges()
    {
        ContentResolver resolver = getContext().getContentResolver();
        // All four URIs are notified after every write, whatever the table. Article changes alter
        // the feed unread counts, and the feed list depends on them.
        resolver.notifyChange(CONTENT_URI_RSS_ITEM, null);
        resolver.notifyChange(CONTENT_URI_RSS_FEED, null);
        resolver.notifyChange(CONTENT_URI_RSS_FEED_WITH_UNREAD, null);
        resolver.notifyChange(CONTENT_URI_WEBSITE, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // The first segment decides the source, and any second segment only narrows the selection.
        String table = uri.getPathSegments().get(0);
        if (table.equals("rssitem"))
        {
            table = "rssitem_view";
        }
        else if (table.equals("rssfeed_with_unread"))
        {
            table = "rssfeed";
            // The unread column is added only when the caller passes no projection. A caller that
            // passes its own projection has to include that expression itself.
            if (projection == null)
            {
                projection = FEED_WITH_UNREAD_PROJECTION;
            }
        }
        // The sort order may carry a LIMIT clause, which query appends after ORDER BY.
        Cursor cursor = mDbHelper.getReadableDatabase().query(table, projection, selection(uri, selection),
                selectionArgs(uri, selectionArgs), null, null, sortOrder);
        // Registered on the table URI without the row id, so the notifyChanges calls after any
        // write reach this cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), tableUri(uri));
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        // Null reports no MIME type for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // The first segment is used as the table name as it stands. SQLiteDatabase.insert returns
        // -1 on failure, and that -1 then ends up as the id in the returned URI.
        long id = mDbHelper.getWritableDatabase().insert(uri.getPathSegments().get(0), null, values);
        notifyChanges();
        return ContentUris.withAppendedId(tableUri(uri), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // Deletes act on the base table named by the first segment, not on the article view.
        int count = mDbHelper.getWritableDatabase().delete(uri.getPathSegments().get(0),
                selection(uri, selection), selectionArgs(uri, selectionArgs));
        notifyChanges();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        // Update follows the same id handling as delete. For example, RssItemDb.updateRead with
        // rssitem/42 updates only the row with _id 42.
        int count = mDbHelper.getWritableDatabase().update(uri.getPathSegments().get(0), values,
                selection(uri, selection), selectionArgs(uri, selectionArgs));
        notifyChanges();
        return count;
    }
}
