package com.obvitix.transitiadriver.services.v2;

public interface FragmentBroadcastReceiverListener {
    void onReceiveState(int action);
}
