package com.obvovia.rss.reader.db;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RssItemDb
{
    /**
     * Format of read_updated_date, the instant an article's read state last changed.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

    private static ContentValues readValues(boolean read)
    {
        ContentValues values = new ContentValues();
        values.put("read", read ? 1 : 0);
        values.put("read_updated_date", sdf.format(new Date()));
        return values;
    }

    public static void updateRead(Context context, long id, boolean read)
    {
        Uri uri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_ITEM, String.valueOf(id));
        context.getContentResolver().update(uri, readValues(read), null, null);
    }

    /**
     * Sets the read state of the articles of feedId (0: all feeds, -1: starred ones), only of
     * those published at or before date when it is given, and only of those whose description
     * or title contains filter when it is given.
     */
    public static void updateFeedRead(Context context, boolean read, long feedId, String date, String filter)
    {
        List<String> conditions = new ArrayList<>();
        List<String> args = new ArrayList<>();
        if (feedId == -1)
        {
            conditions.add("starred = 1");
        }
        else if (feedId != 0)
        {
            conditions.add("feed_id = ?");
            args.add(String.valueOf(feedId));
        }
        if (date != null)
        {
            conditions.add("pub_date <= ?");
            args.add(date);
        }
        if (filter != null && filter.length() > 0)
        {
            conditions.add("(description like ? OR title like ?)");
            args.add("%" + filter + "%");
            args.add("%" + filter + "%");
        }
        context.getContentResolver().update(MyContentProvider.CONTENT_URI_RSS_ITEM, readValues(read),
                conditions.isEmpty() ? null : String.join(" AND ", conditions), args.toArray(new String[0]));
    }
}
