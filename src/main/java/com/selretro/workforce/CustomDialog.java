package com.selretro.workforce;

public class CustomDialog extends android.app.Dialog {
}
