// Stand-in for the enhancer library's power record (com.htc.lib2.pitroadhspenhancerlib.PowerUsageSipper),
// which is not served. The enhancer is another app; this is the record it hands over the binder:
// one app's uid, package and energy used so far. The field names are the ones the callers read.
package com.htc.lib2.pitroadhspenhancerlib;

import android.os.Parcel;
import android.os.Parcelable;

public class PowerUsageSipper implements Parcelable {

    /**
     * The app's uid.
     */
    public int b;
    /**
     * The app's package name.
     */
    public String c;
    /**
     * Energy the app has used so far.
     */
    public double f;

    public PowerUsageSipper() {
    }

    protected PowerUsageSipper(Parcel in) {
        b = in.readInt();
        c = in.readString();
        f = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(b);
        dest.writeString(c);
        dest.writeDouble(f);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PowerUsageSipper> CREATOR = new Creator<PowerUsageSipper>() {
        @Override
        public PowerUsageSipper createFromParcel(Parcel in) {
            return new PowerUsageSipper(in);
        }

        @Override
        public PowerUsageSipper[] newArray(int size) {
            return new PowerUsageSipper[size];
        }
    };
}
