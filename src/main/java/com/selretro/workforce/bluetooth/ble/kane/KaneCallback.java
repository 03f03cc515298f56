package com.selretro.workforce.bluetooth.ble.kane;

public interface KaneCallback {
}
