/*
 * Drives a GPSButtonBundle of start, stop and back buttons from a CustomGPSStateController. It
 * applies the button preset of the controller's current state and rewires all three buttons so
 * each click reports that state code to one replaceable listener. The bundle starts in the BACK
 * preset with a no-op listener. setCurrentState(controller) must be called again after the
 * controller changes, because the reported code is fixed when the buttons are wired.
 */
package com.obvitix.transitiadriver.gps.custom;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obvitix.transitiadriver.gps.GPSButtonBundle;

public class CustomGPSButtonBundle extends GPSButtonBundle {
    /**
     * No-op default, so clicks do nothing until setOnClickListener is called.
     */
    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onStartClick(int gpsState) {

        }

        @Override
        public void onStopClick(int gpsState) {

        }

        @Override
        public void onBackClick(int gpsState) {

        }
    };

    public CustomGPSButtonBundle(ImageButton startBtn, ImageButton stopBtn, TextView backBtn) {
        super(startBtn, stopBtn, backBtn);
        setCurrentState(CustomButtonBundleStateType.BACK);
    }

    public void setCurrentState(CustomGPSStateController customGPSStateController) {
        setCurrentState(customGPSStateController.getCurrentGPSState().getGpsButtonBundleState());
        setOnClickListener(customGPSStateController.getCurrentState());
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * The code is captured as a final int, so clicks report the value at wiring time, not the
     * controller's later one.
     */
    private void setOnClickListener(final int state) {
        setStartBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time, so swapping the listener needs no rewiring, and
                // a null listener just ignores clicks.
                if(onClickListener != null) {
                    onClickListener.onStartClick(state);
                }
            }
        });

        setStopBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onClickListener != null) {
                    onClickListener.onStopClick(state);
                }
            }
        });

        setBackBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onClickListener != null) {
                    onClickListener.onBackClick(state);
                }
            }
        });
    }

    public void setStartBackState() {
        setCurrentState(CustomButtonBundleStateType.START_BACK);
    }

    public void setStopState() {
        setCurrentState(CustomButtonBundleStateType.STOP);
    }

    public void setBackState() {
        setCurrentState(CustomButtonBundleStateType.BACK);
    }
}
