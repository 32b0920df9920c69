/*
 * Shows a list of LineInfo entries in a RecyclerView, using two row layouts chosen by each entry's
 * add-view flag. getItemViewType maps that flag to TYPE_ADD or TYPE_NORMAL. onCreateViewHolder
 * inflates the matching layout and holder, and onBindViewHolder casts the holder back by its view
 * type to fill it. The list is held by reference and shared with the caller, so the add, remove
 * and setData methods change the caller's list and then notify the RecyclerView.
 */
package com.obvitix.transitiadriver.baseadapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.obvitix.transitiadriver.AndroidUtils;
import com.obvitix.transitiadriver.R;
import com.obvitix.transitiadriver.object.LineInfo;

import java.util.ArrayList;

public class RecyclerListAdapter extends RecyclerView.Adapter<MainViewHolder> {

    ArrayList<LineInfo> data = new ArrayList<>();
    Context context;

    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_ADD = 1;

    /**
     * Highest position animated so far; starting at -1 lets position 0 animate first.
     */
    private int lastPosition = -1;


    public RecyclerListAdapter(Context context, ArrayList<LineInfo> data) {
        this.data = data;
        this.context = context;

    }

    @Override
    public MainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MainViewHolder holder = null;
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        ViewGroup vNormal;
        switch (viewType) {
            case TYPE_NORMAL:

                vNormal = (ViewGroup) mInflater.inflate(R.layout.bus_list_element, parent, false);
                holder = new LineViewHolder(vNormal);
                break;
            case TYPE_ADD:

                ViewGroup vAdd = (ViewGroup) mInflater.inflate(R.layout.add_list_element, parent, false);
                holder = new AddViewHolder(vAdd);
                break;
            default: {
                vNormal = (ViewGroup) mInflater.inflate(R.layout.bus_list_element, parent, false);
                holder = new LineViewHolder(vNormal);
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(MainViewHolder holder, int position) {
        LineInfo item = data.get(position);
        // The holder's own view type decides the cast, and it always matches because
        // onCreateViewHolder built the holder from the same type value.
        switch (holder.getItemViewType()) {
            case TYPE_NORMAL:
                LineViewHolder lineViewHolder = (LineViewHolder) holder;
                lineViewHolder.txtTitle.setText(item.getNameTH());
                lineViewHolder.txtDescription.setText(item.getDetail());
                AndroidUtils.setProperFont(context, lineViewHolder.txtTitle, 0);
                AndroidUtils.setProperFont(context, lineViewHolder.txtDescription);
                break;
            case TYPE_ADD:
                AddViewHolder addViewHolder = (AddViewHolder) holder;

                AndroidUtils.setProperFont(context, addViewHolder.requestContent);
                // Add rows show the request_add_line string, then a space, then the entry's NameTH
                // value.
                addViewHolder.requestContent.setText(
                        context.getString(R.string.request_add_line) + " " + item.getNameTH());
                break;
            default:
                LineViewHolder lineViewHolderDefault = (LineViewHolder) holder;
                lineViewHolderDefault.txtTitle.setText(item.getNameTH());
                lineViewHolderDefault.txtDescription.setText(item.getDetail());
                break;
        }
        Log.i("RecyclerAdapter", "Position: " + position);

    }

    /**
     * Slides a row in from the left only when its position is greater than every position animated
     * before, so scrolling back up does not replay the animation; for example, after positions 0
     * to 5 have animated, binding position 3 again does nothing.
     */
    private void setAnimation(final View viewToAnimate, final int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        boolean isAddView = data.get(position).isAddView();
        return isAddView ? TYPE_ADD : TYPE_NORMAL;
    }

    public LineInfo getItem(int position) {
        return data.get(position);
    }

    public void remove(int position) {
        data.remove(position);
        // notifyItemRemoved, rather than a full refresh, lets the RecyclerView animate just that
        // row; an out-of-range position throws from the list before any notification.
        notifyItemRemoved(position);
    }
    /**
     * Appends an add-request row named by line to the end; notifyDataSetChanged rebinds every row.
     */
    public void addAdder(String line) {
        LineInfo busAdder = new LineInfo();
        busAdder.setNameTH(line);
        // Setting the add-view flag makes getItemViewType return TYPE_ADD, so this entry is drawn
        // with the add layout.
        busAdder.setAddView(true);
        data.add(busAdder);
        notifyDataSetChanged();
    }

    public void add(int position, LineInfo item) {

        data.add(position, item);
        notifyItemInserted(position);
    }

    public void add(ArrayList<LineInfo> item) {
    }
    public void setData(ArrayList<LineInfo> data) {
        // Replaces the list reference instead of copying it, so later changes the caller makes to
        // this list appear after the next notify.
        this.data = data;
        notifyDataSetChanged();
    }

}
