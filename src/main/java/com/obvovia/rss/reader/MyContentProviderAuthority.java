/*
 * Holds the content provider authority as one shared string constant.
 */
package com.obvovia.rss.reader;

public class MyContentProviderAuthority
{
    public static final String AUTHORITY = "com.news.science.contentprovider";

}
