package com.obvitix.transitiadriver.services.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver to receive event from fragment
 */
public class FragmentBroadcastReceiver extends BroadcastReceiver {

    FragmentBroadcastReceiverListener mListener = action -> {

    };

    @Override
    public void onReceive(Context context, Intent intent) {
        mListener.onReceiveState(intent.getIntExtra(ServiceBroadcast.FRAGMENT_BROADCAST, 0));
    }

    public void setFragmentBroadcastListener(FragmentBroadcastReceiverListener listener) {
        mListener = listener;
    }
}
