/*
 * Turns each row of the feed table into new item rows. syncAllFeeds walks the feed cursor,
 * syncFeed downloads one feed and inserts only the items newer than that feed's stored watermark,
 * and parse converts the XML into ContentValues. parse rewrites pub_date into the fixed-width form
 * "yyyy-MM-dd HH:mm:ss" in the device's default time zone. That form is what lets a plain string
 * compareTo order dates, so both the watermark test and the latest_pubdate column depend on it.
 * Nothing is kept between calls; all state lives in the content provider.
 */
package com.obvovia.rss.reader.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import com.obvovia.rss.reader.MyRssSyncServiceNotification;
import com.obvovia.rss.reader.db.MyContentProvider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fetches the RSS 2.0 feeds and stores their new articles.
 */
public class RssSync
{
    /**
     * Action of the broadcasts that report a sync's start and end.
     */
    public static final String NOTIFICATION = MyRssSyncServiceNotification.NOTIFICATION;

    /**
     * Syncs every feed and returns the number of new articles. A feed that fails to load or parse
     * is skipped.
     */
    public static int syncAllFeeds(Context context)
    {
        int newArticles = 0;
        ContentResolver resolver = context.getContentResolver();
        // The loop reads columns by index (0 is _id, 1 is url, 2 is latest_pubdate), so this
        // projection's order must match those getters.
        Cursor feeds = resolver.query(MyContentProvider.CONTENT_URI_RSS_FEED,
                new String[] {"_id", "url", "latest_pubdate"}, null, null, null);
        // A null cursor ends the sync at once with zero new articles.
        if (feeds == null)
        {
            return 0;
        }
        while (feeds.moveToNext())
        {
            try
            {
                newArticles += syncFeed(resolver, feeds.getLong(0), feeds.getString(1), feeds.getString(2));
            }
            catch (IOException | XmlPullParserException | RuntimeException e)
            {
                Log.w("RssSync", "Skipped feed " + feeds.getString(1), e);
            }
        }
        feeds.close();
        return newArticles;
    }

    /**
     * Stores the articles published after latestPubDate and moves the feed's latest_pubdate on, so
     * that deleted articles do not come back.
     */
    private static int syncFeed(ContentResolver resolver, long feedId, String url, String latestPubDate)
            throws IOException, XmlPullParserException
    {
        List<ContentValues> items;
        // The whole document is parsed before the first insert, so a download or parse error
        // leaves that feed's rows untouched.
        try (InputStream in = new URL(url).openStream())
        {
            items = parse(in);
        }
        // newest starts at the old watermark, so it can only move forward; it ends at the largest
        // pub_date inserted.
        String newest = latestPubDate;
        int count = 0;
        for (ContentValues item : items)
        {
            String pubDate = item.getAsString("pub_date");
            // Only strictly later items are stored. An item one second after the watermark is
            // inserted, while one equal to it is skipped as already stored. A null watermark, as
            // on a feed's first sync, stores every item. pubDate is never null here, because parse
            // keeps only items that have one.
            if (latestPubDate == null || pubDate.compareTo(latestPubDate) > 0)
            {
                // parse does not know which feed it is reading, so the feed_id is attached here.
                item.put("feed_id", feedId);
                resolver.insert(MyContentProvider.CONTENT_URI_RSS_ITEM, item);
                count++;
                if (newest == null || pubDate.compareTo(newest) > 0)
                {
                    newest = pubDate;
                }
            }
        }
        // The feed row is written only when something was inserted. Its Uri is the feed table's
        // Uri with the id appended.
        if (count > 0)
        {
            ContentValues values = new ContentValues();
            values.put("latest_pubdate", newest);
            resolver.update(Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_FEED, String.valueOf(feedId)),
                    values, null, null);
        }
        return count;
    }

    /**
     * Reads the items of an RSS 2.0 document. Items without a readable pubDate are left out, as
     * they cannot be told apart from the ones stored before.
     */
    private static List<ContentValues> parse(InputStream in) throws XmlPullParserException, IOException
    {
        // rfc822 expects the date after any leading weekday has been removed, in the form day,
        // short English month, year, time and zone offset. Locale.ENGLISH keeps month names
        // readable on devices set to other languages.
        SimpleDateFormat rfc822 = new SimpleDateFormat("d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, prefixed names arrive whole, such as "content:encoded" or
        // "media:thumbnail", which is what the switch cases and isImage compare against.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser detect it from the document itself.
        parser.setInput(in, null);
        List<ContentValues> items = new ArrayList<>();
        ContentValues item = null;
        // text keeps the latest TEXT event since the last start tag. Resetting it at each start
        // tag stops an empty element from inheriting the text of the element before it.
        String text = "";
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
        {
            if (event == XmlPullParser.START_TAG)
            {
                text = "";
                if (parser.getName().equals("item"))
                {
                    // Tags outside any item, such as the channel's own title and link, are
                    // ignored, because item is null there.
                    item = new ContentValues();
                }
                else if (item != null && !item.containsKey("image") && isImage(parser))
                {
                    item.put("image", parser.getAttributeValue(null, "url"));
                }
            }
            else if (event == XmlPullParser.TEXT)
            {
                text = parser.getText();
            }
            else if (event == XmlPullParser.END_TAG && item != null)
            {
                switch (parser.getName())
                {
                    case "item":
                        // Items without a pub_date are dropped here. Setting item back to null
                        // stops the channel-level tags that follow from being written into it.
                        if (item.containsKey("pub_date"))
                        {
                            items.add(item);
                        }
                        item = null;
                        break;
                    case "pubDate":
                        try
                        {
                            // The weekday is optional in RFC 822 dates.
                            String date = text.trim().replaceFirst("^[A-Za-z]+,\\s*", "");
                            // A parse failure leaves pub_date unset, which drops the whole item at
                            // its closing tag.
                            item.put("pub_date", stored.format(rfc822.parse(date)));
                        }
                        catch (ParseException e)
                        {
                            Log.w("RssSync", "Unreadable pubDate " + text);
                        }
                        break;
                    case "title":
                    case "link":
                    case "description":
                        // For these three elements the element name doubles as the column name.
                        item.put(parser.getName(), text.trim());
                        break;
                    case "content:encoded":
                        item.put("content", text.trim());
                        break;
                }
            }
        }
        return items;
    }

    /**
     * A media:thumbnail counts whatever its type. An enclosure or media:content counts only if its
     * type attribute starts with "image", so "image/jpeg" passes but "audio/mpeg" or a missing
     * type does not.
     */
    private static boolean isImage(XmlPullParser parser)
    {
        String type = parser.getAttributeValue(null, "type");
        switch (parser.getName())
        {
            case "media:thumbnail":
                return true;
            case "enclosure":
            case "media:content":
                return type != null && type.startsWith("image");
            default:
                return false;
        }
    }
}
