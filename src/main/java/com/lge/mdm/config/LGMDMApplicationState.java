package com.lge.mdm.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries no version name, so its parcel holds four fields instead of five and cannot be read by
 * the LGMDMAppVersionState creator.
 */
public class LGMDMApplicationState extends LGMDMAppState implements Parcelable {
    public static final Parcelable.Creator<LGMDMApplicationState> CREATOR =
            new Parcelable.Creator<LGMDMApplicationState>() {
                public LGMDMApplicationState createFromParcel(Parcel in) {
                    LGMDMApplicationState appState = new LGMDMApplicationState();
                    appState.mPackageName = in.readString();
                    appState.mAllowInstallation = in.readInt();
                    appState.mAllowUninstallation = in.readInt();
                    appState.mEnable = in.readInt();
                    return appState;
                }

                public LGMDMApplicationState[] newArray(int size) {
                    return new LGMDMApplicationState[size];
                }
            };

    public LGMDMApplicationState() {}

    public LGMDMApplicationState(int ignored) {}

    /**
     * Equality and hash use only the package name, so a hashed set keeps one state per package;
     * mPackageName must be non-null.
     */
    public boolean equals(Object o) {
        if (o instanceof LGMDMApplicationState) {
            LGMDMApplicationState appState = (LGMDMApplicationState) o;
            return mPackageName.equals(appState.mPackageName);
        }
        return false;
    }

    public int hashCode() {
        return mPackageName.hashCode();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("LGMDMApplicationState [");
        sb.append("packageName=");
        sb.append(mPackageName);
        sb.append(", allowInstallation=");
        sb.append(mAllowInstallation);
        sb.append(", allowUninstallation=");
        sb.append(mAllowUninstallation);
        sb.append(", enable=");
        sb.append(mEnable);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Order must match createFromParcel.
     */
    public void writeToParcel(Parcel out, int arg1) {
        out.writeString(mPackageName);
        out.writeInt(mAllowInstallation);
        out.writeInt(mAllowUninstallation);
        out.writeInt(mEnable);
    }

}
