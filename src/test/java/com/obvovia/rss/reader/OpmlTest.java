/*
 * Tests exporting the feeds to an OPML file and importing one, both reached through the
 * export/import dialog of the main menu. Item 0 exports to rss_feeds.opml in the public Downloads
 * folder. Item 1 opens a content picker, and the picker's result is delivered back as the file to
 * import. Outcomes are read from toasts and from the name and url columns of the feed table.
 */
package com.obvovia.rss.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.news.mma.R;
import com.obvovia.rss.reader.db.MyContentProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class OpmlTest extends AppTest
{
    /**
     * This is the export target named in the toast, and the permission test checks that it is not
     * created.
     */
    private final File mExported = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "rss_feeds.opml");

    private static void chooseFromMenu(MainActivity activity, int item)
    {
        clickMenu(activity, R.id.menu_export_import_feeds);
        // The dialog's items are chosen by position: 0 exports and 1 imports.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    /** Picks the file in the picker that the dialog's import item opens. */
    private static void importFile(MainActivity activity, File file)
    {
        chooseFromMenu(activity, 1);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // Robolectric does not run the picker, so its answer is delivered as a RESULT_OK with a
        // file URI.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private String feeds()
    {
        // Prints all names and then all urls as two lists, so both order and text show in one
        // compared string.
        return column(MyContentProvider.CONTENT_URI_RSS_FEED, "name", null) + " "
                + column(MyContentProvider.CONTENT_URI_RSS_FEED, "url", null);
    }

    @Test
    public void exportWithThePermissionWritesAFileThatImportReadsBack()
    {
        // Without this grant, export requests the permission instead, as the last test shows.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The ampersand in the name must come back unchanged after the export and import round
        // trip.
        addFeed("Alpha & Co", "http://127.0.0.1:8765/alpha.xml");
        addFeed("Beta", "http://127.0.0.1:8765/beta.xml");
        MainActivity activity = startMain();
        chooseFromMenu(activity, 0);
        assertEquals("Feeds exported to " + mExported.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

        // Deleting every feed first means the import count of 2 comes only from the file.
        app.getContentResolver().delete(MyContentProvider.CONTENT_URI_RSS_FEED, null, null);
        importFile(activity, mExported);
        assertEquals("Feeds imported: 2", ShadowToast.getTextOfLatestToast());
        assertEquals("[Alpha & Co, Beta] [http://127.0.0.1:8765/alpha.xml, http://127.0.0.1:8765/beta.xml]", feeds());
    }

    @Test
    public void importAddsTheOutlinesThatAreNotThereYet()
    {
        addFeed("Alpha", "http://127.0.0.1:8765/alpha.xml");
        MainActivity activity = startMain();
        // Alpha is already stored, so only Beta Blog is added and counted, and Alpha keeps its
        // single row.
        importFile(activity, new File("stubs/www/feeds.opml"));
        assertEquals("Feeds imported: 1", ShadowToast.getTextOfLatestToast());
        assertEquals("[Alpha, Beta Blog] [http://127.0.0.1:8765/alpha.xml, http://127.0.0.1:8765/beta.xml]", feeds());
    }

    @Test
    public void aFileThatIsNotOpmlIsReportedAndChangesNothing() throws Exception
    {
        MainActivity activity = startMain();
        // An RSS file and a plain text file both fail with the same toast, and neither adds a
        // feed.
        importFile(activity, new File("stubs/www/alpha.xml"));
        assertEquals("This file could not be read as OPML", ShadowToast.getTextOfLatestToast());
        File text = File.createTempFile("feeds", ".txt");
        Files.write(text.toPath(), "just text".getBytes());
        importFile(activity, text);
        assertEquals("This file could not be read as OPML", ShadowToast.getTextOfLatestToast());
        assertEquals("[] []", feeds());
    }

    @Test
    public void exportWithoutThePermissionAsksForIt()
    {
        MainActivity activity = startMain();
        chooseFromMenu(activity, 0);
        // With no grant, only the write permission is requested and no file is written.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(mExported.exists());
    }
}
