/*
 * Lets a driver pick a bus line. Typing in the edit box searches the locally stored line records,
 * and an empty box shows the lines of recently stored bus items. onCreateView wires up the list,
 * the search box and item taps, then loads the recent items and matches them against the cached
 * line list. Search results and the recent list both replace listArray and hand it to the shared
 * adapter, so whichever ran last decides what the list shows. Tapping a row of view type 0 saves
 * that line on the current Parse user before moving on through the host activity, which must
 * implement OnFragmentInteractionListener.
 */
package com.obvitix.transitiadriver;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvitix.transitiadriver.baseadapter.RecyclerItemClickListener;
import com.obvitix.transitiadriver.baseadapter.RecyclerListAdapter;
import com.obvitix.transitiadriver.database.BusItemDataSource;
import com.obvitix.transitiadriver.database.LineInfoItemDataSource;
import com.obvitix.transitiadriver.fragments.TrackedFragment;
import com.obvitix.transitiadriver.object.BusItem;
import com.obvitix.transitiadriver.object.LineInfo;
import com.obvitix.transitiadriver.object.LineInfoComparator;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Collections;

import timber.log.Timber;

public class BusDetailSecondAccessFragment extends TrackedFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private final String TAG = BusDetailSecondAccessFragment.class.getSimpleName();
    private Context mContext;
    private OnFragmentInteractionListener mListener;

    private String mParam1;
    private String mParam2;

    ParseUser currentUser;
    BusItemDataSource busItemDataSource;
    /**
     * Unique bus items from the local store, requested with RECENT_LIMIT; fetchRecentLine fills
     * this list and setAsRecentLine reads it.
     */
    private ArrayList<BusItem> recentBusData = new ArrayList<BusItem>();
    final int RECENT_LIMIT = 10;

    LineInfoItemDataSource lineInfoItemDataSource;
    /**
     * Static, so the line list loaded from the local store outlives this fragment instance; it is
     * read from the store again only while it is empty.
     */
    private static ArrayList<LineInfo> allLineInfo = new ArrayList<LineInfo>();
    /**
     * Rows currently given to the adapter; each search or recent-lines pass replaces this list
     * rather than clearing it.
     */
    private static ArrayList<LineInfo> listArray = new ArrayList<LineInfo>();
    EditText busLineACEdit;
    String[] searchArr = new String[0];

    private TextView mTitle;
    private LinearLayout whiteBoxll;


    //to show good looking list
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerListAdapter mAdapter;
    private int layout_height;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment BusDetailSecondAccessFragment.
     */
    public static BusDetailSecondAccessFragment newInstance(String param1, String param2) {
        BusDetailSecondAccessFragment fragment = new BusDetailSecondAccessFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // The arguments go into a Bundle so they survive re-creation of the fragment; onCreate
        // reads them back.
        fragment.setArguments(args);
        return fragment;
    }

    public BusDetailSecondAccessFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built with the plain constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bus_detail_second_access, container, false);
        // This context is used later by the adapter, the toasts and the shared-preference reads.
        mContext = view.getContext();

        currentUser = ParseUser.getCurrentUser();

        // Each data source is opened and closed around every single query rather than held open
        // for the view's lifetime.
        busItemDataSource = new BusItemDataSource(getActivity());
        lineInfoItemDataSource = new LineInfoItemDataSource(getActivity());

        setToolbarTitle(getString(R.string.busFragmentTitle));

        busLineACEdit = view.findViewById(R.id.bus_detail_busline);

        mTitle = view.findViewById(R.id.bus_detail_recentbus_tv);


        whiteBoxll = view.findViewById(R.id.bus_detail_second_whitebox);

        //more nice looking list
        mRecyclerView = view.findViewById(R.id.recycler_listview);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(mContext);

        ((LinearLayoutManager) mLayoutManager).setSmoothScrollbarEnabled(true);


        mRecyclerView.setLayoutManager(mLayoutManager);

        layout_height = mRecyclerView.getLayoutManager().getHeight();

        Log.i("QuestLogFragment", "Layout Height: " + layout_height);

        // The adapter starts with whatever listArray holds, which can be rows left by an earlier
        // instance because the field is static; setAsRecentLine replaces them before the view is
        // returned.
        mAdapter = new RecyclerListAdapter(mContext, listArray);
        mRecyclerView.setAdapter(mAdapter);
        busLineACEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action runs the query and hides the keyboard; for any
                // other action it returns false, so default handling continues.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String busLine = busLineACEdit.getText().toString();
                    searchForLine(busLine);
                    // Hiding the keyboard needs a window token, which is only available when some
                    // view has focus.
                    View currentFocus = getActivity().getCurrentFocus();
                    if (currentFocus != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                    handled = true;
                }
                return handled;
            }
        });

        busLineACEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Clearing the box brings back the recent list; any other text reruns the search
                // on every keystroke, so the list follows the text as it is typed.
                if (s.toString().equals("")) {
                    mTitle.setText(R.string.recent_bus);
                    setAsRecentLine();
                } else {
                    searchForLine(s.toString());
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        mRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(mContext, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Rows of any view type other than 0 are ignored on tap.
                        int type = mAdapter.getItemViewType(position);
                        final LineInfo lineInfo = mAdapter.getItem(position);
                        switch (type) {
                            case 0:
                                toLocationFragment(lineInfo);
                                break;
                        }
                    }
                })
        );


        //set font
        AndroidUtils.setProperFont(mContext, whiteBoxll, 0);
        AndroidUtils.setProperFont(mContext, mTitle);

        //load and show recent lines
        fetchRecentLine();
        setAsRecentLine();

        // With no recent items, the box takes focus so the driver can start typing straight away.
        if (recentBusData.isEmpty()) {
            busLineACEdit.requestFocus();
        }

        return view;
    }

    /**
     * Opens the bus store, asks it for unique items using RECENT_LIMIT, and closes it again; the
     * result replaces recentBusData.
     */
    public void fetchRecentLine() {
        busItemDataSource.open();
        recentBusData = busItemDataSource.getUniqueBusItems(RECENT_LIMIT);
        busItemDataSource.close();

    }

    /**
     * Builds the recent list by matching the line id of each recent bus item against the cached
     * line list, keeping the order of recentBusData. The inner break keeps only the first match
     * for each item, and an item whose id matches no line adds no row. For example, recent ids [B,
     * A] against lines [A, B, C] give the rows [B, A].
     */
    public void setAsRecentLine() {
        listArray = new ArrayList<LineInfo>();

        // The line list is loaded lazily on first use and then reused, because the static field
        // keeps it.
        if (allLineInfo.isEmpty()) {
            lineInfoItemDataSource.open();
            allLineInfo = lineInfoItemDataSource.getAllLineInfos();
            lineInfoItemDataSource.close();
        }

        for (BusItem busItem : recentBusData) {
            String objectId = busItem.toLineInfo().getObjectId();
            for (LineInfo lineInfo : allLineInfo) {
                if (objectId.equals(lineInfo.getObjectId())) {
                    listArray.add(lineInfo);
                    break;
                }
            }
        }

        // The adapter gets the new list through setData and then a single full refresh.
        mAdapter.setData(listArray);
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Queries the line store for the typed text, sorts the hits with LineInfoComparator and shows
     * them under the search-result title. An empty string is ignored, so the text watcher's recent
     * list is not overwritten. The order is setData, then addAdder with the typed text when
     * nothing matched, then one notifyDataSetChanged that covers both.
     */
    public void searchForLine(String line) {
        if (!line.equals("")) {
            mTitle.setText(R.string.search_result);

            lineInfoItemDataSource.open();
            listArray = lineInfoItemDataSource.searchForLineWithString(line);
            lineInfoItemDataSource.close();

            Timber.d("List Size: " + listArray.size());

            Collections.sort(listArray, new LineInfoComparator());

            mAdapter.setData(listArray);

            if (listArray.isEmpty()) {
                mAdapter.addAdder(line);
            }

            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores the line's Thai and English names on the Parse user. When the background save calls
     * back without an error, it records a BusItem locally, resets the location flags and shows
     * fragment 6; on an error it shows the error and stays. Without a line it does nothing.
     */
    public void toLocationFragment(final LineInfo lineInfo) {
        if (lineInfo == null) {
            return;
        }
        // The progress dialog stays up until the save callback runs, on both the error path and
        // the success path.
        showProgressDialog("", "Contacting Server");
        // The Thai name goes under lastLineNo and the English name under lastLineNoEN on the user
        // record.
        currentUser.put("lastLineNo", lineInfo.getNameTH());
        currentUser.put("lastLineNoEN", lineInfo.getNameEN());
        currentUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // On a failed save, only the dialog is closed and the error message is shown;
                // nothing is stored locally and no navigation happens.
                if (e != null) {
                    dismissProgressDialog();
                    Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                BusItem busItem = new BusItem(lineInfo, currentUser.getString("lastLicense"), currentUser);
                busItemDataSource.open();
                // Storing this item is what lets the chosen line appear in the recent list the
                // next time fetchRecentLine runs.
                busItemDataSource.createBusItem(busItem);
                busItemDataSource.close();

                resetAllLocationStatus();
                dismissProgressDialog();

                showFragment(6, false);
                // Setting the text also fires the text watcher, which runs a search for the Thai
                // name.
                busLineACEdit.setText(lineInfo.getNameTH());
            }
        });

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity that does not implement the listener fails here with a
            // ClassCastException that names the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A true CLEAR_SECOND_ACCESS flag in preferences asks for the box to be emptied once, and
        // the flag is reset right away so later resumes keep the text. Emptying the box fires the
        // text watcher, which brings back the recent list.
        SharedPreferences settings = mContext.getSharedPreferences(Constants.PREFS_NAME, 0);
        boolean needClear = settings.getBoolean(Constants.CLEAR_SECOND_ACCESS, false);
        if (needClear) {
            busLineACEdit.setText("");
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(Constants.CLEAR_SECOND_ACCESS, false);
            editor.commit();
        }


        Timber.d("Set Add Button");
        // The button comes from the host and is null when no host is attached.
        FloatingActionButton addButton = getFloatingActionButton();
        if (addButton != null) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toLocationFragment(null);
                }
            });

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Every wrapper below checks mListener, so calls made after detach do nothing.
        mListener = null;
    }

    /**
     * Sets five location flags to false in a single commit; this runs after a new line is saved,
     * before moving on.
     */
    public void resetAllLocationStatus() {
        SharedPreferences settings = mContext.getSharedPreferences(Constants.PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(Constants.INTERRUPT, false);
        editor.putBoolean(Constants.HASLOCATION, false);
        editor.putBoolean(Constants.ONLINE, false);
        editor.putBoolean(Constants.PRESS_START, false);
        editor.putBoolean(Constants.PRESS_STOP, false);
        editor.commit();
    }

    /**
     * This and the following helpers forward to the host activity and quietly skip the call when
     * no host is attached.
     */
    public void showFragment(int fragNo, boolean addBackStack) {
        if (mListener != null) {
            mListener.showFragment(fragNo, addBackStack);
        }
    }

    public CoordinatorLayout getCoordinatorLayout() {
        return mListener != null ? mListener.getCoordinatorLayout() : null;
    }

    public FloatingActionButton getFloatingActionButton() {
        return mListener != null ? mListener.getFloatingActionButton() : null;
    }

    public void setToolbarTitle(String title) {
        if (mListener != null) {
            mListener.setToolbarTitle(title);
        }
    }

    public void showProgressDialog(String title, String msg) {
        if (mListener != null) {
            mListener.showProgressDialog(title, msg);
        }
    }

    public void dismissProgressDialog() {
        if (mListener != null) {
            mListener.dismissProgressDialog();
        }
    }

    /**
     * Services the host activity provides: navigation by fragment number, the toolbar title, the
     * progress dialog, and the shared coordinator layout and floating button.
     */
    public interface OnFragmentInteractionListener {
        CoordinatorLayout getCoordinatorLayout();

        FloatingActionButton getFloatingActionButton();

        void showFragment(int fragNo, boolean addBackStack);

        void setToolbarTitle(String title);

        public void showProgressDialog(String title, String msg);

        public void dismissProgressDialog();
    }

}
