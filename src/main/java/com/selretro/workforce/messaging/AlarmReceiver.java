package com.selretro.workforce.messaging;

public class AlarmReceiver extends android.content.BroadcastReceiver {
}
