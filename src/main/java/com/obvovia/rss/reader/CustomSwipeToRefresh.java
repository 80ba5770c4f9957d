/*
 * Adds no behaviour to SwipeRefreshLayout. The two-argument constructor is the one the layout
 * inflater calls when the view is declared in XML.
 */
package com.obvovia.rss.reader;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * The pull-to-refresh container of the article list.
 */
public class CustomSwipeToRefresh extends SwipeRefreshLayout
{
    public CustomSwipeToRefresh(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
