/*
 * importData works in two phases. The first parses the whole file into a list of ContentValues,
 * and any parse or read error returns before anything is inserted. The second looks up each url in
 * the feed table and inserts only the unknown ones, counting them for the final Toast. The parsing
 * phase runs entirely before the database phase, so a file that breaks halfway adds no feeds.
 */
package com.obvovia.rss.reader.opml.handler;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Xml;
import android.widget.Toast;

import com.news.mma.R;
import com.obvovia.rss.reader.db.MyContentProvider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds the feeds that an OPML file lists (outline xmlUrl, named by its text or title) and that
 * are not there yet. A file that is not OPML changes nothing.
 */
public class ImportDataHandler
{
    private final Activity mActivity;
    private final Uri mUri;

    public ImportDataHandler(Activity activity, Uri uri)
    {
        mActivity = activity;
        mUri = uri;
    }

    public void importData()
    {
        List<ContentValues> feeds = new ArrayList<>();
        // The stream comes from the content resolver, so the Uri can be any readable content or
        // file URI.
        try (InputStream in = mActivity.getContentResolver().openInputStream(mUri))
        {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect it from the XML declaration.
            parser.setInput(in, null);
            // nextTag skips the prolog and whitespace. The first element must be opml, or the file
            // is rejected as not OPML.
            if (parser.nextTag() != XmlPullParser.START_TAG || !parser.getName().equals("opml"))
            {
                throw new XmlPullParserException("No opml element");
            }
            // Walks every event to the end of the document, so outlines nested at any depth, such
            // as inside category outlines, are collected.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                // Only outline start tags that have an xmlUrl attribute count. Outlines used only
                // for grouping have none and are skipped.
                String url = event == XmlPullParser.START_TAG && parser.getName().equals("outline")
                        ? parser.getAttributeValue(null, "xmlUrl") : null;
                if (url != null)
                {
                    String name = parser.getAttributeValue(null, "text");
                    ContentValues values = new ContentValues();
                    values.put("url", url);
                    // The text attribute is preferred and title is the fallback. With neither
                    // present, the feed is stored with a null name.
                    values.put("name", name != null ? name : parser.getAttributeValue(null, "title"));
                    feeds.add(values);
                }
            }
        }
        catch (IOException | XmlPullParserException e)
        {
            // Reached on a read or parse error. The return means no feeds from this file are
            // inserted.
            Toast.makeText(mActivity, R.string.not_opml, Toast.LENGTH_LONG).show();
            return;
        }
        int added = 0;
        for (ContentValues feed : feeds)
        {
            // The exact url is compared. Inserts happen inside this loop, so a url listed twice in
            // one file is added only once: the second lookup finds the first insert.
            Cursor cursor = mActivity.getContentResolver().query(MyContentProvider.CONTENT_URI_RSS_FEED,
                    new String[] {"_id"}, "url = ?", new String[] {feed.getAsString("url")}, null);
            boolean known = cursor.moveToFirst();
            cursor.close();
            if (!known)
            {
                mActivity.getContentResolver().insert(MyContentProvider.CONTENT_URI_RSS_FEED, feed);
                added++;
            }
        }
        // The count is the number of feeds actually inserted. For example, 5 outlines of which 2
        // are already stored report 3.
        Toast.makeText(mActivity, mActivity.getString(R.string.imported, added), Toast.LENGTH_LONG).show();
    }
}
