/*
 * Drives the driver's live-tracking screen: it reads the newest bus item for display, makes sure
 * fine-location permission is held, starts the tracking service or asks it for its state, and then
 * redraws itself from the service's broadcasts. State and timer broadcasts come in through two
 * local receivers that are set up and registered in onCreateView and unregistered in
 * onDestroyView. Each state broadcast rewrites the status texts, pushes the state into the shared
 * button controller and installs a new click listener. That listener only sends the events allowed
 * in the new state back to the service through serviceBroadcast. Navigation and user checks are
 * passed up to the hosting activity through OnFragmentInteractionListener.
 */
package com.obvitix.transitiadriver;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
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
import com.obvitix.transitiadriver.gps.GPSButtonBundle;
import com.obvitix.transitiadriver.gps.custom.CustomGPSButtonBundle;
import com.obvitix.transitiadriver.gps.custom.CustomGPSState;
import com.obvitix.transitiadriver.gps.custom.CustomGPSStateController;
import com.obvitix.transitiadriver.gps.custom.CustomGPSStateListener;
import com.obvitix.transitiadriver.gps.custom.CustomGPSStateType;
import com.obvitix.transitiadriver.helper.PermissionRequestCode;
import com.obvitix.transitiadriver.object.BusItem;
import com.obvitix.transitiadriver.services.v2.LocationTrackingService;
import com.obvitix.transitiadriver.services.v2.ServiceBroadcast;
import com.obvitix.transitiadriver.services.v2.ServiceBroadcastReceiver;
import com.obvitix.transitiadriver.services.v2.ServiceBroadcastReceiverListener;
import com.obvitix.transitiadriver.services.v2.TimerBroadcastReceiver;
import com.obvitix.transitiadriver.services.v2.TimerBroadcastReceiverListener;
import com.obvitix.transitiadriver.view.AutoResizeTextView;
import com.parse.ParseUser;

import timber.log.Timber;

/**
 * View fields are bound in initiateAllElement and are only valid between onCreateView and
 * onDestroyView, so anything that touches them, including the broadcast listeners, relies on the
 * receivers being registered in that same window.
 */
public class Location2Fragment extends TrackedFragment {
    private final String TAG = "LocationFragment";
    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreate, which reads
     * them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Filled from the arguments bundle in onCreate; they stay null when the fragment was created
     * without arguments.
     */
    private String mParam1;
    private String mParam2;

    /**
     * Host activity, set in onAttach and cleared in onDetach; every delegate method at the end of
     * the class checks it for null first, so those calls do nothing after detach.
     */
    private OnFragmentInteractionListener mListener;

    // Fragment View Elements
    private AutoResizeTextView statusTv, timeTv, licenseTv, busLineTv, startStationTv;
    private TextView stopStationTv, backTv;
    private ImageView arrowImg;
    private ImageButton startBtn, stopBtn;

    // Fragment Objects
    CustomGPSStateController customGPSStateController;
    /**
     * Wraps the start, stop and back controls; its click listener is replaced on every state
     * broadcast, so the buttons only ever act as the most recent state allows.
     */
    private CustomGPSButtonBundle customGPSButtonBundle;
    /**
     * Outgoing channel to the tracking service; it is created in onCreateView before any click
     * listener that sends events can fire.
     */
    private ServiceBroadcast serviceBroadcast;
    /**
     * Taken from the inflated view in onCreateView; the permission checks, preferences, dialogs
     * and broadcast registration all use it, so it must be set before any of them run.
     */
    private Context mContext;
    /**
     * Last settings dialog built by showSettingsAlert; the NO_GPS handling checks it so that a
     * second dialog is not opened while one is still showing.
     */
    private AlertDialog mDialog;

    /**
     * The instance built here is replaced in setupMessageReceiver before registration, so the
     * registered receiver is always the one carrying the state listener.
     */
    private ServiceBroadcastReceiver mMessageReceiver = new ServiceBroadcastReceiver();
    /**
     * Likewise replaced in setupTimerReceiver before it is registered; the instance that is
     * registered is also the one unregistered in onDestroyView.
     */
    private TimerBroadcastReceiver mTimerReceiver = new TimerBroadcastReceiver();
    /**
     * Host activity cast in onAttach; the permission rationale checks need an activity rather than
     * a plain context.
     */
    private FragmentActivity myContext;
    public LocationManager locationManager;

    // Model
    BusItemDataSource busItemDataSource;


    public Location2Fragment() {
        // Required empty public constructor
    }

    /**
     * Factory that stores both strings in the arguments bundle, so they survive the fragment being
     * recreated by the system and are read back in onCreate.
     */
    public static Location2Fragment newInstance(String param1, String param2) {
        Location2Fragment fragment = new Location2Fragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was built with the public constructor instead of
        // newInstance, so both params are left unset in that case.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_location, container, false);
        // Everything below depends on mContext, so this assignment has to come first; myContext
        // was already set in onAttach, which runs before onCreateView.
        mContext = view.getContext();

        // Request the fine location permission if it is not granted yet.
        requestFineLocation();

        // init. Shared Preference
        SharedPreferences settings = mContext.getSharedPreferences("TransitiaDriver", 0);
        // Writes the appTerminate flag into the private preferences file (mode 0) on every view
        // creation; commit writes synchronously, so the flag is stored before the service can be
        // started further down.
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("appTerminate", true);
        editor.commit();


        // Order matters: the receivers must be built before they are registered below,
        // serviceBroadcast must exist before a click can send events, views must be bound before
        // fonts, buttons and bus details use them, and setupButton must create the controller
        // before any state broadcast reaches the receiver.
        setupTimerReceiver();
        setupMessageReceiver();

        setupMessageBroadcast();
        // Also creates busItemDataSource, which setupInitialStatus needs two calls later.
        initiateAllElement(view);
        setupFont();
        setupButton();

        // Fills the license, line and station texts once from the stored bus item; later state
        // broadcasts never change these fields.
        setupInitialStatus();

        // Hide keyboard on load.
        View currentFocus = getActivity().getCurrentFocus();
        // Only a view that currently holds focus can own the keyboard window token, so there is
        // nothing to hide when no view is focused.
        if (currentFocus != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }

        Timber.d("Local Check Create");
        // Register the receivers for state and timer broadcasts from the service.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver,
                new IntentFilter("serviceToLocationBroadcast")
        );

        // The timer receiver listens on its own action name, so timer ticks and state changes
        // reach separate listeners.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mTimerReceiver,
                new IntentFilter("serviceToLocationTimerBroadcast"));

        // When permission is still missing the service is not started here; it is started instead
        // from onRequestPermissionsResult once the user grants the request made earlier in this
        // method.
        if(checkPermission()) {
            // If permission is granted, start service.
            startBackgroundService();
        }
        return view;
    }

    /**
     * Binds every view the fragment writes to and opens no database yet; the data source is only
     * opened around the single query in setupInitialStatus.
     */
    public void initiateAllElement(View view) {
        // Model
        busItemDataSource = new BusItemDataSource(getActivity());

        // View
        statusTv = view.findViewById(R.id.tracking_status);
        timeTv = view.findViewById(R.id.tracking_time);
        licenseTv = view.findViewById(R.id.tracking_license);
        busLineTv = view.findViewById(R.id.tracking_busLine);

        startStationTv = view.findViewById(R.id.tracking_path_start);
        arrowImg = view.findViewById(R.id.tracking_path_arrow);
        stopStationTv = view.findViewById(R.id.tracking_path_stop);
        backTv = view.findViewById(R.id.tracking_back);
        startBtn = view.findViewById(R.id.tracking_startBtn);
        stopBtn = view.findViewById(R.id.tracking_stopBtn);
    }

    /**
     * The trailing numbers are passed straight to AndroidUtils.setProperFont; the two station
     * views use its overload without one.
     */
    public void setupFont() {
        AndroidUtils.setProperFont(mContext, statusTv, 5);
        AndroidUtils.setProperFont(mContext, timeTv, 5);
        AndroidUtils.setProperFont(mContext, licenseTv, 0);
        AndroidUtils.setProperFont(mContext, busLineTv, 0);
        AndroidUtils.setProperFont(mContext, startStationTv);
        AndroidUtils.setProperFont(mContext, stopStationTv);
        AndroidUtils.setProperFont(mContext, backTv, 0);
    }

    /**
     * Builds the initial, pre-broadcast UI: the controller starts in INITIALIZE_STATE, and until
     * the first state broadcast arrives only the back control does anything beyond logging.
     */
    public void setupButton() {
        customGPSButtonBundle = new CustomGPSButtonBundle(startBtn, stopBtn, backTv);
        // This controller is later updated by every state broadcast, and its listener only logs
        // transitions, so changing it has no effect on the UI.
        customGPSStateController = new CustomGPSStateController(CustomGPSStateType.INITIALIZE_STATE);
        customGPSStateController.setCustomGPSStateListener(new CustomGPSStateListener() {
            @Override
            public void stateChanged(CustomGPSState originalState, CustomGPSState newState) {
                Timber.d("Original State: " + originalState);
                Timber.d("New State: " + newState);
            }
        });
        statusTv.setText(R.string.tracking_status_initialize);
        statusTv.setBackgroundResource(R.drawable.box_grey);
        timeTv.setTextColor(getResources().getColor(R.color.medium_blue));
        backTv.setBackgroundResource(R.drawable.box_blue);
        backTv.setText(R.string.tracking_edit);
        // Placeholder listener used until the service reports its state; onReceiveState replaces
        // it on the first broadcast it handles.
        customGPSButtonBundle.setOnClickListener(new GPSButtonBundle.OnClickListener() {
            @Override
            public void onStartClick(int currentGpsState) {
                Timber.d("On Start Click" + currentGpsState );
            }

            @Override
            public void onStopClick(int currentGpsState) {
                Timber.d("On Stop Click" + currentGpsState );
            }

            @Override
            public void onBackClick(int currentGpsState) {
                Timber.d("On Back Click" + currentGpsState );
                // Tells the service the session is over before leaving, so the service and the
                // screen do not drift apart when the driver goes back.
                serviceBroadcast.sendEventToService(CustomGPSStateType.END_STATE);
                showFragment(4, false); // Go to Bus Fragment.
            }
        });
        // Gives the bundle the controller's starting state so the buttons match INITIALIZE before
        // any broadcast arrives.
        customGPSButtonBundle.setCurrentState(customGPSStateController);


    }

    /**
     * Reads the newest bus item and shows its license, Thai line name and detail; the arrow and
     * stop station are hidden, so only the start-station text remains visible.
     */
    public void setupInitialStatus() {
        // Populate Bus Item information.
        busItemDataSource.open();
        // The source is opened just for this query and closed right after, so no database handle
        // stays open while the fragment is on screen.
        BusItem busItem = busItemDataSource.getLastestBusItems();
        busItemDataSource.close();
        licenseTv.setText(busItem.getLicenseNo());
        busLineTv.setText(busItem.getLineTH());
        arrowImg.setVisibility(View.GONE);
        stopStationTv.setVisibility(View.GONE);
        startStationTv.setText(busItem.getDetail());
    }

    /**
     * Converts the elapsed milliseconds sent by the service into an hours:minutes:seconds label on
     * timeTv.
     */
    public void setupTimerReceiver() {
        mTimerReceiver = new TimerBroadcastReceiver();
        mTimerReceiver.setTimerBroadcastReceiverListener(new TimerBroadcastReceiverListener() {
            @Override
            public void onTimeReceive(long milliseconds) {
                // Worked example: 3,725,000 ms gives 3725 s, 62 min and 1 h, and then the
                // remainders give 5 s and 2 min, so the label reads 01:02:05.
                int seconds = (int) (milliseconds / 1000);
                int minutes = seconds / 60;
                int hours = minutes/ 60;
                seconds = seconds % 60;
                minutes = minutes % 60;
                // Hours are not wrapped at 24, so 90,000,000 ms shows as 25:00:00; %02d pads
                // values under 10 to two digits.
                String timerStr = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                timeTv.setText(timerStr);
            }
        });
    }

    /**
     * Created before setupButton so that clicks on the initial listener can send END_STATE.
     */
    public void setupMessageBroadcast() {
        serviceBroadcast = new ServiceBroadcast(mContext);
    }
    /**
     * Builds the receiver whose listener turns each service state into texts, colors, controller
     * state and a matching click listener.
     */
    public void setupMessageReceiver() {
        mMessageReceiver = new ServiceBroadcastReceiver();
        mMessageReceiver.setServiceBroadcastReceiverListener(new ServiceBroadcastReceiverListener() {

            // Runs two passes in order: the first switch draws the UI for currentState, and the
            // second may then overwrite those texts for a NO_GPS permanentState, so the NO_GPS
            // look always wins over the plain state look.
            @Override
            public void onReceiveState(final int currentState, int permanentState) {
                // Checking current state first.
                switch (currentState) {
                    case CustomGPSStateType.INITIALIZE_STATE:
                        statusTv.setText(R.string.tracking_status_initialize);
                        statusTv.setBackgroundResource(R.drawable.box_grey);
                        timeTv.setTextColor(getResources().getColor(R.color.medium_blue));
                        backTv.setBackgroundResource(R.drawable.box_blue);
                        backTv.setText(R.string.tracking_edit);

                        // Unlike the other cases, the raw int is passed straight to the controller
                        // here rather than first being mapped with CustomGPSStateType.getGPSState.
                        customGPSStateController.setCurrentState(currentState);
                        customGPSButtonBundle.setCurrentState(customGPSStateController);

                        // In INITIALIZE only back works: it sends END_STATE and leaves for another
                        // fragment.
                        customGPSButtonBundle.setOnClickListener(new GPSButtonBundle.OnClickListener() {
                            @Override
                            public void onStartClick(int currentGpsState) {
                                // On click should never be here.
                            }

                            @Override
                            public void onStopClick(int currentGpsState) {
                                // On click should never be here.
                            }
                            @Override
                            public void onBackClick(int currentGpsState) {
                                serviceBroadcast.sendEventToService(CustomGPSStateType.END_STATE); // Synchronize back event.
                                showFragment(4, false); // Go to Bus Fragment.
                            }
                        });
                        break;
                    // Ready to track: start sends CONNECTING_STATE to the service, and back ends
                    // the session and leaves; the screen only changes again once the service
                    // broadcasts its new state.
                    case CustomGPSStateType.READY_STATE:
                        statusTv.setText(R.string.tracking_status_ready);
                        statusTv.setBackgroundResource(R.drawable.box_grey);
                        timeTv.setTextColor(getResources().getColor(R.color.medium_blue));
                        backTv.setBackgroundResource(R.drawable.box_blue);
                        backTv.setText(R.string.tracking_edit);
                        // Maps the int to a state object with getGPSState before storing it, then
                        // hands the controller to the bundle so the buttons follow the new state.
                        customGPSStateController.setCurrentCustomGPSState(CustomGPSStateType.getGPSState(currentState));
                        customGPSButtonBundle.setCurrentState(customGPSStateController);

                        customGPSButtonBundle.setOnClickListener(new GPSButtonBundle.OnClickListener() {
                            @Override
                            public void onStartClick(int currentGpsState) {
                                serviceBroadcast.sendEventToService(CustomGPSStateType.CONNECTING_STATE);
                            }

                            @Override
                            public void onStopClick(int currentGpsState) {
                                // On click should never be here.
                            }
                            @Override
                            public void onBackClick(int currentGpsState) {
                                serviceBroadcast.sendEventToService(CustomGPSStateType.END_STATE); // Synchronize back event.
                                showFragment(4, false); // Go to Bus Fragment.
                            }
                        });
                        break;
                    // While connecting, backTv is left as the previous state drew it, and only
                    // stop is active, sending DONE_STATE to abort.
                    case CustomGPSStateType.CONNECTING_STATE:
                        statusTv.setText(R.string.tracking_status_connecting);
                        statusTv.setBackgroundResource(R.drawable.box_yellow);
                        timeTv.setTextColor(getResources().getColor(R.color.medium_blue));

                        customGPSStateController.setCurrentCustomGPSState(CustomGPSStateType.getGPSState(currentState));
                        customGPSButtonBundle.setCurrentState(customGPSStateController);

                        customGPSButtonBundle.setOnClickListener(new GPSButtonBundle.OnClickListener() {
                            @Override
                            public void onStartClick(int currentGpsState) {
                                // On click should never be here.
                            }

                            @Override
                            public void onStopClick(int currentGpsState) {
                                serviceBroadcast.sendEventToService(CustomGPSStateType.DONE_STATE);
                            }

                            @Override
                            public void onBackClick(int currentGpsState) {
                                // On click should never be here.
                            }
                        });
                        break;
                    // After tracking ends the back label changes from edit to back; back is the
                    // only active control and also ends the session at the service.
                    case CustomGPSStateType.DONE_STATE:
                        statusTv.setText(R.string.tracking_status_disconnected);
                        statusTv.setBackgroundResource(R.drawable.box_grey);
                        timeTv.setTextColor(getResources().getColor(R.color.medium_blue));
                        backTv.setBackgroundResource(R.drawable.box_blue);
                        backTv.setText(R.string.tracking_back);

                        customGPSStateController.setCurrentCustomGPSState(CustomGPSStateType.getGPSState(currentState));
                        customGPSButtonBundle.setCurrentState(customGPSStateController);
                        customGPSButtonBundle.setOnClickListener(new GPSButtonBundle.OnClickListener() {
                            @Override
                            public void onStartClick(int currentGpsState) {
                                // On click should never be here.
                            }

                            @Override
                            public void onStopClick(int currentGpsState) {
                                // On click should never be here.
                            }

                            @Override
                            public void onBackClick(int currentGpsState) {
                                serviceBroadcast.sendEventToService(CustomGPSStateType.END_STATE); // Synchronize back event.
                                showFragment(4, false); // Go to Bus Fragment.
                            }
                        });
                        break;
                    // Online is the only state that turns the timer text bright red, which marks
                    // that the timer is running; stop sends DONE_STATE, and back is inactive so
                    // the driver cannot leave mid-trip.
                    case CustomGPSStateType.ONLINE_STATE:
                        statusTv.setText(R.string.tracking_status_connected);
                        statusTv.setBackgroundResource(R.drawable.box_green);

                        timeTv.setTextColor(getResources().getColor(R.color.bright_red));
                        customGPSStateController.setCurrentCustomGPSState(CustomGPSStateType.getGPSState(currentState));
                        customGPSButtonBundle.setCurrentState(customGPSStateController);
                        customGPSButtonBundle.setOnClickListener(new GPSButtonBundle.OnClickListener() {
                            @Override
                            public void onStartClick(int currentGpsState) {
                                // On click should never be here.
                            }

                            @Override
                            public void onStopClick(int currentGpsState) {
                                serviceBroadcast.sendEventToService(CustomGPSStateType.DONE_STATE); // Synchronize stop event.
                            }

                            @Override
                            public void onBackClick(int currentGpsState) {
                                // On click should never be here.
                            }
                        });

                        break;
                    // Timeout paints both the status and back boxes red; only back acts, ending
                    // the session and leaving.
                    case CustomGPSStateType.ERROR_TIMEOUT_STATE:
                        statusTv.setText(R.string.tracking_status_timeout);
                        statusTv.setBackgroundResource(R.drawable.box_red);
                        timeTv.setTextColor(getResources().getColor(R.color.medium_blue));
                        backTv.setBackgroundResource(R.drawable.box_red);
                        backTv.setText(R.string.tracking_back);

                        customGPSStateController.setCurrentCustomGPSState(CustomGPSStateType.getGPSState(currentState));
                        customGPSButtonBundle.setCurrentState(customGPSStateController);
                        customGPSButtonBundle.setOnClickListener(new GPSButtonBundle.OnClickListener() {
                            @Override
                            public void onStartClick(int currentGpsState) {
                                // On click should never be here.
                            }

                            @Override
                            public void onStopClick(int currentGpsState) {
                                // On click should never be here.
                            }

                            @Override
                            public void onBackClick(int currentGpsState) {
                                serviceBroadcast.sendEventToService(CustomGPSStateType.END_STATE); // Synchronize back event.
                                showFragment(4, false); // Go to Bus Fragment.
                            }
                        });
                        break;
                    // Cancel keeps whatever texts and colors the previous state drew and only
                    // updates the controller and the click listener.
                    case CustomGPSStateType.ERROR_CANCEL_STATE:
                        customGPSStateController.setCurrentCustomGPSState(CustomGPSStateType.getGPSState(currentState));
                        customGPSButtonBundle.setCurrentState(customGPSStateController);
                        customGPSButtonBundle.setOnClickListener(new GPSButtonBundle.OnClickListener() {
                            @Override
                            public void onStartClick(int currentGpsState) {
                                // On click should never be here.
                            }

                            @Override
                            public void onStopClick(int currentGpsState) {
                                // On click should never be here.
                            }

                            @Override
                            public void onBackClick(int currentGpsState) {
                                serviceBroadcast.sendEventToService(CustomGPSStateType.END_STATE); // Synchronize back event.
                                showFragment(4, false); // Go to Bus Fragment.
                            }
                        });
                        break;

                    // Reconnecting shares the yellow look of connecting but leaves every button
                    // inactive, so the driver waits until the service reports another state.
                    case CustomGPSStateType.RECONNECTING_STATE:
                        statusTv.setText(R.string.tracking_status_reconnecting);
                        statusTv.setBackgroundResource(R.drawable.box_yellow);
                        timeTv.setTextColor(getResources().getColor(R.color.medium_blue));

                        customGPSStateController.setCurrentCustomGPSState(CustomGPSStateType.getGPSState(currentState));
                        customGPSButtonBundle.setCurrentState(customGPSStateController);

                        customGPSButtonBundle.setOnClickListener(new GPSButtonBundle.OnClickListener() {
                            @Override
                            public void onStartClick(int currentGpsState) {
                                // On click should never be here.
                            }

                            @Override
                            public void onStopClick(int currentGpsState) {
                                // On click should never be here.
                            }

                            @Override
                            public void onBackClick(int currentGpsState) {
                                serviceBroadcast.sendEventToService(CustomGPSStateType.END_STATE); // Synchronize back event.
                                showFragment(4, false); // Go to Bus Fragment.
                            }
                        });
                        break;
                    // Unknown state values leave the UI, the controller and the current click
                    // listener unchanged.
                    default:
                        break;
                }

                // Checking permanent state.
                switch (permanentState) {
                    // NO_GPS overrides the per-state texts with a red no-GPS status, and except in
                    // DONE_STATE it also opens the location settings dialog.
                    case CustomGPSStateType.NO_GPS:
                        // GPS is disabled: pop up the Settings for enabling GPS.
                        switch (currentState) {
                            // For timeout and ready the bundle is moved to its back state before
                            // the red no-GPS texts are drawn, which differs from the online
                            // branch.
                            case CustomGPSStateType.ERROR_TIMEOUT_STATE:
                                customGPSButtonBundle.setBackState();
                                // Opens a dialog only if none was ever made or the last one has
                                // been closed, so repeated NO_GPS broadcasts do not stack dialogs.
                                if(mDialog == null) {
                                    showSettingsAlert();
                                } else if(!mDialog.isShowing()) {
                                    showSettingsAlert();
                                }
                                statusTv.setText(R.string.tracking_status_no_gps);
                                statusTv.setBackgroundResource(R.drawable.box_red);

                                timeTv.setTextColor(getResources().getColor(R.color.medium_blue));


                                backTv.setBackgroundResource(R.drawable.box_red);
                                backTv.setText(R.string.tracking_edit);
                                break;
                            // Same handling as timeout: the back state, the dialog guard and the
                            // red texts with the edit label.
                            case CustomGPSStateType.READY_STATE:
                                customGPSButtonBundle.setBackState();
                                if(mDialog == null) {
                                    showSettingsAlert();
                                } else if(!mDialog.isShowing()) {
                                    showSettingsAlert();
                                }
                                statusTv.setText(R.string.tracking_status_no_gps);
                                statusTv.setBackgroundResource(R.drawable.box_red);

                                timeTv.setTextColor(getResources().getColor(R.color.medium_blue));


                                backTv.setBackgroundResource(R.drawable.box_red);
                                backTv.setText(R.string.tracking_edit);
                                break;
                            // While online the timer keeps its bright-red color, and the bundle is
                            // not moved to its back state, so the stop button set up for ONLINE
                            // above stays in place.
                            case CustomGPSStateType.ONLINE_STATE:
                                if(mDialog == null) {
                                    showSettingsAlert();
                                } else if(!mDialog.isShowing()) {
                                    showSettingsAlert();
                                }
                                statusTv.setText(R.string.tracking_status_no_gps);
                                statusTv.setBackgroundResource(R.drawable.box_red);
                                timeTv.setTextColor(getResources().getColor(R.color.bright_red));

                                backTv.setText(R.string.tracking_edit);
                                backTv.setBackgroundResource(R.drawable.box_red);
                                break;
                            // Once tracking is done a missing GPS no longer matters, so neither
                            // the dialog nor the no-GPS texts are shown.
                            case CustomGPSStateType.DONE_STATE:
                                break;
                            // Any other current state gets the dialog and the red no-GPS texts,
                            // but the bundle keeps whatever state the first switch gave it.
                            default:
                                if(mDialog == null) {
                                    showSettingsAlert();
                                } else if(!mDialog.isShowing()) {
                                    showSettingsAlert();
                                }
                                statusTv.setText(R.string.tracking_status_no_gps);
                                statusTv.setBackgroundResource(R.drawable.box_red);

                                timeTv.setTextColor(getResources().getColor(R.color.medium_blue));

                                backTv.setText(R.string.tracking_edit);
                                backTv.setBackgroundResource(R.drawable.box_red);
                                break;
                        }

                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Either the service is started fresh, or, if it is already running, it is asked to
     * re-broadcast its status so this newly created view can catch up; in both paths the UI is
     * then drawn by onReceiveState.
     */
    public void startBackgroundService() {
        // Service to communicate with server.
        if (!isMyServiceRunning(LocationTrackingService.class)) {
            getActivity().startService(new Intent(getActivity(), LocationTrackingService.class));
        } else {
            serviceBroadcast.requestStatusFromService();
        }
    }

    // This is a Fragment method.
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast runs before the instanceof check, so the host must be a FragmentActivity as
        // well as implement OnFragmentInteractionListener, or attach fails.
        myContext = (FragmentActivity) context;
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every time the screen returns to the foreground, the host is asked to check the current
        // Parse user in the background.
        checkUserExistanceInBackground(ParseUser.getCurrentUser());
    }

    @Override
    public void onDestroyView() {
        // Unregister the broadcast receivers.
        Timber.d("Local Check Destroy");
        // Both receivers are unregistered here with the same context they were registered with in
        // onCreateView, so each view creation registers once and each view's end removes them.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mTimerReceiver);
        // mDialog is null when no NO_GPS broadcast has arrived yet; otherwise the dialog is
        // dismissed so it does not outlive the view it belongs to.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onDestroyView();
    }


    // This is a Fragment method.
    @Override
    public void onDetach() {
        // After this, every delegate method becomes a no-op or returns its fallback value.
        mListener = null;
        super.onDetach();

    }

    /**
     * Each call builds and shows a fresh dialog and stores it in mDialog, replacing any earlier
     * reference; the callers in the NO_GPS branch guard against showing a second one.
     */
    public AlertDialog showSettingsAlert() {
        // Setting Dialog Title
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle("GPS is not enabled");

        // Setting Dialog Message
        alertDialog.setMessage("GPS is not enabled. Please enable GPS for better performance.");

        // On pressing Settings button
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            // Sends the driver to the system location settings screen, where GPS can be turned on;
            // the fragment itself does not track whether they did.
            public void onClick(DialogInterface dialog,int which) {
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
        // Shown before it is returned, so callers get a dialog that is already visible; the return
        // value is not used in this class.
        mDialog.show();
        return mDialog;
    }

    /**
     * Compares class names against the list of running services reported by ActivityManager; it
     * returns false when no entry matches.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service rather than a capped list, so the match
        // does not depend on where the service sits in the list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Timber.d("Got Request Permission Code:" + requestCode );
        switch (requestCode) {
            // Only the fine-location request code is handled; any other code falls through to the
            // default and is ignored.
            case PermissionRequestCode.REQUEST_FINE_LOCATION:
                Timber.d("Got Request Permission Before:" + checkPermission());
                // grantResults is empty when the request was interrupted, and that case is treated
                // the same as a denial, so it shows the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted: start the tracking service.
                    Timber.d("Got Request Permission :" + checkPermission());
                    // Checks the live permission again before starting the service; if it is
                    // somehow still missing, the request path in requestPermission runs instead.
                    if(checkPermission()) {
                        startBackgroundService();
                    } else {
                        requestPermission();
                    }
                } else {
                    // The service is not started in this branch, so the screen stays on its
                    // initial state until permission is granted later.
                    Toast.makeText(mContext, "Permission Not Granted.", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    private void requestFineLocation() {
        // Asks only when permission is missing and no rationale is due; if a rationale is due,
        // nothing is asked here and the service start in onCreateView is skipped by
        // checkPermission.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(myContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestPermissions( new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    PermissionRequestCode.REQUEST_FINE_LOCATION);
        }
    }
    /**
     * Returns true only for PERMISSION_GRANTED; any other result counts as missing.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
        if (result == PackageManager.PERMISSION_GRANTED){
            return true;
        } else {
            return false;
        }
    }

    /**
     * When the system says a rationale is due, the user is shown a toast instead of a new prompt;
     * otherwise the request is made again with the same code, so the result comes back to
     * onRequestPermissionsResult.
     */
    private void requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(myContext, Manifest.permission.ACCESS_FINE_LOCATION)){
            Toast.makeText(getActivity(), "This app relies on location data for it's main functionality. Please enable GPS data to access all features.", Toast.LENGTH_LONG).show();
        } else {
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PermissionRequestCode.REQUEST_FINE_LOCATION);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * The index is passed straight through to the host, which decides which fragment it means
         * and whether to keep a back-stack entry.
         */
        void showFragment(int fragmentIndex, boolean addToBackStack);
        CoordinatorLayout getCoordinatorLayout();
        FloatingActionButton getFloatingActionButton();
        void setToolbarTitle(String toolbarTitle);
        void showProgressDialog(String title, String message);
        void dismissProgressDialog();
        /**
         * Synchronous check returning whether the user still exists; the background variant below
         * returns nothing and is the one called from onResume.
         */
        boolean checkUserExistance(ParseUser checkUser);
        void checkUserExistanceInBackground(ParseUser checkUser);
    }

    /**
     * Does nothing when detached, so a click that arrives after onDetach cannot navigate.
     */
    public void showFragment(int fragmentIndex, boolean addToBackStack) {
        if (mListener != null) {
            mListener.showFragment(fragmentIndex, addToBackStack);
        }
    }

    /**
     * Returns null when no host is attached, so callers must handle a missing layout.
     */
    public CoordinatorLayout getCoordinatorLayout(){
        if (mListener != null) {
            return mListener.getCoordinatorLayout();
        } else {
            return null;
        }
    }

    /**
     * Same fallback as above: null when detached.
     */
    public FloatingActionButton getFloatingActionButton(){
        if(mListener != null){
            return mListener.getFloatingActionButton();
        } else {
            return null;
        }
    }

    /**
     * Silently ignored when the fragment is detached.
     */
    public void setToolbarTitle(String toolbarTitle){
        if(mListener != null){
            mListener.setToolbarTitle(toolbarTitle);
        }
    }

    /**
     * Silently ignored when the fragment is detached.
     */
    public void showProgressDialog(String title, String message){
        if(mListener != null){
            mListener.showProgressDialog(title, message);
        }
    }

    /**
     * Silently ignored when the fragment is detached.
     */
    public void dismissProgressDialog(){
        if(mListener != null){
            mListener.dismissProgressDialog();
        }
    }

    /**
     * Falls back to true when detached, so callers treat the user as existing unless the host says
     * otherwise.
     */
    public boolean checkUserExistance(ParseUser checkUser) {
        if(mListener != null){
            return mListener.checkUserExistance(checkUser);
        } else {
            return true;
        }
    }
    /**
     * No-op when detached; onResume calls it, and by then onAttach has already set the listener.
     */
    public void checkUserExistanceInBackground(ParseUser checkUser) {
        if(mListener != null){
            mListener.checkUserExistanceInBackground(checkUser);
        }
    }

}
