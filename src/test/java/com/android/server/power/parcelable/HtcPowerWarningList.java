package com.android.server.power.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's phone's list of power warnings, a class of the system's services.jar,
 * that the phone's power service sends as content_list of its broadcast
 * com.htc.powersaving.ACTION_POWER_WARNING.
 */
public class HtcPowerWarningList implements Parcelable {

    private final ArrayList<HtcPowerWarning> list;

    public HtcPowerWarningList(List<HtcPowerWarning> warnings) {
        list = new ArrayList<>(warnings);
    }

    public ArrayList<HtcPowerWarning> getList() {
        return list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedList(list);
    }

    public static final Creator<HtcPowerWarningList> CREATOR = new Creator<HtcPowerWarningList>() {
        @Override
        public HtcPowerWarningList createFromParcel(Parcel in) {
            return new HtcPowerWarningList(in.createTypedArrayList(HtcPowerWarning.CREATOR));
        }

        @Override
        public HtcPowerWarningList[] newArray(int size) {
            return new HtcPowerWarningList[size];
        }
    };
}
