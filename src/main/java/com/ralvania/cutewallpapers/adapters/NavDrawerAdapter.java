/*
 * Fills the navigation drawer's list from two parallel arrays, where the icon resource and the
 * title at the same index make one row. The count follows titles, so icons needs at least as many
 * entries, or getView throws ArrayIndexOutOfBoundsException. A row is inflated only when the list
 * has none to reuse, and its icon and title are set again on each call.
 */
package com.ralvania.cutewallpapers.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvania.aquariumwallpapers.R;

/** The drawer's entries: a row per entry with its icon and its title, given in the same order. */
public class NavDrawerAdapter extends BaseAdapter {
    private final Context context;
    private final int[] icons;
    private final String[] titles;

    public NavDrawerAdapter(Context context, int[] icons, String[] titles) {
        this.context = context;
        this.icons = icons;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        // The title stands for the whole entry; the icon is reached only through the position.
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // Passing parent with attachToRoot false takes the layout params from the parent
            // without adding the row; the ListView attaches it itself.
            row = LayoutInflater.from(context).inflate(R.layout.nav_drawer_row, parent, false);
        }
        ((ImageView) row.findViewById(R.id.nav_icon)).setImageResource(icons[position]);
        ((TextView) row.findViewById(R.id.nav_title)).setText(titles[position]);
        return row;
    }
}
