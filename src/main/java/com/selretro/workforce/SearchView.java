package com.selretro.workforce;

public class SearchView extends android.widget.LinearLayout {
}
