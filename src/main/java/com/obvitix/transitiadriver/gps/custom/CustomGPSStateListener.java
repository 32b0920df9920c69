/*
 * Callback for when a controller's mapping produces a different state code.
 */
package com.obvitix.transitiadriver.gps.custom;

public interface CustomGPSStateListener {
    void stateChanged(CustomGPSState originalState, CustomGPSState newState);
}
