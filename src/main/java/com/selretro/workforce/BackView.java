package com.selretro.workforce;

public class BackView extends android.widget.LinearLayout {
}
