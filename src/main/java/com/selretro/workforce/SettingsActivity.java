package com.selretro.workforce;

public class SettingsActivity extends StdActivity {
}
