package com.obvovia.rss.reader;

import android.net.Uri;

import com.obvovia.rss.reader.db.MyContentProvider;

/**
 * Adds a website from a name and an address: the form of SearchFeedsActivity, saving a website.
 */
public class EditWebsiteActivity extends SearchFeedsActivity
{
    @Override
    protected Uri getContentUri()
    {
        return MyContentProvider.CONTENT_URI_WEBSITE;
    }
}
