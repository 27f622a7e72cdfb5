package com.velvevia.a01oguogutv.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvevia.a01oguogutv.R;

import java.util.ArrayList;

/**
 * One button-like row per label. The rows are plain TextViews, so a tap reaches the ListView's
 * OnItemClickListener.
 */
public class MidBtnAdapter extends BaseAdapter {
    private ArrayList<String> labels;

    public MidBtnAdapter(ArrayList<String> labels) {
        this.labels = labels;
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public Object getItem(int position) {
        return labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_button, parent, false);
        }
        ((TextView) convertView).setText(labels.get(position));
        return convertView;
    }
}
