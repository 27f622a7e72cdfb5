/*
 * Adds nothing to MidBtnAdapter; each label still becomes one item_button row.
 */
package com.velvevia.a01oguogutv.adapter;

import java.util.ArrayList;

/**
 * The link buttons of the drama list screens: the same rows as MidBtnAdapter.
 */
public class DramaBtnAdapter extends MidBtnAdapter {
    public DramaBtnAdapter(ArrayList<String> labels) {
        super(labels);
    }
}
