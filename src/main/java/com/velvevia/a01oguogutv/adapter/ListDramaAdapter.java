/*
 * Binds a ListDramaItem's title and poster into each row of the layout it is given. It borrows
 * GridDramaAdapter.loadPoster, so a missing poster URL shows noimage.
 */
package com.velvevia.a01oguogutv.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.velvevia.a01oguogutv.R;
import com.velvevia.a01oguogutv.item.ListDramaItem;

import java.util.ArrayList;

/**
 * List rows of the given layout: poster and title.
 */
public class ListDramaAdapter extends RowAdapter<ListDramaItem> {
    public ListDramaAdapter(Context context, ArrayList<ListDramaItem> items, int layout) {
        // The context argument is unused; rows come from the parent's context.
        super(items, layout);
    }

    @Override
    void bind(View row, ListDramaItem item) {
        ((TextView) row.findViewById(R.id.item_title)).setText(item.getTitle());
        GridDramaAdapter.loadPoster(item.getImgUrl(), row.findViewById(R.id.item_poster));
    }
}
