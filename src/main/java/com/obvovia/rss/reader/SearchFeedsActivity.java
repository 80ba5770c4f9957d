/*
 * One save button reads the address and name fields, checks them and inserts a row through the
 * content resolver. It then finishes the activity. The target table comes from getContentUri, so a
 * subclass that overrides it reuses the same form and checks for another table. The values carry
 * only the url and name columns, so any other column of the target table keeps its default.
 */
package com.obvovia.rss.reader;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.news.mma.R;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.theme.ThemeUtils;

/**
 * Adds a feed from its address and a name. Without a name the address stands for it.
 */
public class SearchFeedsActivity extends AppCompatActivity
{
    /**
     * Where the entry is saved.
     */
    protected Uri getContentUri()
    {
        // Subclasses override this. EditWebsiteActivity returns the website URI and so saves into
        // the website table.
        return MyContentProvider.CONTENT_URI_RSS_FEED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so the theme is in place before any view is created.
        ThemeUtils.onActivityCreateSetTheme(this, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_name_url);
        EditText urlView = findViewById(R.id.edit_url);
        EditText nameView = findViewById(R.id.edit_name);
        findViewById(R.id.save).setOnClickListener(view ->
        {
            // Trimming makes an address of only spaces count as empty, so it is rejected by the
            // check below.
            String url = urlView.getText().toString().trim();
            String name = nameView.getText().toString().trim();
            if (url.isEmpty())
            {
                // The activity stays open with its input intact so the user can correct it.
                Toast.makeText(this, R.string.address_missing, Toast.LENGTH_SHORT).show();
                return;
            }
            ContentValues values = new ContentValues();
            values.put("url", url);
            // For example, a blank name with the address "example.org/feed" saves that address as
            // the name as well.
            values.put("name", name.isEmpty() ? url : name);
            // The provider notifies every table URI after an insert, so loaders on the feed and
            // website lists reload.
            getContentResolver().insert(getContentUri(), values);
            finish();
        });
    }
}
