package com.selretro.workforce;

public class LocationBroadcastReceiver extends android.content.BroadcastReceiver {
}
