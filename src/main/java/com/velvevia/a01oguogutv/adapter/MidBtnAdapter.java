/*
 * Shows each string of the list as one item_button row.
 */
package com.velvevia.a01oguogutv.adapter;

import android.view.View;
import android.widget.TextView;

import com.velvevia.a01oguogutv.R;

import java.util.ArrayList;

/**
 * One button-like row per label. The rows are plain TextViews, so a tap reaches the ListView's
 * OnItemClickListener.
 */
public class MidBtnAdapter extends RowAdapter<String> {
    public MidBtnAdapter(ArrayList<String> labels) {
        super(labels, R.layout.item_button);
    }

    /**
     * The cast holds only while item_button's root view is a TextView; getItem returns the label
     * itself, which the tests read back as text.
     */
    @Override
    void bind(View row, String label) {
        ((TextView) row).setText(label);
    }
}
