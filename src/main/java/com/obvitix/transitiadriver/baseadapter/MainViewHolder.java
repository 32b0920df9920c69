/*
 * Common base that lets RecyclerListAdapter return either row holder from one adapter type.
 */
package com.obvitix.transitiadriver.baseadapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class MainViewHolder extends RecyclerView.ViewHolder {
    public MainViewHolder(View itemView) {
        super(itemView);
    }
}
