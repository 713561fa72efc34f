package com.lge.mdm.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The class represents MDM credential
 */
public class LGMDMCredentials implements Parcelable {
    public static final Creator<LGMDMCredentials> CREATOR = new Creator<LGMDMCredentials>() {

        @Override
        public LGMDMCredentials createFromParcel(Parcel in) {
            // Built with the no-argument constructor, then every field is replaced with what the
            // parcel holds.
            LGMDMCredentials cred = new LGMDMCredentials();
            cred.serial = in.readString();
            cred.issuerDN = in.readString();
            cred.issuedToDN = in.readString();
            return cred;
        }

        @Override
        public LGMDMCredentials[] newArray(int size) {
            return new LGMDMCredentials[size];
        }
    };

    public String serial;
    public String issuerDN;
    public String issuedToDN;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields start empty here; the int constructor leaves them null.
     */
    public LGMDMCredentials() {
        serial = "";
        issuerDN = "";
        issuedToDN = "";
    }

    public LGMDMCredentials(int ignored) {}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match createFromParcel: serial, issuerDN, issuedToDN.
        dest.writeString(serial);
        dest.writeString(issuerDN);
        dest.writeString(issuedToDN);
    }
}
