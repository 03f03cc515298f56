package com.selretro.workforce.bluetooth.ble.kane;

public class KaneAnalyser {
}
