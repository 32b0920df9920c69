/*
 * Holds the title and description text views of a normal bus-line row, looked up once so that
 * RecyclerListAdapter can fill them on each bind.
 */
package com.obvitix.transitiadriver.baseadapter;

import android.view.View;
import android.widget.TextView;

import com.obvitix.transitiadriver.R;

public class LineViewHolder extends MainViewHolder {
    TextView txtTitle;
    TextView txtDescription;
    View container;

    public LineViewHolder(View itemView) {
        super(itemView);
        this.container = itemView;
        this.txtTitle = itemView.findViewById(R.id.list_item_bus_line);
        this.txtDescription = itemView.findViewById(R.id.list_item_bus_detail);
    }
}
