package com.selretro.workforce;

public abstract class SlidingActivity extends com.j256.ormlite.android.apptools.OrmLiteBaseActivity<com.selretro.workforce.entities.DatabaseHelper> {
}
