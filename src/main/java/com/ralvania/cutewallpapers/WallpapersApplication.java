package com.ralvania.cutewallpapers;

import android.app.Application;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;
import com.ralvania.cutewallpapers.utils.WallpaperCheckJob;

/**
 * Creates the JobManager at the app's start, so that SplashActivity can schedule the new-wallpaper
 * check, and tells it how to make that job.
 */
public class WallpapersApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        JobManager.create(this).addJobCreator(new JobCreator() {
            @Override
            public Job create(String tag) {
                return WallpaperCheckJob.TAG.equals(tag) ? new WallpaperCheckJob() : null;
            }
        });
    }
}
