package com.obvitix.transitiadriver.baseadapter;

import android.view.View;

import com.obvitix.transitiadriver.R;
import com.obvitix.transitiadriver.view.AutoResizeTextView;

/**
 * Holder for an add-request row; requestContent is the auto-resizing text that
 * RecyclerListAdapter fills in.
 */
public class AddViewHolder extends MainViewHolder {
    View container;
    AutoResizeTextView requestContent;

    public AddViewHolder(View itemView) {
        super(itemView);
        this.container = itemView;
        this.requestContent = itemView.findViewById(R.id.list_item_add_bus_line_content);
    }
}
