package com.selretro.workforce;

public abstract class AbstractListAdapter extends android.widget.BaseAdapter {
}
