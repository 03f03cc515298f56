/*
 * A broadcast receiver whose onReceive does nothing, so each delivered broadcast is ignored; NAME
 * holds its canonical class name.
 */
package com.selretro.workforce.vanstock.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StockLevelReceiver extends BroadcastReceiver {
    public static final String NAME = StockLevelReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {


    }
}
