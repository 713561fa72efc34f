/*
 * Carries the settings for one POP or IMAP email account as public fields filled by the caller:
 * the incoming server, the outgoing SMTP server, retrieval and attachment limits, S/MIME options,
 * sender details and the owning admin component. writeToParcel flattens them in a fixed order,
 * strings and ints first, then admin, then the five booleans packed into one array, and CREATOR
 * reads them back in exactly that order, so the two must change together. toString produces a
 * multi-line text dump that includes every field except the two passwords. Fields the caller does
 * not set keep the initializers shown, such as retrieveInterval 15 and maxAttachmentSize -1.
 */
package com.lge.mdm.config;

import android.content.ComponentName;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * POP/IMAP configuration parameters used for setting up a POP or IMAP account.
 */

public class LGMDMPOPIMAPConfig implements Parcelable {
    /**
     * Account settings. Name for this account.
     */
    public String name;

    /**
     * Account type.
     */
    public int accountType;

    /**
     * User account email.
     */
    public String userEmail;

    /**
     * POP/IMAP configuration parameters( Receiving mails ) begin
     */
    /**
     * POP/IMAP server address.
     */
    public String POPIMAPserverAddress;

    /**
     * POP/IMAP server port
     */
    public String POPIMAPserverPort;

    /**
     * POP/IMAP secure type.
     */
    public int POPIMAPSecureType = 1;

    /**
     * POP/IMAP user name.
     */
    public String POPIMAPuserName;

    /** POP/IMAP user password */
    public String POPIMAPpassword;

    /**
     * POP/IMAP configuration parameters ( Receiving mails ) end
     */

    /**
     * SMTP configuration parameters ( Sending mails ) begin
     */
    /** SMTP server address */
    public String SMTPServerAddress;

    /** SMTP server port */
    public String SMTPServerPort;

    /** SMTP secure type. */
    public int SMTPSecureType = 1;

    /** SMTP user name */
    public String SMTPuserName;

    /**
     * SMTP server password.
     */
    public String SMTPPassword;

    /** Use password authentication for SMTP */
    public boolean SMTPpasswordAuthentication = true;

    /**
     * SMTP configuration parameters ( Sending mails ) end
     */

    /**
     * The number of emails to display
     */
    public int maxMailsToShow = 0;

    /**
     * How often to check for emails on the mail server.
     */
    public int retrieveInterval = 15;

    /**
     * Whether attachments are enabled.
     */
    public boolean attachmentsEnabled = true;

    /**
     * The maximum size of an attachment.
     */
    public int maxAttachmentSize = -1;

    /**
     * Preferred S/MIME algorithm for signing.
     */
    public int signedSMIMEAlgorithm = 0;

    /**
     * Preferred S/MIME algorithm for encryption.
     */
    public int requireEncryptionSMIMEAlgorithm = 0;

    /**
     * Require S/MIME encrypted messages.
     */
    public boolean requireEncryptedSMIMEMessages = false;

    /**
     * Require S/MIME signed messages.
     */
    public boolean requireSignedSMIMEMessages = false;

    /**
     * Held as an int, not a boolean; this class only stores, parcels and prints the value, so its
     * default of 2 is passed along without being interpreted here.
     */
    public int allowSMIMEEncryptionAlgorithmNegotiation = 2;

    /**
     * Travels in the packed boolean array at index 4, after SMTPpasswordAuthentication,
     * attachmentsEnabled and the two S/MIME requirement flags.
     */
    public boolean allowSMIMESoftCerts = true;

    /** Signature of the sender */
    public String senderSignature;

    /** Sender's name */
    public String yourName;

    /**
     * Default account policy.
     */
    public int setAsDefault;

    /** The owner of this email account */
    public ComponentName admin;

    @Override
    public final String toString() {
        // Builds the dump line by line between two dashed separator lines, one "field : value"
        // pair per line; null strings print as "null".
        StringBuilder contents = new StringBuilder();
        contents.append("---------------------------------------------------------\n");
        contents.append("name : " + name + "\n");
        contents.append("accountType : " + accountType + "\n");
        contents.append("userEmail : " + userEmail + "\n");
        contents.append("POPIMAPserverAddress : " + POPIMAPserverAddress + "\n");
        contents.append("POPIMAPserverPort : " + POPIMAPserverPort + "\n");
        contents.append("POPIMAPSecureType : " + POPIMAPSecureType + "\n");
        contents.append("POPIMAPuserName : " + POPIMAPuserName + "\n");
        contents.append("SMTPServerAddress : " + SMTPServerAddress + "\n");
        contents.append("SMTPServerPort : " + SMTPServerPort + "\n");
        contents.append("SMTPSecureType : " + SMTPSecureType + "\n");
        contents.append("SMTPuserName : " + SMTPuserName + "\n");
        contents.append("SMTPpasswordAuthentication : " + SMTPpasswordAuthentication + "\n");
        contents.append("maxMailsToShow : " + maxMailsToShow + "\n");
        contents.append("retrieveInterval : " + retrieveInterval + "\n");
        contents.append("attachmentsEnabled : " + attachmentsEnabled + "\n");
        contents.append("maxAttachmentSize : " + maxAttachmentSize + "\n");
        contents.append("senderSignature : " + senderSignature + "\n");
        contents.append("yourName : " + yourName + "\n");
        contents.append("setAsDefault : " + setAsDefault + "\n");
        contents.append("signedSMIMEAlgorithm : " + signedSMIMEAlgorithm + "\n");
        contents.append("requireEncryptionSMIMEAlgorithm : " + requireEncryptionSMIMEAlgorithm
                + "\n");
        contents.append("requireEncryptedSMIMEMessages : " + requireEncryptedSMIMEMessages + "\n");
        contents.append("requireSignedSMIMEMessages : " + requireSignedSMIMEMessages + "\n");
        contents.append("allowSMIMEEncryptionAlgorithmNegotiation : "
                + allowSMIMEEncryptionAlgorithmNegotiation + "\n");
        contents.append("allowSMIMESoftCerts : " + allowSMIMESoftCerts + "\n");
        contents.append("admin : ");
        // Only a non-null admin is asked for toShortString, so a config without an owner still
        // prints, showing "admin is null" instead.
        if (admin != null) {
            contents.append(admin.toShortString());
        } else {
            contents.append("admin is null");
        }
        contents.append("\n---------------------------------------------------------\n");

        return contents.toString();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Strings and ints go out one by one in declaration-like order, and CREATOR must read the
        // same types in the same sequence, since a Parcel carries no field names and any mismatch
        // shifts every later value.
        dest.writeString(name);
        dest.writeInt(accountType);
        dest.writeString(userEmail);
        dest.writeString(POPIMAPserverAddress);
        dest.writeString(POPIMAPserverPort);
        dest.writeInt(POPIMAPSecureType);
        dest.writeString(POPIMAPuserName);
        dest.writeString(POPIMAPpassword);
        dest.writeString(SMTPServerAddress);
        dest.writeString(SMTPServerPort);
        dest.writeInt(SMTPSecureType);
        dest.writeString(SMTPuserName);
        dest.writeString(SMTPPassword);
        dest.writeInt(maxMailsToShow);
        dest.writeInt(retrieveInterval);
        dest.writeInt(maxAttachmentSize);
        dest.writeInt(signedSMIMEAlgorithm);
        dest.writeInt(requireEncryptionSMIMEAlgorithm);
        dest.writeInt(allowSMIMEEncryptionAlgorithmNegotiation);
        dest.writeString(senderSignature);
        dest.writeString(yourName);
        dest.writeInt(setAsDefault);
        // A null admin is written as a null marker, which readParcelable turns back into null on
        // the reading side.
        dest.writeParcelable(admin, 0);
        // The five booleans are packed into one array; the reading side unpacks them by the same
        // indices, so the order here fixes what each index means.
        dest.writeBooleanArray(new boolean[] {
                SMTPpasswordAuthentication, attachmentsEnabled, requireEncryptedSMIMEMessages,
                requireSignedSMIMEMessages, allowSMIMESoftCerts
        });
    }

    public static final Parcelable.Creator<LGMDMPOPIMAPConfig> CREATOR = new Parcelable.Creator<LGMDMPOPIMAPConfig>() {
        public LGMDMPOPIMAPConfig createFromParcel(Parcel in) {
            // Starts from a default instance, but every field is then overwritten with the
            // parcelled value, so the field initializers do not survive unparcelling.
            LGMDMPOPIMAPConfig config = new LGMDMPOPIMAPConfig();
            config.name = in.readString();
            config.accountType = in.readInt();
            config.userEmail = in.readString();
            config.POPIMAPserverAddress = in.readString();
            config.POPIMAPserverPort = in.readString();
            config.POPIMAPSecureType = in.readInt();
            config.POPIMAPuserName = in.readString();
            config.POPIMAPpassword = in.readString();
            config.SMTPServerAddress = in.readString();
            config.SMTPServerPort = in.readString();
            config.SMTPSecureType = in.readInt();
            config.SMTPuserName = in.readString();
            config.SMTPPassword = in.readString();
            config.maxMailsToShow = in.readInt();
            config.retrieveInterval = in.readInt();
            config.maxAttachmentSize = in.readInt();
            config.signedSMIMEAlgorithm = in.readInt();
            config.requireEncryptionSMIMEAlgorithm = in.readInt();
            config.allowSMIMEEncryptionAlgorithmNegotiation = in.readInt();
            config.senderSignature = in.readString();
            config.yourName = in.readString();
            config.setAsDefault = in.readInt();
            // A null class loader makes readParcelable fall back to the default framework loader,
            // which can load ComponentName.
            config.admin = in.readParcelable(null);

            // readBooleanArray fills a preallocated array, so its length of 5 must equal the
            // length written by writeToParcel.
            boolean arr[] = new boolean[5];
            in.readBooleanArray(arr);
            config.SMTPpasswordAuthentication = arr[0];
            config.attachmentsEnabled = arr[1];
            config.requireEncryptedSMIMEMessages = arr[2];
            config.requireSignedSMIMEMessages = arr[3];
            config.allowSMIMESoftCerts = arr[4];
            return config;
        }

        public LGMDMPOPIMAPConfig[] newArray(int size) {
            return new LGMDMPOPIMAPConfig[size];
        }
    };

    /**
     * Public no-argument constructor used by CREATOR and callers; fields start from their declared
     * initializers.
     */
    public LGMDMPOPIMAPConfig() {

    }
}
