package com.lge.mdm.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * No equals or hashCode override, so two instances compare by identity even when they hold the
 * same address.
 */
public class LGMDMEmailAccountState implements Parcelable {
    public static final Creator<LGMDMEmailAccountState> CREATOR = new Creator<LGMDMEmailAccountState>() {

        // Read order must match writeToParcel: address, type, then the MDMAccount int.
        public LGMDMEmailAccountState createFromParcel(Parcel in) {
            LGMDMEmailAccountState config = new LGMDMEmailAccountState();
            config.emailAddress = in.readString();
            config.accountType = in.readString();
            config.MDMAccount = in.readInt();
            return config;
        }

        public LGMDMEmailAccountState[] newArray(int size) {
            return new LGMDMEmailAccountState[size];
        }
    };

    public String emailAddress;
    public String accountType;
    public int MDMAccount;

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(emailAddress);
        dest.writeString(accountType);
        dest.writeInt(MDMAccount);
    }

    /**
     * Leaves both strings null and MDMAccount at 0.
     */
    public LGMDMEmailAccountState() {}

    public LGMDMEmailAccountState(int ignored) {}

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("LGMDMEmailAccountState [");
        sb.append("emailAddress =");
        sb.append(emailAddress);
        sb.append(", accountType =");
        sb.append(accountType);
        sb.append(", MDMAccount =");
        sb.append(MDMAccount);
        sb.append("]");
        return sb.toString();
    }

}
