/*
 * Keeps one integer state code, which is a key into CustomGPSStateType, and maps incoming
 * CustomGPSState values onto those codes. setCurrentCustomGPSState runs the mapping and returns
 * the resulting code. The listener is told only when the code changes. getCurrentGPSState turns
 * the code back into its shared preset.
 */
package com.obvitix.transitiadriver.gps.custom;

import com.obvitix.transitiadriver.gps.GPSPrimaryState;
import com.obvitix.transitiadriver.gps.GPSPreparingStage;

public class CustomGPSStateController {
    private int currentState;

    public CustomGPSStateController(int currentState) {
        // No check is made here, so a code outside CustomGPSStateType makes getCurrentGPSState
        // return null.
        setCurrentState(currentState);
    }

    /**
     * Setting the code directly does not notify the listener.
     */
    public void setCurrentState(int currentState) {
        this.currentState = currentState;
    }

    public int getCurrentState() {
        return currentState;
    }

    public int setCurrentCustomGPSState(CustomGPSState currentCustomGPSState) {
        syncToProperState(currentCustomGPSState);
        return getCurrentState();
    }

    public CustomGPSState getCurrentGPSState() {
        return CustomGPSStateType.getGPSState(currentState);
    }

    /**
     * Synchronized, so the compare and update of currentState and the listener call run under this
     * controller's lock.
     */
    private synchronized void syncToProperState(CustomGPSState originalState) {
        // Starting from the current code means a primary stage that matches no case leaves the
        // state as it was and fires nothing.
        int newState = this.currentState;
        switch (originalState.getCurrentPrimaryStages()) {
            case GPSPrimaryState.PRIMARY_STATE_NONE:
                // For example, PRIMARY_STATE_NONE with PREPARING_STAGE_READY gives READY_STATE,
                // which is code 0.
                switch (originalState.getCurrentPreparingStage()) {
                    case GPSPreparingStage.PREPARING_STAGE_END:
                        newState = CustomGPSStateType.END_STATE;
                        break;
                    case GPSPreparingStage.PREPARING_STAGE_INITIALIZE:
                        newState = CustomGPSStateType.INITIALIZE_STATE;
                        break;
                    case GPSPreparingStage.PREPARING_STAGE_READY:
                        newState = CustomGPSStateType.READY_STATE;
                        break;
                    case GPSPreparingStage.PREPARING_STAGE_CONNECTING:
                        newState = CustomGPSStateType.CONNECTING_STATE;
                        break;
                    case GPSPreparingStage.PREPARING_STAGE_DONE:
                        newState = CustomGPSStateType.DONE_STATE;
                        break;
                    // Any unlisted preparing stage is treated as done.
                    default:
                        newState = CustomGPSStateType.DONE_STATE;
                }
                break;
            case GPSPrimaryState.PRIMARY_STATE_IS_ON_PROCESS:
                newState = CustomGPSStateType.ONLINE_STATE;
                break;
            // Error and interrupt primary stages both end up as reconnecting
            case GPSPrimaryState.PRIMARY_STATE_IS_ON_INTERRUPT:
            case GPSPrimaryState.PRIMARY_STATE_IS_ON_PROCESS_INTERRUPT:
                newState = CustomGPSStateType.RECONNECTING_STATE;
                break;
        }
        if (newState != currentState) {
            setCurrentState(newState);
            // The listener receives the caller's raw state and the shared preset for the new code,
            // not the input object.
            customGPSStateListener.stateChanged(originalState, CustomGPSStateType.getGPSState(newState));
        }
    }

    /**
     * No-op default, so syncToProperState can call the listener without a null check.
     */
    private CustomGPSStateListener customGPSStateListener = new CustomGPSStateListener() {
        @Override
        public void stateChanged(CustomGPSState originalState, CustomGPSState newState) {

        }
    };

    public void setCustomGPSStateListener(CustomGPSStateListener customGPSStateListener) {
        this.customGPSStateListener = customGPSStateListener;
    }

    public CustomGPSStateListener getCustomGPSStateListener() {
        return customGPSStateListener;
    }

    @Override
    public String toString() {
        return "CustomGPSStateController{currentState=" + CustomGPSStateType.getGPSState(currentState) + "}";
    }
}
