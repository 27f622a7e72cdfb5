package com.velvevia.a01oguogutv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvevia.a01oguogutv.R;
import com.velvevia.a01oguogutv.item.ListDramaItem;

import java.util.ArrayList;

/**
 * List rows of the given layout: poster and title.
 */
public class ListDtamaAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ListDramaItem> items;
    private int layout;

    public ListDtamaAdapter(Context context, ArrayList<ListDramaItem> items, int layout) {
        this.context = context;
        this.items = items;
        this.layout = layout;
    }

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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
        }
        ListDramaItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.item_title)).setText(item.getTitle());
        GridDramaAdapter.loadPoster(context, item.getImgUrl(), (ImageView) convertView.findViewById(R.id.item_poster));
        return convertView;
    }
}
