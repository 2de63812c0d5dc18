package com.lorlabex.tools.widget.recyclerview;

import android.view.View;

/**
 * Hears a click on a view of a list item: the item's holder, the clicked view and the position.
 */
public interface OnItemClickListener {
    void onItemClick(KGHolder holder, View view, int position);
}
