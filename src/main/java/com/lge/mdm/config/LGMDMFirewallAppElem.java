/*
 * Describes one firewall rule for an app component: whether a matching activity, broadcast or
 * service is blocked, logged and announced with a toast, and what it matches, which is either an
 * IntentFilter or a package plus class name, chosen by mIsIntentFilter. equals and hashCode
 * compare the filter by marshalling it to parcel bytes through filterBytes, so two filters with
 * the same content compare equal. toString renders the rule as an XML element whose body depends
 * on mIsIntentFilter. writeToParcel and CREATOR move the fields through a Parcel in one fixed
 * order, and the private constructor gives every field a non-null default.
 */
package com.lge.mdm.config;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import com.lge.mdm.util.MDMLog;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;

import org.xmlpull.v1.XmlSerializer;

public class LGMDMFirewallAppElem implements Parcelable {

    /**
     * Each constant carries a lowercase tag that toString returns, and the element's toString uses
     * that tag as the XML element name, e.g. BROADCAST yields "<broadcast ...>".
     */
    public enum ComponentType {

        ACTIVITY("activity"),
        BROADCAST("broadcast"),
        SERVICE("service"),
        UNKNOWN("unknown");

        public final String mTypeName;

        private ComponentType(String typeName) {
            mTypeName = typeName;
        }

        @Override
        public final String toString() {
            return mTypeName;
        }

    }

    /**
     * Defaults to UNKNOWN; it is part of equals and hashCode and names the XML element.
     */
    public ComponentType mComponentType;
    public boolean mBlock;

    public boolean mLog;

    public boolean mShowToast;
    
    /**
     * Always compared in equals and hashCode and always written to the parcel, but only rendered
     * by toString when mIsIntentFilter is true.
     */
    public IntentFilter mIntentFilter;

    public String mPackageName;

    public String mClassName;

    /**
     * Selects the form toString emits: true renders mIntentFilter, false renders mPackageName and
     * mClassName.
     */
    public boolean mIsIntentFilter;

    // Final
    @Override
    public final boolean equals(Object o) {
        // All eight fields must match; the filters are compared as marshalled byte arrays rather
        // than by reference.
        if (o instanceof LGMDMFirewallAppElem) {
            LGMDMFirewallAppElem other = (LGMDMFirewallAppElem) o;
            return mComponentType.equals(other.mComponentType)
                    && Arrays.equals(filterBytes(mIntentFilter), filterBytes(other.mIntentFilter))
                    && mBlock == other.mBlock
                    && mLog == other.mLog
                    && mShowToast == other.mShowToast                    
                    && mPackageName.equals(other.mPackageName)
                    && mClassName.equals(other.mClassName)
                    && mIsIntentFilter == other.mIsIntentFilter;
        }
        return false;
    }

    // Final
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 17;

        result = prime * result + mComponentType.hashCode();
        // Hashing the same marshalled bytes that equals compares keeps equal elements on equal
        // hash codes.
        result = prime * result + Arrays.hashCode(filterBytes(mIntentFilter));
        result = prime * result + (mBlock? 1 : 0);
        result = prime * result + (mLog? 1 : 0);
        result = prime * result + (mShowToast? 1 : 0);
        result = prime * result + mPackageName.hashCode();
        result = prime * result + mClassName.hashCode();
        result = prime * result + (mIsIntentFilter? 1 : 0);

        return result;
    }

    /**
     * Writes the filter into a pooled Parcel and returns its raw bytes; the recycle in finally
     * returns the parcel to the pool even when writing or marshalling throws.
     */
    private static byte[] filterBytes(IntentFilter filter) {
        Parcel parcel = Parcel.obtain();
        try {
            filter.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    // Final
    @Override
    public final String toString() {
        // Filter form, e.g. "<service block=\"true\" log=\"false\" toast=\"true\">" followed by
        // the filter's XML and "</service>".
        if (mIsIntentFilter) {
            XmlSerializer serializer = Xml.newSerializer();
            try {
                StringWriter writer = new StringWriter();
                serializer.setOutput(writer);
                mIntentFilter.writeToXml(serializer);
                // Flushing before reading the writer makes sure buffered serializer output reaches
                // the string.
                serializer.flush();

                StringBuilder builder = new StringBuilder();
                builder.append("<");
                builder.append(mComponentType);
                builder.append(" block=\"");
                builder.append(mBlock);
                builder.append("\" log=\"");
                builder.append(mLog);
                builder.append("\" toast=\"");
                builder.append(mShowToast);
                builder.append("\">");
                builder.append(writer.toString());
                builder.append("</");
                builder.append(mComponentType);
                builder.append(">");

                return builder.toString();
            } catch(IOException e) {
                // An IOException from the serializer is logged and turns the whole result into an
                // empty string.
                MDMLog.e("LGMDMFirewallAppElem", "Error at toString()", e);
                return "";
            }
        } else {            
            // Component form, e.g. package "p" and class "c" as an activity give "<activity
            // block=\"false\" log=\"false\" toast=\"false\"><component-package
            // name=\"p\"><component-name name=\"c\"/></component-package></activity>".
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("<");
            stringBuilder.append(mComponentType);
            stringBuilder.append(" block=\"");
            stringBuilder.append(mBlock);
            stringBuilder.append("\" log=\"");
            stringBuilder.append(mLog);
            stringBuilder.append("\" toast=\"");
            stringBuilder.append(mShowToast);
            stringBuilder.append("\">");
            stringBuilder.append("<component-package name=\"");
            stringBuilder.append(mPackageName);
            stringBuilder.append("\"><component-name name=\"");
            stringBuilder.append(mClassName);
            stringBuilder.append("\"/></component-package>");
            stringBuilder.append("</");
            stringBuilder.append(mComponentType);
            stringBuilder.append(">");

            return stringBuilder.toString();
        }
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
    	// The write order here must match the read order in CREATOR field for field; booleans
    	// travel as single bytes, 1 for true and 0 for false.
    	out.writeSerializable(mComponentType);
    	// Writes a new IntentFilter built from mIntentFilter rather than the field's own object.
    	out.writeParcelable(new IntentFilter(mIntentFilter), 0);
    	out.writeByte((byte) (mBlock? 1 : 0));
    	out.writeByte((byte) (mLog? 1 : 0));
    	out.writeByte((byte) (mShowToast? 1 : 0));
    	out.writeString(mPackageName);
    	out.writeString(mClassName);
        out.writeByte((byte) (mIsIntentFilter? 1 : 0));
    }

    public static final Parcelable.Creator<LGMDMFirewallAppElem> CREATOR = new Parcelable.Creator<LGMDMFirewallAppElem>() {
        @Override
        public LGMDMFirewallAppElem createFromParcel(Parcel in) {
            LGMDMFirewallAppElem elem = new LGMDMFirewallAppElem();
            elem.mComponentType = (ComponentType) in.readSerializable();
            // The IntentFilter class loader is passed so the parcelled filter can be instantiated
            // on the reading side.
            elem.mIntentFilter = in.readParcelable(IntentFilter.class.getClassLoader());
            // Any non-zero byte reads back as true, mirroring the 1/0 encoding used when writing.
            elem.mBlock = in.readByte() != 0;
            elem.mLog = in.readByte() != 0;
            elem.mShowToast = in.readByte() != 0;
            elem.mPackageName = in.readString();
            elem.mClassName = in.readString();
            elem.mIsIntentFilter = in.readByte() != 0;
            return elem;
        }

        @Override
        public LGMDMFirewallAppElem[] newArray(int size) {
            return new LGMDMFirewallAppElem[size];
        }
    };

    /**
     * Private constructor; initializes all fields with valid default values.
     */
    private LGMDMFirewallAppElem() {
        // Non-null defaults let equals, hashCode and toString dereference every object field on an
        // element that has not been filled in yet.
        mBlock = false;
        mLog = false;
        mShowToast = false;
        mIsIntentFilter = false;
        mComponentType = ComponentType.UNKNOWN;
        mIntentFilter = new IntentFilter();
        mPackageName = "";
        mClassName = "";
    }

    public static final class BuilderForIntentFilter {

        public BuilderForIntentFilter() {
            new LGMDMFirewallAppElem();
        }
    }

    public static final class BuilderForComponentFilter {

        public BuilderForComponentFilter() {
            new LGMDMFirewallAppElem();
        }
    }

}
