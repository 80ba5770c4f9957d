/*
 * Keeps the activity that a fragment is attached to in mActivity, so that subclasses can use it as
 * a Context and cast it to their callback interfaces.
 */
package com.obvovia.rss.reader;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment
{
    protected Activity mActivity;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        mActivity = (Activity) context;
    }
}
