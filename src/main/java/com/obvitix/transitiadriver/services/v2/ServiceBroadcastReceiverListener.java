/*
 * Callback that receives the event code and extra code from ServiceBroadcastReceiver.
 */
package com.obvitix.transitiadriver.services.v2;

public interface ServiceBroadcastReceiverListener {
    void onReceiveState(int code, int extraCode);
}
