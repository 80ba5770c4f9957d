package com.obvovia.rss.reader.util;

import java.util.regex.Pattern;

public class HtmlUtils
{
    private static final Pattern SCRIPTS_AND_IMAGES = Pattern.compile(
            "<(script|style)[^>]*>.*?</\\1\\s*>|<img[^>]*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern UNHANDLED_TAGS = Pattern.compile(
            "</?(?!(?:a|b|i|u|em|strong|br|p|div|span)\\b)[a-z][^>]*>", Pattern.CASE_INSENSITIVE);

    /**
     * Removes scripts, styles and images, which have no place in a text preview.
     */
    public static String stripTags(String html)
    {
        return SCRIPTS_AND_IMAGES.matcher(html).replaceAll("");
    }

    /**
     * Removes the tags that Html.fromHtml does not render as text formatting, keeping their text.
     */
    public static String stripUnhandledTags(String html)
    {
        return UNHANDLED_TAGS.matcher(html).replaceAll("");
    }
}
