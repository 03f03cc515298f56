package com.selretro.workforce;

public class DataUpdateBroadcastReceiver extends android.content.BroadcastReceiver {
}
