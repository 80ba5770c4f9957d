/*
 * Immutable value pairing a feed's row id with its display name; both are set once in the
 * constructor.
 */
package com.obvovia.rss.reader.rss.domain;

public class RssFeed
{
    private final long mId;
    private final String mName;

    public RssFeed(long id, String name)
    {
        mId = id;
        mName = name;
    }

    public long getId()
    {
        return mId;
    }

    public String getName()
    {
        return mName;
    }
}
