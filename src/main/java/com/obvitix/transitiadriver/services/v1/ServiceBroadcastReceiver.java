package com.obvitix.transitiadriver.services.v1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvitix.transitiadriver.services.v2.ServiceBroadcast;

/**
 * Broadcast receiver to receive the state codes of the service
 */
public class ServiceBroadcastReceiver extends BroadcastReceiver {

    ServiceBroadcastReceiverListener mListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.hasExtra(ServiceBroadcast.EVENT_BROADCAST)) {
            mListener.onNoEvent();
            return;
        }
        switch (intent.getIntExtra(ServiceBroadcast.EVENT_BROADCAST, 0)) {
            case 1:
                mListener.onReconnecting();
                break;
            case 2:
                mListener.onConnecting();
                break;
            case 3:
                mListener.onConnected();
                break;
            case 4:
                mListener.onDisconnected();
                break;
            case 5:
                mListener.onReady();
                break;
            case 6:
                mListener.onTimeout();
                break;
            case 7:
                mListener.onNoGPS();
                break;
            default:
                mListener.onUnknownEvent();
        }
    }

    public void setServiceBroadcastReceiverListener(ServiceBroadcastReceiverListener listener) {
        mListener = listener;
    }
}
