package com.lge.mdm.config;

import android.content.ComponentName;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * The class represents an email certificate configuration.
 */
public class LGMDMEmailCertConfig implements Parcelable {
    public static final Creator<LGMDMEmailCertConfig> CREATOR = new Creator<LGMDMEmailCertConfig>() {

        public LGMDMEmailCertConfig createFromParcel(Parcel in) {
            LGMDMEmailCertConfig config = new LGMDMEmailCertConfig();
            config.sEmailCertID = in.readString();
            config.sEmailCertPW = in.readString();
            // The extra length int sizes the buffer; readByteArray needs a destination exactly as
            // long as the stored array.
            config.mEmailCertData = new byte[in.readInt()];
            in.readByteArray(config.mEmailCertData);
            config.admin = in.readParcelable(null);
            return config;
        }

        public LGMDMEmailCertConfig[] newArray(int size) {
            return new LGMDMEmailCertConfig[size];
        }
    };

    public String sEmailCertID;
    public String sEmailCertPW;
    public byte[] mEmailCertData;
    public ComponentName admin;

    public LGMDMEmailCertConfig() {}

    public LGMDMEmailCertConfig(int ignored) {}

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sEmailCertID);
        dest.writeString(sEmailCertPW);
        // mEmailCertData must be non-null here and in toString, since both read its length.
        dest.writeInt(mEmailCertData.length);
        dest.writeByteArray(mEmailCertData);
        dest.writeParcelable(admin, 0);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("---------------------------------------------------------\n");
        sb.append("sEmailCertID : " + sEmailCertID + "\n");
        sb.append("sEmailCertPW : ");
        // Only the presence of the password is shown, never its value.
        sb.append(TextUtils.isEmpty(sEmailCertPW) ? "not existed" : "existed");
        // Prints the array reference, not its bytes.
        sb.append("\nmEmailCertData : " + mEmailCertData + "\n");
        sb.append("mEmailCertData length: " + mEmailCertData.length + "\n");
        sb.append("admin : ");
        if (admin != null) {
            sb.append(admin.toShortString());
        } else {
            sb.append("admin is null");
        }
        sb.append("\n---------------------------------------------------------\n");
        return sb.toString();
    }

}
