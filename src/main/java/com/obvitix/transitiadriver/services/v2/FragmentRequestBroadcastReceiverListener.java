package com.obvitix.transitiadriver.services.v2;

public interface FragmentRequestBroadcastReceiverListener {
    void onRequestReceive();
}
