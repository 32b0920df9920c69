package com.obvitix.transitiadriver.services.v2;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashSet;

import timber.log.Timber;

/**
 *
 * broadcast event from service to fragment
 */
public class ServiceBroadcast {

    /**
     * These names serve two roles: as intent actions and as extra keys. Senders and receivers must
     * use the same constant for each.
     */
    public static final String EVENT_BROADCAST = "eventBroadcast";
    public static final String TIMER_BROADCAST = "timerBroadcast";
    public static final String FRAGMENT_BROADCAST = "fragmentBroadcast";
    public static final String EXTRA_EVENT_BROADCAST = "extraEventBroadcast";
    public static final String SERVICE_TO_LOCATION_BROADCAST = "serviceToLocationBroadcast";
    public static final String SERVICE_TO_LOCATION_TIMER_BROADCAST = "serviceToLocationTimerBroadcast";
    public static final String LOCATION_TO_SERVICE_BROADCAST = "locationToServiceBroadcast";
    public static final String REQUEST_TO_SERVICE_BROADCAST = "requestToServiceBroadcast";
    private Context mContext;
    private HashSet<String> mMap = new HashSet<>();

    /**
     * Every send goes through LocalBroadcastManager, so only receivers registered in this app
     * process get these broadcasts.
     */
    public ServiceBroadcast(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * send broadcast event code with extra code of event to fragment
     *
     * @param eventCode event code
     * @param extraCode permanent event code
     */
    public void sendEventToFragment(int eventCode, int extraCode) {
        Timber.d("Sender Broadcasting message");
        // Both fragment overloads use this action, so one registered receiver gets every event.
        // ServiceBroadcastReceiver reads its two extras.
        Intent intent = new Intent(SERVICE_TO_LOCATION_BROADCAST);
        intent.putExtra(EVENT_BROADCAST, eventCode);
        intent.putExtra(EXTRA_EVENT_BROADCAST, extraCode);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * send broadcast event code to fragment
     * @param eventCode event code
     */
    public void sendEventToFragment(int eventCode) {
        Timber.d("Sender Broadcasting message");
        Intent intent = new Intent(SERVICE_TO_LOCATION_BROADCAST);
        intent.putExtra(EVENT_BROADCAST, eventCode);
        // This explicit 0 matches the receiver's default for a missing extra, so the two overloads
        // look the same on the receiving side.
        intent.putExtra(EXTRA_EVENT_BROADCAST,0);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * send broadcast event code to service
     * @param eventCode event code
     */
    public void sendEventToService(int eventCode) {
        Timber.d("Sender Broadcasting message");
        // The code goes under FRAGMENT_BROADCAST, not EVENT_BROADCAST, so the service side must
        // read that key.
        Intent intent = new Intent(LOCATION_TO_SERVICE_BROADCAST);
        intent.putExtra(FRAGMENT_BROADCAST, eventCode);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * request status broadcast from service
     */
    public void requestStatusFromService(){
        Timber.d("Requesting Broadcasting");
        // There are no extras here; the action alone makes the request.
        Intent intent = new Intent(REQUEST_TO_SERVICE_BROADCAST);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * send time broadcast to fragment
     * @param millisecond time in milliseconds
     */
    public void sendTimerToFragment(long millisecond) {
        Timber.d("Sender Broadcasting message");
        Intent intent = new Intent(SERVICE_TO_LOCATION_TIMER_BROADCAST);
        // The value is stored as a long, so the receiver must use getLongExtra to get it.
        intent.putExtra(TIMER_BROADCAST, millisecond);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

    }
}
