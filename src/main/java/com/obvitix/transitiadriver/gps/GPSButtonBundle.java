/*
 * Keeps a start button, a stop button and a back view in step with one GPSButtonBundleState.
 * setCurrentState stores the state and at once calls sync, which copies its three flags onto the
 * views: start and stop are enabled or disabled, while back is shown or hidden. The public
 * constructor applies BACK, so at first only back is shown.
 */
package com.obvitix.transitiadriver.gps;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class GPSButtonBundle {

    private ImageButton startBtn;
    private ImageButton stopBtn;
    private TextView backBtn;

    private GPSButtonBundleState currentState;

    /**
     * Sets the field directly rather than through setCurrentState, since sync needs the three
     * views, which are not assigned on this path.
     */
    protected GPSButtonBundle() {
        currentState = GPSButtonBundleStateType.BACK;
    }

    public GPSButtonBundle(ImageButton startBtn, ImageButton stopBtn, TextView backBtn) {
        this();
        this.startBtn = startBtn;
        this.stopBtn = stopBtn;
        this.backBtn = backBtn;
        setCurrentState(GPSButtonBundleStateType.BACK);
    }

    public void setCurrentState(GPSButtonBundleState currentState) {
        this.currentState = currentState;
        sync();
    }

    public GPSButtonBundleState getCurrentState() {
        return currentState;
    }

    private void sync() {
        setStartBtnIsEnable(getCurrentState().isStartBtnEnable());
        setStopBtnIsEnable(getCurrentState().isStopBtnEnable());
        setBackBtnIsEnable(getCurrentState().isBackBtnEnable());
    }

    private void setStartBtnIsEnable(boolean enable) {
        startBtn.setEnabled(enable);
    }

    private void setStopBtnIsEnable(boolean enable) {
        stopBtn.setEnabled(enable);
    }

    /**
     * INVISIBLE rather than GONE keeps the back view's layout space while it is hidden.
     */
    private void setBackBtnIsEnable(boolean enable) {
        if (enable)
            backBtn.setVisibility(View.VISIBLE);
        else
            backBtn.setVisibility(View.INVISIBLE);
    }

    public void setStartBtnOnClickListener(View.OnClickListener onClickListener) {
        startBtn.setOnClickListener(onClickListener);
    }

    public void setStopBtnOnClickListener(View.OnClickListener onClickListener) {
        stopBtn.setOnClickListener(onClickListener);
    }

    public void setBackBtnOnClickListener(View.OnClickListener onClickListener) {
        backBtn.setOnClickListener(onClickListener);
    }


    public interface OnClickListener {
        void onStartClick(int currentGpsState);
        void onStopClick(int currentGpsState);
        void onBackClick(int currentGpsState);
    }
}
