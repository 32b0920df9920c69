/*
 * Passes the milliseconds value from each timer broadcast to a listener, which does nothing until
 * setTimerBroadcastReceiverListener replaces it.
 */
package com.obvitix.transitiadriver.services.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimerBroadcastReceiver extends BroadcastReceiver{

    public TimerBroadcastReceiverListener mListener
            = aLong -> {

    };

    @Override
    public void onReceive(Context context, Intent intent) {

        // An intent without the timer extra reports 0 milliseconds.
        long millis = intent.getLongExtra(ServiceBroadcast.TIMER_BROADCAST, 0);

        mListener.onTimeReceive(millis);
    }

    public void setTimerBroadcastReceiverListener(TimerBroadcastReceiverListener mListener) {
        this.mListener = mListener;
    }


}
