package com.lge.mdm.config;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Equal to another instance when both package and version names match, and hashed by package name
 * alone; both names must be non-null for that comparison.
 */
public class LGMDMAppVersionState extends LGMDMAppState implements Parcelable {
    public static final Creator<LGMDMAppVersionState> CREATOR = new Creator<LGMDMAppVersionState>() {
        @Override
        public LGMDMAppVersionState createFromParcel(Parcel in) {
            // Read order must match writeToParcel, with the version name second.
            LGMDMAppVersionState appState = new LGMDMAppVersionState();
            appState.mPackageName = in.readString();
            appState.mVersionName = in.readString();
            appState.mAllowInstallation = in.readInt();
            appState.mAllowUninstallation = in.readInt();
            appState.mEnable = in.readInt();
            return appState;
        }

        @Override
        public LGMDMAppVersionState[] newArray(int size) {
            return new LGMDMAppVersionState[size];
        }
    };

    public String mVersionName;

    public LGMDMAppVersionState() {}

    public LGMDMAppVersionState(int ignored) {}

    @Override
    public boolean equals(Object o) {
        if (o instanceof LGMDMAppVersionState) {
            LGMDMAppVersionState appVersionState = (LGMDMAppVersionState) o;
            return (mPackageName.equals(appVersionState.mPackageName) && mVersionName
                    .equals(appVersionState.mVersionName));
        } else if (o instanceof String) {
            // Matching a raw version string: text from the first '*' on becomes a run of letters,
            // digits and dots. "1.2*" becomes 1\.2[0-9a-zA-Z\.]*, matching "1.2" and "1.2.3b";
            // "1.*.3" keeps only "1."; without '*' the match is exact.
            String Version = (String) o;
            // An empty version or one starting with a wildcard matches every version
            if (mVersionName == null || mVersionName.length() == 0 || mVersionName.startsWith("*"))
                return true;
            String justVersion = new String();
            if (mVersionName.indexOf('*') > 0)
                justVersion = mVersionName.substring(0, mVersionName.indexOf('*'));
            else
                justVersion = mVersionName.toString();
            // Only '.' is escaped; every other character stays regex syntax.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < justVersion.length(); i++) {
                char c = justVersion.charAt(i);
                if (c == '.')
                    sb.append("\\.");
                else
                    sb.append(c);
            }
            if (mVersionName.indexOf('*') > 0)
                sb.append("[0-9a-zA-Z\\.]*");
            Pattern pattern = Pattern.compile(sb.toString());
            Matcher matcher = pattern.matcher(Version);
            return matcher.matches();
        } else {
            return false;
        }
    }

    public int hashCode() {
        return mPackageName.hashCode();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("LGMDMAppVersionState [");
        sb.append("packageName=");
        sb.append(mPackageName);
        sb.append("versionName=");
        sb.append(mVersionName);
        sb.append(", allowInstallation=");
        sb.append(mAllowInstallation);
        sb.append(", allowUninstallation=");
        sb.append(mAllowUninstallation);
        sb.append(", enable=");
        sb.append(mEnable);
        sb.append("]");
        return sb.toString();
    }

    public void writeToParcel(Parcel out, int arg1) {
        out.writeString(mPackageName);
        out.writeString(mVersionName);
        out.writeInt(mAllowInstallation);
        out.writeInt(mAllowUninstallation);
        out.writeInt(mEnable);
    }
}
