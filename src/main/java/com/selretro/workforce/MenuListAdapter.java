package com.selretro.workforce;

public class MenuListAdapter extends android.widget.BaseAdapter {
}
