package com.lge.mdm.config;

import android.content.ComponentName;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The class represents the Email configuration of Microsoft Exchange Server.
 */
public class LGMDMEXCHANGEConfig implements Parcelable {
    public static final Creator<LGMDMEXCHANGEConfig> CREATOR = new Creator<LGMDMEXCHANGEConfig>() {

        public LGMDMEXCHANGEConfig createFromParcel(Parcel in) {
            LGMDMEXCHANGEConfig config = new LGMDMEXCHANGEConfig();
            config.name = in.readString();
            config.userEmail = in.readString();
            config.serverAddress = in.readString();
            config.domain = in.readString();
            config.EXCHGSecureType = in.readInt();
            config.userName = in.readString();
            config.password = in.readString();
            config.maxCalenderAgeFilter = in.readInt();
            config.maxEmailAgeFilter = in.readInt();
            config.retrieveInterval = in.readInt();
            config.maxAttachmentSize = in.readInt();
            config.maxEmailBodyTruncationSize = in.readInt();
            config.maxEmailHTMLBodyTruncationSize = in.readInt();
            config.signedSMIMEAlgorithm = in.readInt();
            config.requireEncryptionSMIMEAlgorithm = in.readInt();
            config.allowSMIMEEncryptionAlgorithmNegotiation = in.readInt();
            config.senderSignature = in.readString();
            config.yourName = in.readString();
            config.setAsDefault = in.readInt();
            config.sEmailCertID = in.readString();
            config.certAlias = in.readString();
            // Passing null uses the default class loader, which is enough because ComponentName is
            // a framework class.
            config.admin = in.readParcelable(null);

            // Must hold exactly ten entries, the length writeToParcel writes; readBooleanArray
            // throws on any other length. Indexes follow the order of the array in writeToParcel,
            // so a new flag goes at the same index on both sides.
            boolean[] boolVal = new boolean[10];
            in.readBooleanArray(boolVal);

            config.ContactsSyncronization = boolVal[0];
            config.CalendarSyncronization = boolVal[1];
            config.EmailSyncronization = boolVal[2];
            config.TasksSyncronization = boolVal[3];
            config.smsSynchronization = boolVal[4];
            config.attachmentsEnabled = boolVal[5];
            config.allowHTMLEmail = boolVal[6];
            config.requireEncryptedSMIMEMessages = boolVal[7];
            config.requireSignedSMIMEMessages = boolVal[8];
            config.allowSMIMESoftCerts = boolVal[9];


            return config;
        }

        public LGMDMEXCHANGEConfig[] newArray(int size) {
            return new LGMDMEXCHANGEConfig[size];
        }
    };

    public String name;
    public String userEmail;
    public String serverAddress;
    public String domain;
    /**
     * Set by a field initializer, so it is 4 even after the int constructor, which leaves every
     * other field at its Java default.
     */
    public int EXCHGSecureType = 4;
    public String userName;
    public String password;
    public boolean ContactsSyncronization;
    public boolean CalendarSyncronization;
    public boolean EmailSyncronization;
    public boolean TasksSyncronization;
    public boolean smsSynchronization;
    public int maxCalenderAgeFilter;
    public int maxEmailAgeFilter;
    public int retrieveInterval;
    public boolean attachmentsEnabled;
    public boolean allowHTMLEmail;
    public int maxAttachmentSize;
    public int maxEmailBodyTruncationSize;
    public int maxEmailHTMLBodyTruncationSize;
    public int signedSMIMEAlgorithm;
    public int requireEncryptionSMIMEAlgorithm;
    public boolean requireEncryptedSMIMEMessages;
    public boolean requireSignedSMIMEMessages;
    public int allowSMIMEEncryptionAlgorithmNegotiation;
    public boolean allowSMIMESoftCerts;
    public String senderSignature;
    public String yourName;
    public int setAsDefault;
    public String sEmailCertID;
    public String certAlias;
    public ComponentName admin;

    /**
     * Defaults that differ from Java's: all five sync flags, attachments, HTML mail and soft
     * certificates on; the retrieve interval and the three size limits -1; encryption algorithm
     * negotiation 2. createFromParcel overwrites all of them.
     */
    public LGMDMEXCHANGEConfig() {
        ContactsSyncronization = true;
        CalendarSyncronization = true;
        EmailSyncronization = true;
        TasksSyncronization = true;
        smsSynchronization = true;
        maxCalenderAgeFilter = 0;
        maxEmailAgeFilter = 0;
        retrieveInterval = -1;
        attachmentsEnabled = true;
        allowHTMLEmail = true;
        maxAttachmentSize = -1;
        maxEmailBodyTruncationSize = -1;
        maxEmailHTMLBodyTruncationSize = -1;
        signedSMIMEAlgorithm = 0;
        requireEncryptionSMIMEAlgorithm = 0;
        requireEncryptedSMIMEMessages = false;
        requireSignedSMIMEMessages = false;
        allowSMIMEEncryptionAlgorithmNegotiation = 2;
        allowSMIMESoftCerts = true;
    }

    public LGMDMEXCHANGEConfig(int ignored) {}

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Every field here must be read back by createFromParcel in the same order and with the same
     * type; an inserted or reordered write shifts every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(userEmail);
        dest.writeString(serverAddress);
        dest.writeString(domain);
        dest.writeInt(EXCHGSecureType);
        dest.writeString(userName);
        dest.writeString(password);
        dest.writeInt(maxCalenderAgeFilter);
        dest.writeInt(maxEmailAgeFilter);
        dest.writeInt(retrieveInterval);
        dest.writeInt(maxAttachmentSize);
        dest.writeInt(maxEmailBodyTruncationSize);
        dest.writeInt(maxEmailHTMLBodyTruncationSize);
        dest.writeInt(signedSMIMEAlgorithm);
        dest.writeInt(requireEncryptionSMIMEAlgorithm);
        dest.writeInt(allowSMIMEEncryptionAlgorithmNegotiation);
        dest.writeString(senderSignature);
        dest.writeString(yourName);
        dest.writeInt(setAsDefault);
        dest.writeString(sEmailCertID);
        dest.writeString(certAlias);
        dest.writeParcelable(admin, 0);

        // Flags travel packed as one array after admin; keep this index order in step with
        // createFromParcel.
        boolean[] boolVal = new boolean[] {
                ContactsSyncronization, CalendarSyncronization, EmailSyncronization,
                TasksSyncronization, smsSynchronization,
                attachmentsEnabled, allowHTMLEmail,
                requireEncryptedSMIMEMessages, requireSignedSMIMEMessages,
                allowSMIMESoftCerts
        };

        dest.writeBooleanArray(boolVal);

    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("---------------------------------------------------------\n");
        sb.append("name : " + name + "\n");
        sb.append("userEmail : " + userEmail + "\n");
        sb.append("serverAddress : " + serverAddress + "\n");
        sb.append("domain : " + domain + "\n");
        sb.append("EXCHGSecureType : " + EXCHGSecureType + "\n");
        // The password is not printed.
        sb.append("userName : " + userName + "\n");
        sb.append("ContactsSyncronization : " + ContactsSyncronization + "\n");
        sb.append("CalendarSyncronization : " + CalendarSyncronization + "\n");
        sb.append("EmailSyncronization : " + EmailSyncronization + "\n");
        sb.append("TasksSyncronization : " + TasksSyncronization + "\n");
        sb.append("smsSynchronization : " + smsSynchronization + "\n");
        sb.append("maxCalenderAgeFilter : " + maxCalenderAgeFilter + "\n");
        sb.append("maxEmailAgeFilter : " + maxEmailAgeFilter + "\n");
        sb.append("retrieveInterval : " + retrieveInterval + "\n");
        sb.append("attachmentsEnabled : " + attachmentsEnabled + "\n");
        sb.append("allowHTMLEmail : " + allowHTMLEmail + "\n");
        sb.append("maxAttachmentSize : " + maxAttachmentSize + "\n");
        sb.append("maxEmailBodyTruncationSize : " + maxEmailBodyTruncationSize + "\n");
        sb.append("maxEmailHTMLBodyTruncationSize : " + maxEmailHTMLBodyTruncationSize + "\n");
        sb.append("senderSignature : " + senderSignature + "\n");
        sb.append("yourName : " + yourName + "\n");
        sb.append("setAsDefault : " + setAsDefault + "\n");
        sb.append("signedSMIMEAlgorithm : " + signedSMIMEAlgorithm + "\n");
        sb.append("requireEncryptionSMIMEAlgorithm : " + requireEncryptionSMIMEAlgorithm + "\n");
        sb.append("requireEncryptedSMIMEMessages : " + requireEncryptedSMIMEMessages + "\n");
        sb.append("requireSignedSMIMEMessages : " + requireSignedSMIMEMessages + "\n");
        sb.append("allowSMIMEEncryptionAlgorithmNegotiation : "
                + allowSMIMEEncryptionAlgorithmNegotiation + "\n");
        sb.append("allowSMIMESoftCerts : " + allowSMIMESoftCerts + "\n");
        sb.append("sEmailCertID : " + sEmailCertID + "\n");
        sb.append("certAlias : " + certAlias + "\n");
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
