package com.obvitix.transitiadriver.services.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver to receive a status request from fragment
 */
public class FragmentRequestBroadcastReceiver extends BroadcastReceiver {

    FragmentRequestBroadcastReceiverListener mListener = () -> {

    };

    @Override
    public void onReceive(Context context, Intent intent) {
        mListener.onRequestReceive();
    }

    public void setmListener(FragmentRequestBroadcastReceiverListener mListener) {
        this.mListener = mListener;
    }
}
