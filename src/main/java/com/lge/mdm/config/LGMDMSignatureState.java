/*
 * Pairs an app's package name with its signing certificates, on top of the int states
 * mAllowInstallation, mAllowUninstallation and mEnable inherited from LGMDMAppState. Two states
 * are equal when both have a package name and a non-empty signature array, the names match, and at
 * least one signature on each side has the same character form. hashCode uses only the package
 * name, so equal states hash alike. writeToParcel and CREATOR move the fields through a Parcel in
 * one fixed order.
 */
package com.lge.mdm.config;

import android.content.pm.Signature;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * application's info.
 */
public class LGMDMSignatureState extends LGMDMAppState implements Parcelable {

    public Signature[] mSignature;

    @Override
    public final boolean equals(Object o) {
        // Either side lacking a package name or having a null or empty signature array makes the
        // result false, even when an object is compared with itself.
        if (mPackageName != null && mSignature != null && mSignature.length != 0) {
            if (o instanceof LGMDMSignatureState) {
                LGMDMSignatureState ss = (LGMDMSignatureState) o;                
                if (ss.mPackageName != null && ss.mSignature != null && ss.mSignature.length != 0) {
                    if (mPackageName.equals(ss.mPackageName)) {
                        // Any single matching pair is enough: with signatures {s1, s2} against
                        // {s2} and the same package, the pair s2/s2 returns true.
                        for (int i = 0; i < mSignature.length; i++) {
                            for (int j = 0; j < ss.mSignature.length; j++) {
                                if (mSignature[i].toCharsString().equals(ss.mSignature[j].toCharsString())) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Consistent with equals, because equal states must share a package name.
        return mPackageName.hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder b = new StringBuilder();
        b.append("LGMDMApplicationState [pkgname=");
        b.append(mPackageName);
        b.append(", sign length=");
        // Prints only the number of signatures, not their content.
        b.append(mSignature.length);
        b.append(", allowInstallation=");
        b.append(mAllowInstallation);
        b.append(", allowUninstallation=");
        b.append(mAllowUninstallation);
        b.append(", enable=");
        b.append(mEnable);
        b.append("]");
        return b.toString();
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeString(mPackageName);
        // writeTypedArray writes the array length before the elements, so createTypedArray on the
        // reading side rebuilds an array of the same size, and a null array comes back as null.
        out.writeTypedArray(mSignature, flags);
        out.writeInt(mAllowInstallation);
        out.writeInt(mAllowUninstallation);
        out.writeInt(mEnable);
    }

    public static final Parcelable.Creator<LGMDMSignatureState> CREATOR = new Parcelable.Creator<LGMDMSignatureState>() {

        public LGMDMSignatureState createFromParcel(Parcel in) {
            LGMDMSignatureState state = new LGMDMSignatureState();
            state.mPackageName = in.readString();
            state.mSignature = in.createTypedArray(Signature.CREATOR);
            state.mAllowInstallation = in.readInt();
            state.mAllowUninstallation = in.readInt();
            state.mEnable = in.readInt();
            return state;
        }

        public LGMDMSignatureState[] newArray(int size) {
            return new LGMDMSignatureState[size];
        }
    };
}
