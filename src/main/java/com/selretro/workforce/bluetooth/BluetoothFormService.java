package com.selretro.workforce.bluetooth;

public class BluetoothFormService {
}
