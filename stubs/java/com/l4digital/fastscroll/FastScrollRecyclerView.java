package com.l4digital.fastscroll;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Stand-in for the unserved fast-scroll list: a RecyclerView with a scroll bar; its adapter names
 * the sections through FastScroller.SectionIndexer.
 */
public class FastScrollRecyclerView extends RecyclerView {

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(true);
    }
}
