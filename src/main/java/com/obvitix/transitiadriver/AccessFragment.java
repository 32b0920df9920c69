/*
 * Gates the app behind an access code: the typed code is looked up in the Parse class AccessCode,
 * and a match that has not expired is saved to the TransitiaDriver preferences before the host
 * activity is asked for the next screen. The confirm button builds an OR of two queries, one for
 * an expiry not yet passed and one for no expiry at all. It runs them in the background while a
 * non-cancelable progress dialog blocks input. Navigation and toolbar changes go through the host
 * activity, which onAttach requires to implement OnFragmentInteractionListener; after onDetach
 * those calls are skipped.
 */
package com.obvitix.transitiadriver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obvitix.transitiadriver.fragments.TrackedFragment;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link AccessFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link AccessFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AccessFragment extends TrackedFragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private final String TAG = "AccessFragment";

    private EditText codeET;
    private Button confirmBtn;
    private Button contactTv;

    private Context mContext;
    private ProgressDialog progressDialog;


    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public AccessFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment AccessFragment.
     */
    public static AccessFragment newInstance(String param1, String param2) {
        AccessFragment fragment = new AccessFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_access, container, false);

        // Kept in a field because the click handler and the Parse callback use it later for
        // toasts, preferences and the dialog; it is only set once the view exists.
        mContext = view.getContext();

        codeET = (EditText) view.findViewById(R.id.codeEditText);
        // Works here because onAttach, which sets mListener, runs before onCreateView; without a
        // listener the title is not changed.
        setToolbarTitle(getString(R.string.accessFragmentTitle));

        contactTv =(Button)view.findViewById(R.id.access_contact);

        confirmBtn = (Button) view.findViewById(R.id.code_contactBtn);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeET.getText() + "";
                // Whitespace-only input is rejected, but the untrimmed text is what gets queried,
                // so any leading or trailing spaces must match the stored code exactly.
                if(code.trim().equals(""))
                {
                    Toast.makeText(mContext,"Please fill in correct code",Toast.LENGTH_SHORT).show();
                }
                else{
                    showProgressDialog("","Loading...");
                    ParseQuery<ParseObject> query1 = ParseQuery.getQuery("AccessCode");
                    query1.whereEqualTo("code",code);
                    // The expiry is compared against getCurrentUTCTime rather than the plain
                    // current time.
                    query1.whereGreaterThanOrEqualTo("expiredAt",getCurrentUTCTime());
                    Timber.d(getCurrentUTCTime().toString());

                    ParseQuery<ParseObject> nullExpired = ParseQuery.getQuery("AccessCode");
                    nullExpired.whereEqualTo("code",code);
                    // A code with no expiredAt counts as never expiring; the greater-or-equal test
                    // above does not match a missing value, so this second query covers those
                    // codes.
                    nullExpired.whereEqualTo("expiredAt",null);

                    List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
                    queries.add(query1);
                    queries.add(nullExpired);

                    // The combined query matches a document that satisfies either query, and
                    // getFirstInBackground returns at most one of them.
                    ParseQuery<ParseObject> query5 = ParseQuery.or(queries);


                    query5.getFirstInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            // The dialog was created by showProgressDialog just before the query
                            // started, and it is dismissed on both outcomes.
                            if(progressDialog.isShowing())
                            {
                                progressDialog.dismiss();
                            }
                            // A null object stands for both "no matching code" and a failed
                            // request; e is not inspected, so a network error shows the same
                            // message as a wrong code.
                            if (object == null) {
                                Timber.d("The getFirst request failed.");

                                Toast.makeText(mContext,"Wrong or Expired Code",Toast.LENGTH_SHORT).show();

                            } else {
                                Timber.d("Retrieved the object.");
                                // BusDetailAccessFragment reads accessOwner from this same
                                // preferences file to choose its keyboard type.
                                SharedPreferences settings = mContext.getSharedPreferences("TransitiaDriver", Context.MODE_PRIVATE);

                                SharedPreferences.Editor editor = settings.edit();

                                editor.putString("accessCode", object.getString("code"));

                                editor.putString("accessOwner", object.getString("owner"));

                                // commit writes synchronously, so the values are stored before the
                                // next screen can read them.
                                editor.commit();
                                Toast.makeText(mContext,"Welcome "+object.getString("owner"),Toast.LENGTH_SHORT).show();
                                // Keeps a copy of the matched code in the Parse local datastore.
                                object.pinInBackground();

                                // Screen index 1 is interpreted by the host activity; false asks
                                // it not to put this switch on the back stack.
                                showFragment(1,false);
                            }
                        }
                    });
                }
            }
        });

        AndroidUtils.setProperFont(mContext,codeET, 3);
        AndroidUtils.setProperFont(mContext,confirmBtn, 1);
        AndroidUtils.setProperFont(mContext,contactTv, 4);
        return view;
    }
    /**
     * Formats the current time as GMT wall-clock text and parses that text back in the device
     * zone, so the returned Date's local reading equals the current GMT time. Example: on a device
     * at UTC+7 at 14:00 local, the text reads 07:00, and the result is 07:00 local, seven hours
     * before now. If parsing fails, it falls back to the real current time.
     */
    private Date getCurrentUTCTime()
    {
        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));

        //Local time zone
        SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
        Date date;
        //Time in GMT
        try {
            date = dateFormatLocal.parse( dateFormatGmt.format(new Date()) );

        } catch (java.text.ParseException e) {
            e.printStackTrace();
            date = new Date();
        }
        return date;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that lacks the interface fails at attach time with a message naming the
            // activity, instead of failing later at the first callback.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the forwarding methods below do nothing, or return null, once the fragment is
        // detached.
        mListener = null;
    }

    public void showFragment(int fragmentIndex, boolean addToBackStack)
    {
        if(mListener != null)
            mListener.showFragment(fragmentIndex, addToBackStack);
    }

    public CoordinatorLayout getCoordinatorLayout()
    {
        // Returns null when no activity is attached, so callers must check the result.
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

    /**Set title, message and show this progress dialog.*/
    private void showProgressDialog(String title, String message) {
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        // Non-cancelable so the user cannot dismiss it while the query runs; only the query
        // callback dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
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
