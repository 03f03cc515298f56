/*
 * Feeds a ListView the MenuData rows of a side menu, one menu_row view per entry, and the list is
 * replaced as a whole by setCurrentMenuList or clear. getView reuses a recycled row when one is
 * given and sets every field again, so nothing from an earlier row carries over.
 */
package com.selretro.workforce;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a screen's side menu: icon, text and, where set, a count.
 */
public class MenuListAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    /**
     * Starts empty, so getCount is 0 until a list is set. setCurrentMenuList keeps a reference to
     * the caller's list, so later changes to that list appear only after notifyDataSetChanged.
     */
    private List<MenuData> mItems = new ArrayList<MenuData>();

    public MenuListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public List<MenuData> getCurrentMenuList() {
        return mItems;
    }

    public void setCurrentMenuList(List<MenuData> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    public void clear() {
        mItems = new ArrayList<MenuData>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public MenuData getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the MenuData id, not the position, so click listeners receive the item's
        // own id.
        return mItems.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.menu_row, parent, false);
        }
        MenuData md = mItems.get(position);
        ImageView img = (ImageView) convertView.findViewById(R.id.imgMenuIcon);
        img.setImageResource(md.imgResId);
        // An imgResId of 0 means no icon; INVISIBLE rather than GONE keeps the icon's space in the
        // row.
        img.setVisibility(md.imgResId != 0 ? View.VISIBLE : View.INVISIBLE);
        ((TextView) convertView.findViewById(R.id.txtMenuOption)).setText(md.getOption());
        TextView count = (TextView) convertView.findViewById(R.id.txtMenuCount);
        count.setText(String.valueOf(md.count));
        // A count of 0 or less removes the badge (GONE); for example, count 3 shows "3" and count
        // 0 shows nothing.
        count.setVisibility(md.count > 0 ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
