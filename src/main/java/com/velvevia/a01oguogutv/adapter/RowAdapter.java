/*
 * A BaseAdapter over a caller's list. It inflates the layout only when the list has no view to
 * reuse, then always hands the view and its item to the subclass's bind.
 */
package com.velvevia.a01oguogutv.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * One row of the given layout per item; subclasses fill the row's views.
 */
abstract class RowAdapter<T> extends BaseAdapter {
    /**
     * Held by reference, so a change to the caller's list shows only after notifyDataSetChanged.
     */
    private List<T> items;
    private int layout;

    RowAdapter(List<T> items, int layout) {
        this.items = items;
        this.layout = layout;
    }

    abstract void bind(View row, T item);

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow an item if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // attachToRoot false lets the ListView or GridView add the row itself while the parent
            // still supplies layout params.
            convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        }
        // bind runs on every call, so a reused view has all its fields set again and shows nothing
        // left from its previous item.
        bind(convertView, items.get(position));
        return convertView;
    }
}
