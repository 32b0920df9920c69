/*
 * Reads the event code and extra code from each broadcast and passes both to a listener, which
 * does nothing until setServiceBroadcastReceiverListener replaces it.
 */
package com.obvitix.transitiadriver.services.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import timber.log.Timber;

/**
 * Broadcast receiver to receive event from service
 */
public class ServiceBroadcastReceiver extends BroadcastReceiver {

    ServiceBroadcastReceiverListener mListener
            = (eventCode, extraCode) -> {

    };

    @Override
    public void onReceive(Context context, Intent intent) {

        // Missing extras fall back to 2 for the event and 0 for the extra code.
        int code = intent.getIntExtra(ServiceBroadcast.EVENT_BROADCAST, 2);
        int permanentCode = intent.getIntExtra(ServiceBroadcast.EXTRA_EVENT_BROADCAST,0);
        mListener.onReceiveState(code,permanentCode);

        Timber.d("Got event code: " + code);

    }

    public void setServiceBroadcastReceiverListener(ServiceBroadcastReceiverListener listener) {
        mListener = listener;
    }

}
