/*
 * Callback that receives the millisecond value from TimerBroadcastReceiver.
 */
package com.obvitix.transitiadriver.services.v2;

public interface TimerBroadcastReceiverListener {
    void onTimeReceive(long time);
}
