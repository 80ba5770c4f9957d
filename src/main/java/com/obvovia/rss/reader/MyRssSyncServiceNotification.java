/*
 * Holds one shared string constant for the sync service receiver.
 */
package com.obvovia.rss.reader;

public class MyRssSyncServiceNotification
{
    public static final String NOTIFICATION = "com.news.science.service.receiver";
}
