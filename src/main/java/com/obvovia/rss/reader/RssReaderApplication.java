package com.obvovia.rss.reader;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class RssReaderApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        // The article list loads its images through the shared loader.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    /**
     * This build is the free version, which shows banner ads.
     */
    public boolean isPaidVersion()
    {
        return false;
    }
}
