package com.selretro.workforce.bluetooth;

public class DeviceListActivity extends android.app.Activity {
}
