package com.obvitix.transitiadriver.services.v1;

public interface FragmentBroadcastReceiverListener {
    void onStartButtonPressed();
    void onStopButtonPressed();
    void onBackButtonPressed();
}
