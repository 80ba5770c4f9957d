/*
 * onCreate runs the article query once, from the intent's selection, selectionArgs and sort
 * extras. It keeps the resulting cursor in mCursor for the activity's whole life. showArticle is
 * the only place that moves that cursor and the only place that updates mPosition. The previous
 * and next buttons, the first display and a restore after recreation all go through it.
 * onSaveInstanceState stores mPosition, and onDestroy closes the cursor. The activity owns that
 * cursor, so nothing else closes it.
 */
package com.obvovia.rss.reader;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.news.mma.R;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.db.RssItemDb;
import com.obvovia.rss.reader.theme.ThemeUtils;

/**
 * Shows one article of the list it was opened from: the same selection and sort give the same rows
 * in the same order, and "position" is the article's row. Previous and next page through the
 * neighbouring rows; each article shown is marked read.
 */
public class DetailActivity extends AppCompatActivity
{
    private Cursor mCursor;
    private int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ThemeUtils.onActivityCreateSetTheme(this, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_activity);
        Intent intent = getIntent();
        // A null projection returns every column of the article view, including feed_name, which
        // showArticle reads below.
        mCursor = getContentResolver().query(MyContentProvider.CONTENT_URI_RSS_ITEM, null,
                intent.getStringExtra("selection"), intent.getStringArrayExtra("selectionArgs"),
                intent.getStringExtra("sort"));
        findViewById(R.id.previous).setOnClickListener(view -> showArticle(mPosition - 1));
        findViewById(R.id.next).setOnClickListener(view -> showArticle(mPosition + 1));
        // After recreation, such as a rotation, the saved position wins over the intent extra.
        // With neither present, the first row, 0, is shown.
        showArticle(savedInstanceState != null ? savedInstanceState.getInt("position")
                : intent.getIntExtra("position", 0));
    }

    private void showArticle(int position)
    {
        // An out-of-range position, such as -1 or getCount(), leaves mPosition and every view
        // unchanged. The buttons are also disabled at both ends.
        if (!mCursor.moveToPosition(position))
        {
            return;
        }
        mPosition = position;
        String body = mCursor.getString(mCursor.getColumnIndexOrThrow("content"));
        // Falls back to the description when content is null or "". When both are missing, body
        // stays null and the detail text below becomes empty.
        if (TextUtils.isEmpty(body))
        {
            body = mCursor.getString(mCursor.getColumnIndexOrThrow("description"));
        }
        setText(R.id.detail_title, mCursor.getString(mCursor.getColumnIndexOrThrow("title")));
        setText(R.id.detail_feed, mCursor.getString(mCursor.getColumnIndexOrThrow("feed_name")));
        setText(R.id.detail_date, mCursor.getString(mCursor.getColumnIndexOrThrow("pub_date")));
        setText(R.id.detail_body, body == null ? "" : Html.fromHtml(body, Html.FROM_HTML_MODE_COMPACT));
        // For example, with 5 rows, previous is enabled for positions 1 to 4 and next for
        // positions 0 to 3.
        findViewById(R.id.previous).setEnabled(position > 0);
        findViewById(R.id.next).setEnabled(position < mCursor.getCount() - 1);
        // Goes through the provider's update, which notifies the article and feed URIs, so the
        // list and the drawer's unread counts reload. mCursor itself is not re-queried.
        RssItemDb.updateRead(this, mCursor.getLong(mCursor.getColumnIndexOrThrow("_id")), true);
    }

    private void setText(int viewId, CharSequence text)
    {
        ((TextView) findViewById(viewId)).setText(text);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Restored by onCreate on recreation.
        outState.putInt("position", mPosition);
    }

    @Override
    protected void onDestroy()
    {
        // Closed here because this activity opened it in onCreate and no loader manages it.
        mCursor.close();
        super.onDestroy();
    }
}
