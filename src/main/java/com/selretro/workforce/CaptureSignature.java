package com.selretro.workforce;

public class CaptureSignature extends android.app.Activity {
}
