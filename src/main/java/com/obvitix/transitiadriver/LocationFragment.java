/*
 * Shows the driver the state of a background LocationTrackingService and sends start, stop and
 * back commands to it. On view creation it marks "appTerminate" in preferences and creates two
 * local broadcast receivers, one for status events and one for elapsed time, plus a
 * ServiceBroadcast sender. It then binds the views, fills them from the latest stored bus item,
 * registers the receivers, restarts the service and shows a loading dialog that later status
 * events dismiss. Each status callback sets the status label and its background, the time colour,
 * and whether start, stop and back are enabled or visible, so the controls follow what the service
 * reports. Navigation, the floating button and progress dialogs go through the host activity,
 * which must implement OnFragmentInteractionListener.
 */
package com.obvitix.transitiadriver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvitix.transitiadriver.database.BusItemDataSource;
import com.obvitix.transitiadriver.fragments.TrackedFragment;
import com.obvitix.transitiadriver.object.BusItem;
import com.obvitix.transitiadriver.services.v1.LocationTrackingService;
import com.obvitix.transitiadriver.services.v2.ServiceBroadcast;
import com.obvitix.transitiadriver.services.v1.ServiceBroadcastReceiver;
import com.obvitix.transitiadriver.services.v1.ServiceBroadcastReceiverListener;
import com.obvitix.transitiadriver.services.v2.TimerBroadcastReceiver;
import com.obvitix.transitiadriver.services.v2.TimerBroadcastReceiverListener;
import com.obvitix.transitiadriver.view.AutoResizeTextView;
import com.parse.ParseUser;

import timber.log.Timber;

public class LocationFragment extends TrackedFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private final String TAG = "LocationFragment";

    /**
     * Opened and closed around the single read in setupInitialStatus.
     */
    BusItemDataSource busItemDataSource;

    private ImageButton startBtn, stopBtn;
    private ImageView arrowImg;
    /**
     * The text of statusTv also acts as state: the start button compares it with the ready string
     * to decide whether to show connecting at once.
     */
    private AutoResizeTextView startStationTv, licenseTv, busLineTv, timeTv, statusTv;
    private TextView stopStationTv, backTv;

    private String mParam1;
    private String mParam2;
    private Context mContext;
    private OnFragmentInteractionListener mListener;

    /**
     * Carries integer codes to the service: 100 from start, 101 from stop and 102 from back.
     */
    private ServiceBroadcast serviceBroadcast;
    /**
     * Both receivers built here are replaced in setupMessageReciever and setupTimerReceiver before
     * registration, so only the configured instances receive broadcasts.
     */
    private ServiceBroadcastReceiver mMessageReceiver = new ServiceBroadcastReceiver();
    private TimerBroadcastReceiver mTimerReceiver = new TimerBroadcastReceiver();
    /**
     * Holds the last settings alert, so onNoGPS does not open a second one while it shows, and
     * onDestroyView can dismiss it.
     */
    private AlertDialog mDialog;

    /**
     * Minimum time between GPS updates passed to requestLocationUpdates, with a minimum distance
     * of 0.
     */
    private int mUpdateIntervalInMillis = 5000;
    public LocationManager locationManager;
    /**
     * Assigned only by setupGpsListener.
     */
    private GPSStatusCustom mGPSStatusCustom;
    public LocationFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LocationFragment.
     */
    public static LocationFragment newInstance(String param1, String param2) {
        // Storing the values in the arguments Bundle lets the framework restore them when it
        // recreates the fragment; onCreate reads them back.
        LocationFragment fragment = new LocationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the empty constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_location, container, false);
        // This context is shared by the preferences, receivers, broadcast sender, alerts and
        // toasts below.
        mContext = view.getContext();

        // Mode 0 is private access. commit writes synchronously, so the flag is stored before the
        // service is restarted further down.
        SharedPreferences settings = mContext.getSharedPreferences("TransitiaDriver", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("appTerminate", true);
        editor.commit();

        // The receivers and sender are built first, but their callbacks only touch views once
        // broadcasts arrive after registration below. setupInitialStatus needs the views and data
        // source that initiateAllElement creates.
        setupTimerReceiver();
        setupMessageReciever();
        setupMessageBroadcast();

        initiateAllElement(view);

        setupFont();

        setupButton();
        setupInitialStatus();

        // Hides the soft keyboard when any view in the activity holds focus.
        View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }

        Timber.d("Local Check Create");
        // onDestroyView unregisters these exact field instances, so the fields must not be reassigned
        // after registration.
        LocalBroadcastManager.getInstance(mContext)
                .registerReceiver(mMessageReceiver, new IntentFilter("serviceToLocationBroadcast"));

        LocalBroadcastManager.getInstance(mContext)
                .registerReceiver(mTimerReceiver, new IntentFilter("serviceToLocationTimerBroadcast"));

        // Restart the background service
        final FloatingActionButton addButton = getFloatingActionButton();
        // Re-enabled on each view creation, because a click disables it for the rest of this
        // view's life.
        addButton.setEnabled(true);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startBackgroundService();
                addButton.setEnabled(false);
                Toast.makeText(mContext, "Start Background Service", Toast.LENGTH_SHORT).show();
            }
        });
        // The loading dialog is dismissed by the ready, connected, disconnected, no-GPS and
        // unknown-event callbacks, but not by connecting, timeout or reconnecting.
        startBackgroundService();
        showProgressDialog("", "Loading");

        return view;
    }

    /**
     * Must run before setupFont, setupButton and setupInitialStatus, which all use the fields it
     * sets.
     */
    public void initiateAllElement(View v) {
        busItemDataSource = new BusItemDataSource(getActivity());

        statusTv = v.findViewById(R.id.tracking_status);
        timeTv = v.findViewById(R.id.tracking_time);
        licenseTv = v.findViewById(R.id.tracking_license);
        busLineTv = v.findViewById(R.id.tracking_busLine);
        startStationTv = v.findViewById(R.id.tracking_path_start);
        arrowImg = v.findViewById(R.id.tracking_path_arrow);
        stopStationTv = v.findViewById(R.id.tracking_path_stop);
        backTv = v.findViewById(R.id.tracking_back);

        startBtn = v.findViewById(R.id.tracking_startBtn);
        stopBtn = v.findViewById(R.id.tracking_stopBtn);
    }

    public void setupFont() {
        AndroidUtils.setProperFont(mContext, statusTv, 5);
        AndroidUtils.setProperFont(mContext, timeTv, 5);
        AndroidUtils.setProperFont(mContext, licenseTv, 0);
        AndroidUtils.setProperFont(mContext, busLineTv, 0);
        AndroidUtils.setProperFont(mContext, startStationTv);
        AndroidUtils.setProperFont(mContext, stopStationTv);
        AndroidUtils.setProperFont(mContext, backTv, 0);
    }

    public void setupButton() {
        // Start stays disabled until the service reports ready or timeout.
        startBtn.setEnabled(false);
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBtn.setEnabled(false);
                // Only from the ready state does the UI switch to connecting right away. From
                // other states, such as timeout, code 100 is still sent and the labels wait for
                // the service's next broadcast.
                boolean modeCheck = (statusTv.getText() + "").equals(getString(R.string.tracking_status_ready));
                Timber.d(statusTv.getText() + " " + modeCheck);
                if (modeCheck) {
                    statusTv.setText(R.string.tracking_status_connecting);
                    statusTv.setBackgroundResource(R.drawable.box_yellow);
                    startBtn.setEnabled(false);
                    stopBtn.setEnabled(false);
                    backTv.setVisibility(View.INVISIBLE);
                }
                serviceBroadcast.sendEventToService(100);
            }
        });

        // Stop becomes enabled only when the service reports connected.
        stopBtn.setEnabled(false);
        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so a second tap cannot resend 101 before the service answers
                // with a new state.
                stopBtn.setEnabled(false);
                serviceBroadcast.sendEventToService(101);
            }
        });

        backTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("Back Click");
                // Code 102 is sent to the service before the host switches screens.
                serviceBroadcast.sendEventToService(102);
                // Asks the host for fragment index 4, without adding it to the back stack.
                showFragment(4, false);
            }
        });
    }

    public void setupInitialStatus() {
        // Reads the most recent bus item and closes the source straight away; the views are filled
        // afterwards from the returned object.
        busItemDataSource.open();
        BusItem busItem = busItemDataSource.getLastestBusItems();
        busItemDataSource.close();


        licenseTv.setText(busItem.getLicenseNo());
        busLineTv.setText(busItem.getLineTH());

        // Only the start station text is shown, filled with the bus item's detail rather than a
        // start and stop pair.
        arrowImg.setVisibility(View.GONE);
        stopStationTv.setVisibility(View.GONE);

        startStationTv.setText(busItem.getDetail());
    }

    public void setupTimerReceiver() {
        mTimerReceiver = new TimerBroadcastReceiver();
        mTimerReceiver.setTimerBroadcastReceiverListener(new TimerBroadcastReceiverListener() {
            @Override
            public void onTimeReceive(long time) {
                // Converts elapsed milliseconds to HH:MM:SS. Example: 3723000 ms gives hour 1,
                // minute 62050 % 60 = 2 and second 3723 % 60 = 3, shown as "01:02:03". Hours do
                // not wrap, so 90000000 ms shows as "25:00:00".
                long secondInMils = 1000;
                long minuteInMils = secondInMils * 60;
                long hourInMils = minuteInMils * 60;

                int hour = (int) (time / hourInMils);
                int minute = (int) ((time / minuteInMils) % 60);
                int second = (int) ((time / secondInMils) % 60);

                // String.format uses the default locale for the digits.
                String timeStr = String.format("%02d:%02d:%02d", hour, minute, second);
                timeTv.setText(timeStr);
            }
        });
    }

    public void setupMessageBroadcast() {
        serviceBroadcast = new ServiceBroadcast(mContext);
    }

    public void setupMessageReciever() {
        mMessageReceiver = new ServiceBroadcastReceiver();
        // Each callback matches one service state and sets the whole control set again, so the UI
        // does not depend on which state came before.
        mMessageReceiver.setServiceBroadcastReceiverListener(new ServiceBroadcastReceiverListener() {
            @Override
            public void onNoEvent() {

            }

            @Override
            public void onReady() {
                dismissProgressDialog();
                statusTv.setText(R.string.tracking_status_ready);
                statusTv.setBackgroundResource(R.drawable.box_grey);
                timeTv.setTextColor(getResources().getColor(R.color.medium_blue));
                startBtn.setEnabled(true);
                stopBtn.setEnabled(false);

                backTv.setBackgroundResource(R.drawable.box_blue);
                backTv.setText(R.string.tracking_edit);
                backTv.setVisibility(View.VISIBLE);
            }

            @Override
            public void onConnecting() {
                statusTv.setText(R.string.tracking_status_connecting);
                statusTv.setBackgroundResource(R.drawable.box_yellow);
                timeTv.setTextColor(getResources().getColor(R.color.medium_blue));
                startBtn.setEnabled(false);
                stopBtn.setEnabled(false);
                backTv.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onConnected() {
                dismissProgressDialog();
                statusTv.setText(R.string.tracking_status_connected);
                statusTv.setBackgroundResource(R.drawable.box_green);
                timeTv.setTextColor(getResources().getColor(R.color.bright_red));
                startBtn.setEnabled(false);
                stopBtn.setEnabled(true);
                backTv.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onTimeout() {
                statusTv.setText(R.string.tracking_status_timeout);
                statusTv.setBackgroundResource(R.drawable.box_red);
                timeTv.setTextColor(getResources().getColor(R.color.medium_blue));
                startBtn.setEnabled(true);
                stopBtn.setEnabled(false);

                backTv.setBackgroundResource(R.drawable.box_red);
                backTv.setText(R.string.tracking_back);
                backTv.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReconnecting() {
                statusTv.setText(R.string.tracking_status_reconnecting);
                statusTv.setBackgroundResource(R.drawable.box_yellow);
                timeTv.setTextColor(getResources().getColor(R.color.medium_blue));
                startBtn.setEnabled(false);
                stopBtn.setEnabled(false);
                backTv.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onDisconnected() {
                dismissProgressDialog();
                // A disconnected report also stops LocationTrackingService from this side, and
                // both start and stop stay disabled afterwards.
                getActivity().stopService(new Intent(getActivity(), LocationTrackingService.class));
                statusTv.setText(R.string.tracking_status_disconnected);
                statusTv.setBackgroundResource(R.drawable.box_grey);
                timeTv.setTextColor(getResources().getColor(R.color.medium_blue));
                startBtn.setEnabled(false);
                stopBtn.setEnabled(false);

                backTv.setBackgroundResource(R.drawable.box_blue);
                backTv.setText(R.string.tracking_back);
                backTv.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNoGPS() {
                // An alert opens only when none exists or the last one is no longer showing, so
                // repeated no-GPS events do not stack dialogs.
                if (mDialog == null)
                    showSettingsAlert();
                else if (!mDialog.isShowing())
                    showSettingsAlert();
                dismissProgressDialog();

                statusTv.setText(R.string.tracking_status_no_gps);
                statusTv.setBackgroundResource(R.drawable.box_red);
                timeTv.setTextColor(getResources().getColor(R.color.medium_blue));
                startBtn.setEnabled(false);
                stopBtn.setEnabled(false);

                backTv.setBackgroundResource(R.drawable.box_blue);
                backTv.setText(R.string.tracking_edit);
                backTv.setVisibility(View.VISIBLE);
            }

            @Override
            public void onUnknownEvent() {
                // Unknown events leave the status label and back control as they were and only
                // disable start and stop.
                dismissProgressDialog();
                timeTv.setTextColor(getResources().getColor(R.color.medium_blue));
                startBtn.setEnabled(false);
                stopBtn.setEnabled(false);
            }
        });
    }

    public void startBackgroundService(){
        // Stopping first makes a running service be destroyed and created again, instead of only
        // receiving another start command.
        getActivity().stopService(new Intent(getActivity(), LocationTrackingService.class));
        getActivity().startService(new Intent(getActivity(), LocationTrackingService.class));
    }

    public void startLocationTrackingService() {
        // The location manager must exist before setupGpsListener registers on it, although
        // setupGpsListener also creates it when missing.
        setupLocationManager();
        setupGpsListener();
    }

    public void setupLocationManager(){
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setupGpsListener(){
        if(locationManager == null)
            setupLocationManager();
        // The new GPSStatusCustom keeps its default listener with empty methods, so its events
        // only update its own state.
        mGPSStatusCustom = new GPSStatusCustom(locationManager, mContext);
        locationManager.addGpsStatusListener(mGPSStatusCustom);
        mGPSStatusCustom.checkGPS();
        // requestLocationUpdates throws a SecurityException if the app lacks location permission.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mUpdateIntervalInMillis, 0, mGPSStatusCustom);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, with a message naming the
            // activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        Timber.d("Local Check Destroy");
        // Unregisters the same instances registered in onCreateView. Dismissing the alert keeps it
        // from outliving the view's window.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mTimerReceiver);
        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With mListener null, the wrapper methods below do nothing and the getters return null.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {

        void showFragment(int fragmentIndex, boolean addToBackStack);

        CoordinatorLayout getCoordinatorLayout();

        FloatingActionButton getFloatingActionButton();

        void setToolbarTitle(String title);

        void showProgressDialog(String header, String message);

        void dismissProgressDialog();

        boolean checkUserExistance(ParseUser user);

    }

    public AlertDialog showSettingsAlert() {
        // Builds on mContext. The Settings button opens the system location settings, and Cancel
        // only closes the dialog.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

        // Setting Dialog Title
        alertDialog.setTitle("GPS is not enabled");

        // Setting Dialog Message
        alertDialog.setMessage("GPS is not enabled. Please enable GPS for better performance.");

        // On pressing Settings button
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mContext.startActivity(intent);
            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Showing Alert Message
        mDialog = alertDialog.create();
        // The dialog is stored in mDialog before it is shown and returned, which is what onNoGPS
        // checks against.
        mDialog.show();
        return mDialog;
    }

    public void showFragment(final int fragmentIndex, boolean addToBackStack){
        if (mListener != null) {
            // Does nothing when the fragment is detached.
            mListener.showFragment(fragmentIndex, addToBackStack);
        }
    }

    public CoordinatorLayout getCoordinatorLayout() {
        if (mListener != null)
            return mListener.getCoordinatorLayout();
        return null;
    }

    public FloatingActionButton getFloatingActionButton(){
        if (mListener != null)
            return mListener.getFloatingActionButton();
        return null;
    }

    public void setToolbarTitle(String mTitle) {
        if (mListener != null)
            mListener.setToolbarTitle(mTitle);
    }

    public void showProgressDialog(String header, String message) {
        if (mListener != null)
            mListener.showProgressDialog(header, message);
    }

    public void dismissProgressDialog() {
        if (mListener != null)
            mListener.dismissProgressDialog();
    }

    public boolean checkUserExistance(ParseUser mUser) {
        if (mListener != null)
            return mListener.checkUserExistance(mUser);
        // With no host attached, the user is reported as existing.
        return true;
    }
}
