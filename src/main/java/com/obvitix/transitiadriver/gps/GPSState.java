/*
 * Bundles GPS flags and stage codes into a Parcelable value. The two booleans are the inputs for
 * currentPrimaryStages, which syncPrimaryState recomputes through GPSPrimaryState in every public
 * constructor and in each boolean setter, so after any of those calls the code matches the flags.
 * Preparing and error stages are set independently of the flags. writeToParcel and the Parcel
 * constructor move the same six values in the same order.
 */
package com.obvitix.transitiadriver.gps;

import android.os.Parcel;
import android.os.Parcelable;

public class GPSState implements Parcelable {

    /**
     * Every constructor shown assigns both stage fields, so these initial values are overwritten;
     * the no-arg constructor ends with ERROR_STAGE_UNDEFINED, not TIMEOUT.
     */
    private int currentPreparingStage = GPSPreparingStage.PREPARING_STAGE_DONE;
    private int currentErrorStage = GPSErrorStage.ERROR_STAGE_TIMEOUT;
    private int currentPrimaryStages;

    private String name;

    private boolean isOnProcess;
    private boolean isOnInterrupt;

    /**
     * Reads fields in exactly the order writeToParcel writes them and takes currentPrimaryStages
     * as stored rather than recomputing it.
     */
    protected GPSState(Parcel in) {
        name = in.readString();
        isOnProcess = in.readByte() != 0;
        isOnInterrupt = in.readByte() != 0;
        currentPrimaryStages = in.readInt();
        currentPreparingStage = in.readInt();
        currentErrorStage = in.readInt();
    }

    /**
     * All other public constructors end here; syncPrimaryState runs last so the primary code
     * reflects the two flags just assigned.
     */
    public GPSState(String name, boolean isOnProcess, boolean isOnInterrupt, int currentPreparingStage, int currentErrorStage) {

        this.name = name;
        this.isOnProcess = isOnProcess;
        this.isOnInterrupt = isOnInterrupt;
        this.currentPreparingStage = currentPreparingStage;
        this.currentErrorStage = currentErrorStage;

        syncPrimaryState();
    }

    public GPSState() {
        this(false, false);
    }

    public GPSState(boolean isOnProcess, boolean isOnInterrupt) {
        this("Unnamed", isOnProcess, isOnInterrupt);
    }

    /**
     * Defaults to PREPARING_STAGE_DONE and ERROR_STAGE_UNDEFINED.
     */
    public GPSState(String name, boolean isOnProcess, boolean isOnInterrupt) {
        this(name, isOnProcess, isOnInterrupt, GPSPreparingStage.PREPARING_STAGE_DONE, GPSErrorStage.ERROR_STAGE_UNDEFINED);
    }

    public GPSState(boolean isOnProcess, boolean isOnInterrupt, int currentPreparingStage, int currentErrorStage) {
        this("Unnamed", isOnProcess, isOnInterrupt, currentPreparingStage, currentErrorStage);
    }

    /**
     * Each flag setter recomputes currentPrimaryStages: a state built with (true, false) has code
     * 1, and setIsOnInterrupt(true) then moves it to 3.
     */
    public void setIsOnProcess(boolean isOnProcess) {
        this.isOnProcess = isOnProcess;
        syncPrimaryState();
    }

    public void setIsOnInterrupt(boolean isOnInterrupt) {
        this.isOnInterrupt = isOnInterrupt;
        syncPrimaryState();
    }

    public void setCurrentPreparingStage(@GPSPreparingStage.GPSPreparingStages int currentPreparingStage) {
        this.currentPreparingStage = currentPreparingStage;
        syncExtraState();
    }

    public void setCurrentErrorStage(@GPSErrorStage.GPSErrorStages int currentErrorStage) {
        this.currentErrorStage = currentErrorStage;
        syncExtraState();
    }

    /**
     * Private so the primary code changes only through syncPrimaryState.
     */
    private void setCurrentPrimaryStages(@GPSPrimaryState.GPSPrimaryStates int currentPrimaryStages) {
        this.currentPrimaryStages = currentPrimaryStages;
    }

    private boolean isOnProcess() {
        return isOnProcess;
    }

    private boolean isOnInterrupt() {
        return isOnInterrupt;
    }

    public int getCurrentPrimaryStages() {
        return currentPrimaryStages;
    }

    public int getCurrentPreparingStage() {
        return currentPreparingStage;
    }

    public int getCurrentErrorStage() {
        return currentErrorStage;
    }

    private void syncPrimaryState() {
        setCurrentPrimaryStages(GPSPrimaryState.syncPrimaryState(isOnProcess(), isOnInterrupt()));
    }

    private void syncExtraState() {

    }

    /**
     * Compares the derived primary code and both stages; name is ignored, and the booleans count
     * only through the primary code.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GPSState)) return false;

        GPSState gpsState = (GPSState) o;

        return getCurrentPrimaryStages() == gpsState.getCurrentPrimaryStages()
                && getCurrentPreparingStage() == gpsState.getCurrentPreparingStage()
                && getCurrentErrorStage() == gpsState.getCurrentErrorStage();

    }

    @Override
    public String toString() {
        return "GPSState{" +
                "name='" + name + '\'' +
                ", isOnProcess=" + isOnProcess +
                ", isOnInterrupt=" + isOnInterrupt +
                ", currentPrimaryStages=" + currentPrimaryStages +
                ", currentPreparingStage=" + currentPreparingStage +
                ", currentErrorStage=" + currentErrorStage +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must match the Parcel constructor; reordering either side shifts every later
     * field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeByte((byte) (isOnProcess ? 1 : 0));
        dest.writeByte((byte) (isOnInterrupt ? 1 : 0));
        dest.writeInt(currentPrimaryStages);
        dest.writeInt(currentPreparingStage);
        dest.writeInt(currentErrorStage);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<GPSState> CREATOR = new Parcelable.Creator<GPSState>() {
        @Override
        public GPSState createFromParcel(Parcel in) {
            return new GPSState(in);
        }

        @Override
        public GPSState[] newArray(int size) {
            return new GPSState[size];
        }
    };
}
