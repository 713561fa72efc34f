/*
 * Holds one APN's settings as public fields and moves them across a Parcel. writeToParcel and
 * CREATOR.createFromParcel must handle the same fields in the same order: strings are written as
 * they are, AuthType as its ordinal, the two protocol enums by name, and Bearer as a numeric
 * network code (14 for LTE, 13 for eHRPD, 0 otherwise). toString builds a multi-line text dump of
 * every field, including the password.
 */
package com.lge.mdm.config;

import android.os.Parcel;
import android.os.Parcelable;

public class LGMDMApnConfiguration implements Parcelable {

    /**
     * String fields start as "" so a new object prints and parcels without nulls; after
     * unparcelling they hold whatever readString returned, which may be null.
     */
    public String id = "";
    public String name = "";
    public String apn = "";
    public String proxy = "";
    public String port = "";
    public String mmsProxy = "";
    public String mmsPort = "";
    public String server = "";
    public String user = "";
    public String password = "";
    public String mmsc = "";
    public String mcc = "";
    public String mnc = "";
    public String numeric = "";
    /**
     * Enum fields must not be null, since writeToParcel calls ordinal() and name() on them.
     */
    public AuthType authType = AuthType.NONE;
    public String type = "";
    public ApnProtocol protocol = ApnProtocol.IP;
    public RoamingProtocol roamingProtocol = RoamingProtocol.IP;
    public String current = "";
    public String carrierEnabled = "";
    public Bearer bearer = Bearer.Unspecified;

    public static final Parcelable.Creator<LGMDMApnConfiguration> CREATOR = new Parcelable.Creator<LGMDMApnConfiguration>() {
        @Override
        public LGMDMApnConfiguration createFromParcel(Parcel source) {
            LGMDMApnConfiguration config = new LGMDMApnConfiguration();
            // Read order mirrors writeToParcel exactly; a single shift would give every later
            // field the wrong value.
            config.id = source.readString();
            config.name = source.readString();
            config.apn = source.readString();
            config.proxy = source.readString();
            config.port = source.readString();
            config.mmsProxy = source.readString();
            config.mmsPort = source.readString();
            config.server = source.readString();
            config.user = source.readString();
            config.password = source.readString();
            config.mmsc = source.readString();
            config.mcc = source.readString();
            config.mnc = source.readString();
            config.numeric = source.readString();
            int ordinal = source.readInt();
            // The ordinal indexes values(), so an int outside 0 to 3 throws
            // ArrayIndexOutOfBoundsException, and reordering AuthType changes what earlier parcels
            // mean.
            config.authType = AuthType.values()[ordinal];
            config.type = source.readString();
            // valueOf throws IllegalArgumentException for an unknown name, e.g. a string not among
            // IP, IPV6, IPV4V6, PPP.
            config.protocol = ApnProtocol.valueOf(source.readString());
            config.roamingProtocol = RoamingProtocol.valueOf(source
                    .readString());
            config.current = source.readString();
            config.carrierEnabled = source.readString();

            // Bearer is parcelled as a network type code: 14 = LTE, 13 = eHRPD
            int iBearer = source.readInt();
            switch (iBearer) {
            case 14:
                config.bearer = Bearer.LTE;
                break;
            case 13:
                config.bearer = Bearer.eHRPD;
                break;
            // Any other code, including the 0 written for Unspecified, maps back to Unspecified.
            default:
                config.bearer = Bearer.Unspecified;
                break;
            }

            return config;
        }

        @Override
        public LGMDMApnConfiguration[] newArray(int size) {
            return new LGMDMApnConfiguration[size];
        }
    };

    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        // The header ends without a separator, so "ID:" follows it on the same line.
        sb.append("****---- LGMDM APN Configuration");
        sb.append("ID: " + id + "  ");
        sb.append("NAME: " + name + "\n");
        sb.append("APN: " + apn + "  ");
        sb.append("PROXY: " + proxy + "  ");
        sb.append("PORT: " + port + "\n");
        sb.append("MMS PROXY: " + mmsProxy + "  ");
        sb.append("MMS PORT: " + mmsPort + "\n");
        sb.append("SERVER: " + server + "  ");
        sb.append("USER: " + user + "  ");
        // The password appears as is in the text output.
        sb.append("PASSWORD: " + password + "\n");
        sb.append("MMSC: " + mmsc + "  ");
        sb.append("MCC: " + mcc + "  ");
        sb.append("MNC: " + mnc + "  ");
        sb.append("NUMERIC: " + numeric + "\n");
        sb.append("AUTHTYPE: " + authType + "  ");
        sb.append("TYPE: " + type + "\n");
        sb.append("PROTOCOL: " + protocol + "  ");
        sb.append("ROAMING PROTOCOL: " + roamingProtocol + "\n");
        sb.append("CURRENT: " + current + "  ");
        sb.append("CARRIER ENABLED: " + carrierEnabled + "\n");
        sb.append("BEARER: " + bearer + "\n\n");

        return sb.toString();
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(apn);
        dest.writeString(proxy);
        dest.writeString(port);
        dest.writeString(mmsProxy);
        dest.writeString(mmsPort);
        dest.writeString(server);
        dest.writeString(user);
        dest.writeString(password);
        dest.writeString(mmsc);
        dest.writeString(mcc);
        dest.writeString(mnc);
        dest.writeString(numeric);
        // Writes 0 to 3 for NONE to PAPCHAP, matching the values() lookup on read.
        dest.writeInt(authType.ordinal());
        dest.writeString(type);
        // Names round-trip through valueOf, e.g. IPV4V6 is written as "IPV4V6".
        dest.writeString(protocol.name());
        dest.writeString(roamingProtocol.name());
        dest.writeString(current);
        dest.writeString(carrierEnabled);

        // Switching on the ordinal ties the codes to declaration order: LTE is 0 and eHRPD is 1,
        // so reordering Bearer would change the written codes.
        switch (bearer.ordinal()) {
        case 0:
            // LTE
            dest.writeInt(14);
            break;
        case 1:
            // eHRPD
            dest.writeInt(13);
            break;
        // Only Unspecified, ordinal 2, reaches this branch.
        default:
            // Unspecified
            dest.writeInt(0);
            break;
        }
    }

    @Override
    public final int describeContents() {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    /**
     * Declaration order matters because writeToParcel switches on the ordinal.
     */
    public static enum Bearer {
        LTE, eHRPD, Unspecified
    };

    /**
     * Declaration order matters because AuthType is parcelled by ordinal.
     */
    public static enum AuthType {
        NONE, PAP, CHAP, PAPCHAP
    };

    /**
     * ApnProtocol and RoamingProtocol share constant names but are distinct types, each parcelled
     * by name.
     */
    public static enum ApnProtocol {
        IP, IPV6, IPV4V6, PPP
    };

    public static enum RoamingProtocol {
        IP, IPV6, IPV4V6, PPP
    };
}
