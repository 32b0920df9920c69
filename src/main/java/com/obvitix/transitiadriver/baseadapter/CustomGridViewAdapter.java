/*
 * Binds a list of BusItem objects to a grid, showing each item's license number on a Button and
 * passing taps to a replaceable CustomClickListener. getView reuses recycled rows through a
 * RecordHolder stored as the row's tag, so inflation and view lookup happen once per row view. The
 * listener field is read when a tap happens, so a listener set through setCustomOnClickListener
 * after binding still receives later taps.
 */
package com.obvitix.transitiadriver.baseadapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.obvitix.transitiadriver.AndroidUtils;
import com.obvitix.transitiadriver.R;
import com.obvitix.transitiadriver.object.BusItem;

import java.util.ArrayList;

public class CustomGridViewAdapter extends ArrayAdapter<BusItem> {
    Context context;
    int layoutResourceId;
    ArrayList<BusItem> data = new ArrayList<>();
    public CustomClickListener mListener;

    public interface CustomClickListener {
        void onClickEvent(String license);
    }
    public CustomGridViewAdapter(Context context, int layoutResourceId, ArrayList<BusItem> data) {
        super(context, layoutResourceId, data);
        // A no-op listener is installed so that taps made before setCustomOnClickListener is
        // called do nothing instead of dereferencing null.
        this.mListener = new CustomClickListener() {

            @Override
            public void onClickEvent(String license) {
            }
        };
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RecordHolder holder = null;

        if(row == null)
        {
            // The cast requires the adapter's context to be an Activity; any other Context throws
            // ClassCastException here.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new RecordHolder();
            holder.txtTitle = row.findViewById(R.id.item_text);
            holder.txtTitle.setFocusable(false);
            holder.txtTitle.setClickable(false);

            row.setTag(holder);
        }
        else
        {

            holder = (RecordHolder)row.getTag();
        }
        Log.i("GridAdapter", "Position: " + position + " Data: " + data.get(position));
        final BusItem item = data.get(position);
        holder.txtTitle.setText(item.getLicenseNo());

        // A new listener is attached on every bind and captures this position's item, so a
        // recycled Button reports the license of the row it now shows.
        holder.txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Concatenating with an empty string turns a null license into the text null
                // instead of passing null on.
                mListener.onClickEvent(item.getLicenseNo() + "");
            }
        });
        AndroidUtils.setProperFont(context, holder.txtTitle, 0);

        return row;

    }

    public void setCustomOnClickListener(CustomClickListener listener) {
        this.mListener = listener;
    }

    static class RecordHolder {
        Button txtTitle;
    }

    @Override
    public BusItem getItem(int position) {
        return data.get(position);
    }

}
