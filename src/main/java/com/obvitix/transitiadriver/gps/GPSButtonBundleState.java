package com.obvitix.transitiadriver.gps;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A fixed set of three enable flags. The name is only a label, used in toString and the parcel.
 */
public class GPSButtonBundleState implements Parcelable {

    private String name;
    private boolean isStartBtnEnable;
    private boolean isStopBtnEnable;
    private boolean isBackBtnEnable;

    /**
     * Constructing the GPSButtonBundleState with the name as "Unnamed"
     * @param isStartBtnEnable the boolean to indicate that start button is enable or not.
     * @param isStopBtnEnable the boolean to indicate that stop button is enable or not.
     * @param isBackBtnEnable the boolean to indicate that back button is enable or not.
     */
    public GPSButtonBundleState(boolean isStartBtnEnable,
                                boolean isStopBtnEnable,
                                boolean isBackBtnEnable) {
        // Two unnamed states with the same flags compare equal to named ones, because equals
        // ignores the name.
        this("Unnamed", isStartBtnEnable, isStopBtnEnable, isBackBtnEnable);
    }

    /**
     * Constructing the GPSButtonBundleState with the name
     * @param name the name of this state
     * @param isStartBtnEnable the boolean to indicate that start button is enable or not.
     * @param isStopBtnEnable the boolean to indicate that stop button is enable or not.
     * @param isBackBtnEnable the boolean to indicate that back button is enable or not.
     */
    public GPSButtonBundleState(String name,
                                boolean isStartBtnEnable,
                                boolean isStopBtnEnable,
                                boolean isBackBtnEnable) {
        this.name = name;
        this.isStartBtnEnable = isStartBtnEnable;
        this.isStopBtnEnable = isStopBtnEnable;
        this.isBackBtnEnable = isBackBtnEnable;
    }

    /**
     * @return the boolean to indicate that start button is enable or not.
     */
    public boolean isStartBtnEnable() {
        return isStartBtnEnable;
    }

    /**
     * @return the boolean to indicate that stop button is enable or not.
     */
    public boolean isStopBtnEnable() {
        return isStopBtnEnable;
    }

    /**
     * @return the boolean to indicate that back button is enable or not.
     */
    public boolean isBackBtnEnable() {
        return isBackBtnEnable;
    }

    @Override
    public String toString() {
        return "GPSButtonBundleState{" +
                "name='" + name + '\'' +
                ", isStartBtnEnable=" + isStartBtnEnable +
                ", isStopBtnEnable=" + isStopBtnEnable +
                ", isBackBtnEnable=" + isBackBtnEnable +
                '}';
    }

    /**
     * Compares only the three flags; the name is ignored. new GPSButtonBundleState(false, false,
     * true) equals BACK.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GPSButtonBundleState)) return false;

        GPSButtonBundleState that = (GPSButtonBundleState) o;

        return isStartBtnEnable() == that.isStartBtnEnable()
                && isStopBtnEnable() == that.isStopBtnEnable()
                && isBackBtnEnable() == that.isBackBtnEnable();

    }

    /**
     * Built from the same three flags as equals.
     */
    @Override
    public int hashCode() {
        return (isStartBtnEnable ? 4 : 0) + (isStopBtnEnable ? 2 : 0) + (isBackBtnEnable ? 1 : 0);
    }


    /**
     * Must read fields in the same order writeToParcel writes them: name, then start, stop and
     * back bytes.
     */
    protected GPSButtonBundleState(Parcel in) {
        name = in.readString();
        isStartBtnEnable = in.readByte() != 0;
        isStopBtnEnable = in.readByte() != 0;
        isBackBtnEnable = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // Holds no file descriptors, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // One byte per flag. The reader treats any non-zero byte as true.
        dest.writeByte((byte) (isStartBtnEnable ? 0x01 : 0x00));
        dest.writeByte((byte) (isStopBtnEnable ? 0x01 : 0x00));
        dest.writeByte((byte) (isBackBtnEnable ? 0x01 : 0x00));
    }

    /**
     * Android locates the Parcelable factory through a static field with exactly this name.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<GPSButtonBundleState> CREATOR = new Parcelable.Creator<GPSButtonBundleState>() {
        @Override
        public GPSButtonBundleState createFromParcel(Parcel in) {
            return new GPSButtonBundleState(in);
        }

        @Override
        public GPSButtonBundleState[] newArray(int size) {
            return new GPSButtonBundleState[size];
        }
    };
}
