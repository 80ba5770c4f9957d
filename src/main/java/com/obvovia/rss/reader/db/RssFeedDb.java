package com.obvovia.rss.reader.db;

import android.database.Cursor;

import com.obvovia.rss.reader.rss.domain.RssFeed;

public class RssFeedDb
{
    /**
     * Reads the feed at the cursor's current row.
     */
    public static RssFeed cursorToRssFeed(Cursor cursor)
    {
        return new RssFeed(cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("name")));
    }
}
