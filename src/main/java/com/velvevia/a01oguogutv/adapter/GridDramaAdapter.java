/*
 * Fills each grid cell of the given layout with the item's title, second line and poster. Its
 * static loadPoster is shared with ListDramaAdapter, so both adapters follow the same empty-URL
 * rule.
 */
package com.velvevia.a01oguogutv.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.velvevia.a01oguogutv.R;
import com.velvevia.a01oguogutv.item.GridDramaItem;

import java.util.ArrayList;

/**
 * Grid cells of the given layout: poster, title and the episode or view count line.
 */
public class GridDramaAdapter extends RowAdapter<GridDramaItem> {
    public GridDramaAdapter(Context context, ArrayList<GridDramaItem> items, int layout) {
        // The context is not kept, because RowAdapter inflates rows from the parent view's
        // context.
        super(items, layout);
    }

    @Override
    void bind(View row, GridDramaItem item) {
        ((TextView) row.findViewById(R.id.item_title)).setText(item.getTitle());
        ((TextView) row.findViewById(R.id.item_episode)).setText(item.getEpisode());
        loadPoster(item.getImgUrl(), row.findViewById(R.id.item_poster));
    }

    /**
     * Loads the poster through Picasso, or shows noimage when the URL is empty.
     */
    static void loadPoster(String imgUrl, ImageView poster) {
        // Null and "" both fall back to the noimage drawable, so Picasso is never handed an empty
        // path.
        if (imgUrl == null || imgUrl.equals("")) {
            poster.setImageResource(R.drawable.noimage);
        } else {
            Picasso.with(poster.getContext()).load(imgUrl).into(poster);
        }
    }
}
