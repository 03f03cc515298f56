package com.selretro.workforce;

public class AutoResizeTextView extends android.widget.TextView {
}
