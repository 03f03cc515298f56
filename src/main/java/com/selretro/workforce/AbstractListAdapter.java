/*
 * Base for list adapters that keep a replaceable list and a shared inflater. Count, item lookup
 * and ids all read the current list, so swapping it through setSearchArrayList redraws the rows.
 */
package com.selretro.workforce;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter over theList; subclasses draw the rows with mInflater.
 */
public abstract class AbstractListAdapter<T> extends BaseAdapter {
    protected final LayoutInflater mInflater;
    protected List<T> theList;

    public AbstractListAdapter(Context context, List<T> list) {
        mInflater = LayoutInflater.from(context);
        theList = list;
    }

    public void setSearchArrayList(List<T> list) {
        theList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return theList.size();
    }

    @Override
    public T getItem(int position) {
        return theList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's position serves as its id, so an id names a different item after the list is
        // swapped.
        return position;
    }
}
