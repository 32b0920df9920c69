package com.obvitix.transitiadriver.services.v1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvitix.transitiadriver.services.v2.ServiceBroadcast;

/**
 * Broadcast receiver to receive the buttons of the fragment: 100 start, 101 stop, 102 back.
 */
public class FragmentBroadcastReceiver extends BroadcastReceiver {

    FragmentBroadcastReceiverListener mListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getIntExtra(ServiceBroadcast.FRAGMENT_BROADCAST, 0)) {
            case 100:
                mListener.onStartButtonPressed();
                break;
            case 101:
                mListener.onStopButtonPressed();
                break;
            case 102:
                mListener.onBackButtonPressed();
                break;
            default:
        }
    }

    public void setFragmentBroadcastListener(FragmentBroadcastReceiverListener listener) {
        mListener = listener;
    }
}
