package com.obvovia.rss.reader.util;

public class GlobalConstants
{
    /**
     * One-based adapter positions of the banner rows in the article list, ascending.
     */
    public static final Integer[] BANNER_AD_POSITIONS = { 5, 12, 19 };
}
