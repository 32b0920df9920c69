/*
 * A GPSState that also carries a button preset and runs a sync hook after any of its four stage or
 * flag setters changes it. It round-trips through an Android Parcel by writing GPSState's fields
 * first and the preset after, then reading them back in the same order. Equality looks only at the
 * primary, preparing and error stages, so states that differ only in name or button preset compare
 * equal.
 */
package com.obvitix.transitiadriver.gps.custom;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvitix.transitiadriver.gps.GPSButtonBundleState;
import com.obvitix.transitiadriver.gps.GPSState;

public class CustomGPSState extends GPSState implements Parcelable {

    /**
     * Rebuilds instances through the protected Parcel constructor.
     */
    public static final Creator<CustomGPSState> CREATOR = new Creator<CustomGPSState>() {
        @Override
        public CustomGPSState createFromParcel(Parcel in) {
            return new CustomGPSState(in);
        }

        @Override
        public CustomGPSState[] newArray(int size) {
            return new CustomGPSState[size];
        }
    };
    private GPSButtonBundleState gpsButtonBundleState;
    /**
     * No-op default, so the setters can call sync() without a null check before setGpsSyncState is
     * used.
     */
    private GPSSyncState gpsSyncState = new GPSSyncState() {
        @Override
        public void sync() {}
    };

    /**
     * GPSState's fields, then the button preset; the read order must match writeToParcel.
     */
    protected CustomGPSState(Parcel in) {
        super(in);
        // readValue pairs with writeValue, so a null preset that was written out reads back as
        // null.
        gpsButtonBundleState = (GPSButtonBundleState) in.readValue(GPSButtonBundleState.class.getClassLoader());
    }

    public CustomGPSState(String name, boolean isOnProcess, boolean isOnInterrupt, int currentPreparingStage, int currentErrorStage, GPSButtonBundleState gpsButtonBundleState) {
        super(name, isOnProcess, isOnInterrupt, currentPreparingStage, currentErrorStage);
        this.gpsButtonBundleState = gpsButtonBundleState;
    }

    public CustomGPSState(String name, boolean isOnProcess, boolean isOnInterrupt, GPSButtonBundleState gpsButtonBundleState) {
        super(name, isOnProcess, isOnInterrupt);
        this.gpsButtonBundleState = gpsButtonBundleState;
    }

    /**
     * Each overriding setter updates GPSState first and then calls sync(), so the hook always sees
     * the new value.
     */
    @Override
    public void setIsOnProcess(boolean isOnProcess) {
        super.setIsOnProcess(isOnProcess);
        gpsSyncState.sync();
    }

    @Override
    public void setIsOnInterrupt(boolean isOnInterrupt) {
        super.setIsOnInterrupt(isOnInterrupt);
        gpsSyncState.sync();
    }

    @Override
    public void setCurrentPreparingStage(int currentPreparingStage) {
        super.setCurrentPreparingStage(currentPreparingStage);
        gpsSyncState.sync();
    }

    @Override
    public void setCurrentErrorStage(int currentErrorStage) {
        super.setCurrentErrorStage(currentErrorStage);
        gpsSyncState.sync();
    }

    public GPSButtonBundleState getGpsButtonBundleState() {
        return gpsButtonBundleState;
    }

    /**
     * Only one hook is held, and setting a new one replaces the old.
     */
    public void setGpsSyncState(GPSSyncState gpsSyncState) {
        this.gpsSyncState = gpsSyncState;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof CustomGPSState) {
            CustomGPSState gpsState = (CustomGPSState) o;
            return (getCurrentPrimaryStages() == gpsState.getCurrentPrimaryStages()
                    && getCurrentPreparingStage() == gpsState.getCurrentPreparingStage()
                    && getCurrentErrorStage() == gpsState.getCurrentErrorStage());

        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "CustomGPSState{gpsButtonBundleState=" + gpsButtonBundleState + "} " + super.toString();
    }

    @Override
    public int describeContents() {
        // Zero means the parcelled content holds no file descriptors that need special handling.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep it in step with the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeValue(gpsButtonBundleState);
    }

    /**
     * Hook run after each state change made through the overriding setters.
     */
    public interface GPSSyncState {
        void sync();
    }
}
