package com.selretro.workforce;

public class AppsActivity extends StdActivity {
}
