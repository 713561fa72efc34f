package com.lge.mdm.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Two instances are equal when their package names match, whatever their flags; packageName must
 * be set before equals or hashCode is called.
 */
public class LGMDMAppDetails implements Parcelable {
    public static final Creator<LGMDMAppDetails> CREATOR = new Creator<LGMDMAppDetails>() {

        @Override
        public LGMDMAppDetails createFromParcel(Parcel in) {
            LGMDMAppDetails config = new LGMDMAppDetails();
            config.packageName = in.readString();
            // Any stored value other than 1 reads back as false.
            config.canForceShutdown = in.readInt() == 1 ? true : false;
            config.canClearData = in.readInt() == 1 ? true : false;
            return config;
        }

        @Override
        public LGMDMAppDetails[] newArray(int size) {
            return new LGMDMAppDetails[size];
        }
    };

    public String packageName;
    public boolean canForceShutdown;
    public boolean canClearData;

    public LGMDMAppDetails() {}

    public LGMDMAppDetails(int ignored) {}

    @Override
    public boolean equals(Object o) {
        if (o instanceof LGMDMAppDetails) {
            LGMDMAppDetails details = (LGMDMAppDetails) o;
            return packageName.equals(details.packageName);
        }
        return false;
    }

    public int hashCode() {
        return packageName.hashCode();
    };

    public String toString() {
        return "LGMDMAppDetails [pkgname=" + packageName + ", canForceShutdown=" + canForceShutdown
                + ", canClearData=" + canClearData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match createFromParcel: name, then the two flags.
        dest.writeString(packageName);
        dest.writeInt(canForceShutdown ? 1 : 0);
        dest.writeInt(canClearData ? 1 : 0);
    }
}
