/*
 * Opens the output file and a feed cursor together in one try-with-resources, so both are closed
 * however the block ends. It then streams each feed row as an outline element through an
 * XmlSerializer. A Toast reports either the written path or a failure.
 */
package com.obvovia.rss.reader.opml.handler;

import android.app.Activity;
import android.database.Cursor;
import android.os.Environment;
import android.util.Xml;
import android.widget.Toast;

import com.news.mma.R;
import com.obvovia.rss.reader.db.MyContentProvider;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes all feeds, name and address, as an OPML file into the public Downloads folder.
 */
public class ExportDataHandler
{
    private final Activity mActivity;

    public ExportDataHandler(Activity activity)
    {
        mActivity = activity;
    }

    public void exportData()
    {
        // The folder is shared storage outside the app, so each export goes to a fixed name there.
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(folder, "rss_feeds.opml");
        // Creates the folder if needed. If it already exists, mkdirs returns false, which is not
        // checked.
        folder.mkdirs();
        // Resources are closed in reverse order: the cursor first, then the stream.
        try (OutputStream out = new FileOutputStream(file);
             Cursor cursor = mActivity.getContentResolver().query(MyContentProvider.CONTENT_URI_RSS_FEED,
                     new String[] {"name", "url"}, null, null, "name, _id"))
        {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", null);
            serializer.startTag(null, "opml").attribute(null, "version", "1.0");
            // The document title is the app's display name.
            serializer.startTag(null, "head").startTag(null, "title").text(mActivity.getString(R.string.app_name))
                    .endTag(null, "title").endTag(null, "head");
            serializer.startTag(null, "body");
            // moveToNext starts before the first row, so every feed is written once. An empty
            // table still produces a valid opml file with an empty body.
            while (cursor.moveToNext())
            {
                // Indexes 0 and 1 follow the projection order, name and url.
                serializer.startTag(null, "outline")
                        .attribute(null, "text", cursor.getString(0))
                        .attribute(null, "type", "rss")
                        .attribute(null, "xmlUrl", cursor.getString(1))
                        .endTag(null, "outline");
            }
            serializer.endTag(null, "body").endTag(null, "opml");
            serializer.endDocument();
            // Shown only after endDocument has written the whole file.
            Toast.makeText(mActivity, mActivity.getString(R.string.exported_to, file.getAbsolutePath()), Toast.LENGTH_LONG).show();
        }
        catch (IOException e)
        {
            // Any IOException from opening, writing or closing ends up here. A partly written file
            // may remain.
            Toast.makeText(mActivity, R.string.export_failed, Toast.LENGTH_LONG).show();
        }
    }
}
