package com.selretro.workforce;

public class SendLogActivity extends android.app.Activity {
}
