package com.brinovik.app.android.utils.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Item click callbacks of the chat list.
 */
public class ItemClickSupport {

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }
}
