package com.velvevia.a01oguogutv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.velvevia.a01oguogutv.R;
import com.velvevia.a01oguogutv.item.GridDramaItem;

import java.util.ArrayList;

/**
 * Grid cells of the given layout: poster, title and the episode or view count line.
 */
public class GridDramaAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<GridDramaItem> items;
    private int layout;

    public GridDramaAdapter(Context context, ArrayList<GridDramaItem> items, int layout) {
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
        GridDramaItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.item_title)).setText(item.getTitle());
        ((TextView) convertView.findViewById(R.id.item_episode)).setText(item.getEpisode());
        loadPoster(context, item.getImgUrl(), (ImageView) convertView.findViewById(R.id.item_poster));
        return convertView;
    }

    /**
     * Loads the poster through Picasso, or shows noimage when the URL is empty.
     */
    static void loadPoster(Context context, String imgUrl, ImageView poster) {
        if (imgUrl == null || imgUrl.equals("")) {
            poster.setImageResource(R.drawable.noimage);
        } else {
            Picasso.with(context).load(imgUrl).into(poster);
        }
    }
}
