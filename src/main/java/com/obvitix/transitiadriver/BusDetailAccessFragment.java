/*
 * Collects a vehicle license number in two parts around a separator label and offers up to four
 * recent licenses from the local database as tappable shortcuts. A valid entry is stored on the
 * current Parse user, and the host activity is asked for screen 5. The same isValidLicenseFormat
 * check guards every way to submit: tapping a recent item, the keyboard Go action, and the
 * floating action button wired in onResume. The owner saved by AccessFragment can switch both
 * inputs to a phone keypad. A true clearAccess preference wipes the inputs on the next resume and
 * is then reset.
 */
package com.obvitix.transitiadriver;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvitix.transitiadriver.baseadapter.CustomGridViewAdapter;
import com.obvitix.transitiadriver.database.BusItemDataSource;
import com.obvitix.transitiadriver.fragments.TrackedFragment;
import com.obvitix.transitiadriver.object.BusItem;
import com.obvitix.transitiadriver.view.ExpandableHeightGridView;
import com.parse.ParseUser;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link BusDetailAccessFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link BusDetailAccessFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BusDetailAccessFragment extends TrackedFragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private final String TAG = "BusDetailAccessFragment";

    /**
     * Maximum number of recent licenses requested from the local database for the shortcut grid.
     */
    private final int LIMIT = 4;
    private Context mContext;

    EditText licenseInputPre, licenseInputPost;
    TextView licenseSymbolTv, recentTv;
    LinearLayout whiteBoxll;
    ParseUser currentUser;

    private String mParam1;
    private String mParam2;

    ArrayList<BusItem> gridArray = new ArrayList<BusItem>();
    ExpandableHeightGridView recentGridView;
    CustomGridViewAdapter customGridViewAdapter;
    private OnFragmentInteractionListener mListener;

    private BusItemDataSource dataSource;

    final static Integer[] notClearEditText = {
            5
    };

    final static Integer[] clearEditText = {
            4,
            6
    };

    public BusDetailAccessFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment BusDetailAccessFragment.
     */
    public static BusDetailAccessFragment newInstance(String param1, String param2) {
        BusDetailAccessFragment fragment = new BusDetailAccessFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_bus_detail_access, container, false);

        mContext = view.getContext();
        // Fetched once per view creation; toSecondAccessFragment writes the chosen license onto
        // this user.
        currentUser = ParseUser.getCurrentUser();
        licenseInputPre = view.findViewById(R.id.bus_detail_license_start);
        licenseSymbolTv = view.findViewById(R.id.bus_detail_dash);
        licenseInputPost = view.findViewById(R.id.bus_detail_license_end);
        recentTv = view.findViewById(R.id.bus_detail_recent_license_tv);
        whiteBoxll = view.findViewById(R.id.bus_detail_whitebox);

        setToolbarTitle(getString(R.string.licenseFragmentTitle));


        SharedPreferences settings = mContext.getSharedPreferences("TransitiaDriver", Context.MODE_PRIVATE);

        // A missing owner yields the literal string "null", which never equals "BMTA", so the
        // default keyboard stays.
        String owner = settings.getString("accessOwner","null");

        // Only the owner value BMTA switches both license parts to a phone-style keypad.
        if(owner.equals("BMTA")){
            licenseInputPre.setInputType(InputType.TYPE_CLASS_PHONE);
            licenseInputPost.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        dataSource = new BusItemDataSource(getActivity());
        // The database is opened only for this single read and closed right after, so it is not
        // held open while the view lives.
        dataSource.open();

        gridArray = dataSource.getUniqueLicenseBusItems(LIMIT);

        dataSource.close();

        // With no recent licenses to tap, focus goes to the first input so the driver can start
        // typing.
        if(gridArray.isEmpty())
        {
            licenseInputPre.requestFocus();
        }

        //Set GridView
        recentGridView = view.findViewById(R.id.bus_detail_recentGridView);
        recentGridView.setExpanded(true);

        customGridViewAdapter = new CustomGridViewAdapter(mContext, R.layout.row_grid, gridArray);
        Timber.d(gridArray.toString());
        recentGridView.setAdapter(customGridViewAdapter);

        customGridViewAdapter.setCustomOnClickListener(new CustomGridViewAdapter.CustomClickListener() {
            @Override
            public void onClickEvent(String license) {
                Timber.d("On Click License: "+license);
                // The tapped license is validated like typed input, and the screen switch is
                // requested before the inputs are filled with its two parts; the length check
                // keeps a one-part result from indexing past the array.
                if (isValidLicenseFormat(license)) {
                    toSecondAccessFragment(license);
                    // split treats the separator label's text as a regular expression, not as
                    // literal text.
                    String[] licenses = license.split("" + licenseSymbolTv.getText());
                    licenseInputPre.setText(licenses[0]);
                    if (licenses.length >= 2) {
                        licenseInputPost.setText(licenses[1]);
                    }
                }
            }
        });


        licenseInputPre.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Focus moves to the second part when the first part's length becomes exactly the
                // configured maximum, so typing that last allowed character jumps ahead
                // automatically.
                if(s.length() == mContext.getResources().getInteger(R.integer.max_pre_license_length))
                {
                    licenseInputPost.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        licenseInputPost.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Go action is handled, and it reports true even when validation fails,
                // so the keyboard's default Go behaviour is suppressed and the user sees the
                // validation toast instead.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    String license = getLicense();
                    if(isValidLicenseFormat(license))
                        toSecondAccessFragment(license);
                    handled = true;
                }

                return handled;
            }
        });

        AndroidUtils.setProperFont(mContext, whiteBoxll, 0);
        AndroidUtils.setProperFont(mContext, recentTv);

        return view;


    }

    public String getLicense()
    {
        // Joins the parts with the separator label's text, the same shape that
        // isValidLicenseFormat splits apart.
        return  licenseInputPre.getText().toString()+ licenseSymbolTv.getText() + licenseInputPost.getText();
    }

    /**
     * Accepts a license only when it splits into exactly two parts with no spaces, where the first
     * has 2 or 3 characters and the second exactly 4. With S as the separator, "AB"+S+"1234"
     * passes, "A"+S+"1234" fails the first-part length and "AB"+S+"123" fails the second. Each
     * failure shows the check_license toast once.
     */
    public boolean isValidLicenseFormat(String license)
    {
        boolean valid = false;
        // split drops trailing empty strings, so an empty second part gives one element and fails
        // the count check. An empty first part stays as "" and is caught in the loop. Two
        // separators give three parts.
        String[] licenses = license.split("" + licenseSymbolTv.getText());
        Timber.d("License String: "+license+" "+licenses.length);
        if(licenses.length!=2){
            showToast(getString(R.string.check_license));
        }
        else{
            valid = true;
            for(int i = 0;i<licenses.length;i++){
                Timber.d("License String: ["+licenses[i]+"]");
                // The break stops at the first bad part, so one invalid license never shows more
                // than one toast.
                if(licenses[i].equals("") || licenses[i].contains(" ")){
                    valid = false;
                    showToast(getString(R.string.check_license));
                    break;
                }
                else{
                    if(i==0){
                        if(licenses[i].length()<2 || licenses[i].length()>3) {
                            valid = false;
                            showToast(getString(R.string.check_license));
                            break;
                        }
                    }
                    else if(i==1){
                        if(licenses[i].length()!=4) {
                            valid = false;
                            showToast(getString(R.string.check_license));
                            break;
                        }
                    }
                }
            }

        }
        return valid;

    }

    public void toSecondAccessFragment(String license) {
        // saveEventually queues the save to be sent when a connection is available, so the screen
        // switch below does not wait on the network.
        currentUser.put("lastLicense",license);

        currentUser.saveEventually();

        showFragment(5, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Timber.d("onAttach");
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences settings = mContext.getSharedPreferences("TransitiaDriver", Context.MODE_PRIVATE);

        // Acts as a one-shot request: after the inputs are cleared, the flag is written back as
        // false and committed so the next resume keeps the text.
        if(settings.getBoolean("clearAccess",false) == true)
        {
            licenseInputPre.setText("");
            licenseInputPost.setText("");
            SharedPreferences.Editor editor = settings.edit();

            editor.putBoolean("clearAccess", false);

            editor.commit();
        }
        // The button belongs to the host activity and is null when detached; setting its listener
        // on every resume replaces whatever handler was there, so while this screen is shown the
        // button submits this screen's license.
        FloatingActionButton addButton = getFloatingActionButton();

        Timber.d("Set Add Button");
        if(addButton != null)
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String license = getLicense();
                    if(isValidLicenseFormat(license)==true)
                        toSecondAccessFragment(license);
                }
            });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the forwarding methods below do nothing, or return null, once detached.
        mListener = null;
    }

    protected void showToast(CharSequence text) {
        // Uses the hosting activity as the toast's context.
        Toast.makeText(getActivity(),text,Toast.LENGTH_SHORT).show();
    }

    public void showFragment(int fragmentIndex, boolean addToBackStack)
    {
        if(mListener != null)
            mListener.showFragment(fragmentIndex, addToBackStack);
    }

    public CoordinatorLayout getCoordinatorLayout()
    {
        return mListener != null ? mListener.getCoordinatorLayout() : null;
    }

    public FloatingActionButton getFloatingActionButton()
    {
        return mListener != null ? mListener.getFloatingActionButton() : null;
    }

    public void setToolbarTitle(String title)
    {
        if(mListener != null)
            mListener.setToolbarTitle(title);
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        void showFragment(int fragmentID, boolean addtoBackStack);
        CoordinatorLayout getCoordinatorLayout();
        FloatingActionButton getFloatingActionButton();

        void setToolbarTitle(String title);
    }

}
