package com.obvitix.transitiadriver.services.v1;

public interface ServiceBroadcastReceiverListener {
    void onNoEvent();
    void onReady();
    void onConnecting();
    void onConnected();
    void onTimeout();
    void onReconnecting();
    void onDisconnected();
    void onNoGPS();
    void onUnknownEvent();
}
