/*
 * Holds app-wide defaults and constants as static fields: credential and setup records, an
 * app-details placeholder, a full default policy, fixed lists of activity, package and host names,
 * and enums for dashboard event actions, results and message styles. Each field is built once when
 * the class loads and then shared. getDefaultPolicyConfig hands out that same PolicyConfig
 * instance on every call.
 */
package com.pelmerio.mdm.backoffice;

import com.pelmerio.mdm.db.entities.AppDetails;
import com.pelmerio.mdm.db.entities.PolicyConfig;
import com.pelmerio.mdm.db.entities.SetupSettings;
import com.pelmerio.mdm.db.entities.UserDetailsEntity;
import com.pelmerio.mdm.meshimer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.collections.EmptyList;

public abstract class Preferences {

    /**
     * Default master login, built with 1 as its first field; the filtering default below uses 2.
     */
    public static final UserDetailsEntity defaultMasterCredentials = new UserDetailsEntity(1, "admin_username", "master_password");
    public static final UserDetailsEntity defaultFilteringCredentials = new UserDetailsEntity(2, "filtering_username", "filtering_password");
    public static final SetupSettings defaultSetupSettings = new SetupSettings(0, false, false, false, 0, false, false);

    /**
     * Placeholder details: every text field is "notAnnounced" except "stable", and the final
     * number is -1.
     */
    public static final AppDetails defaultAppDetails = new AppDetails(
            "notAnnounced", 0L,
            "notAnnounced", "notAnnounced",
            "notAnnounced", "notAnnounced",
            "notAnnounced", "notAnnounced",
            "notAnnounced", "notAnnounced", true, "stable",
            "notAnnounced", false,-1);
    /**
     * Arguments are positional, so their order must match the PolicyConfig constructor exactly;
     * adding or moving a field there shifts every later value. Lists start as Kotlin's shared
     * read-only EmptyList, so adding entries means supplying a new list.
     */
    public static final PolicyConfig defaultPolicyConfig = new PolicyConfig(
            true, true, true,
            true, EmptyList.INSTANCE, false,
            "Off", EmptyList.INSTANCE, EmptyList.INSTANCE,
            false, true, false,
            true,true, 0,
            0, 0,false,
            true, true,
            null, EmptyList.INSTANCE,
            "filtering_user", EmptyList.INSTANCE, EmptyList.INSTANCE, EmptyList.INSTANCE, EmptyList.INSTANCE, EmptyList.INSTANCE,
            EmptyList.INSTANCE, "uninstall", EmptyList.INSTANCE, "unknown",
            EmptyList.INSTANCE, EmptyList.INSTANCE, EmptyList.INSTANCE, EmptyList.INSTANCE,
            true, false, false, true,
            true, true, false,false,
            EmptyList.INSTANCE, EmptyList.INSTANCE, EmptyList.INSTANCE, EmptyList.INSTANCE, EmptyList.INSTANCE,
            true, false, false, false,
            false, false, false, false,
            0, true,
            false, 999, false,
            true, true, true,
            true, EmptyList.INSTANCE, EmptyList.INSTANCE,
            EmptyList.INSTANCE, EmptyList.INSTANCE, EmptyList.INSTANCE,
            true, false, false,
            "allow", "coop", EmptyList.INSTANCE, EmptyList.INSTANCE,
            EmptyList.INSTANCE, false, false,
            EmptyList.INSTANCE, null, null,
            true, null, null,
            EmptyList.INSTANCE, null, false,
            null, false, null, false,
            EmptyList.INSTANCE, EmptyList.INSTANCE, null,
            1,4,3,1,9,
            900, 300, EmptyList.INSTANCE, false,
            null,
            null);


    /**
     * Arrays.asList gives fixed-size lists: add or remove throws UnsupportedOperationException, so
     * this list and the Arrays.asList lists below cannot grow at runtime.
     */
    public static final List<String> whatsapp_video_activities  = Arrays.asList("com.whatsapp.VideoDownloadStreamActivity",
            "com.whatsapp.mediaview.MediaViewActivity");

    public static final List<String> whatsapp_status_activities = Arrays.asList("com.whatsapp.StatusRecipientsActivity",
            "com.whatsapp.StatusPlaybackActivity", "com.whatsapp.status.playback.StatusPlaybackActivity", "com.whatsapp.status.playback.StatusPlaybackActivity",
            "com.whatsapp.status.playback.MyStatusesActivity",
            "com.whatsapp.status.playback.StatusReplyActivity");
    public static final List<String> group_me_activities = Arrays.asList("com.groupme.android.chat.attachment.media_search",
            "com.groupme.android.image.picker.media_search.bing"
            , "com.groupme.android.image.picker.media_search.giphy"
            , "com.groupme.android.chat.attachment.media_search.AttachMediaSearchActivity"
            , "com.groupme.android.image.picker.media_search.MediaSearchActivity");

    /**
     * Entries here are exact package names with no '*' patterns, unlike EXCLUSION_LIST.
     */
    public static final List<String> DEFAULT_ACCESSIBILITY_SERVICE_IGNORE_PACKAGE_LIST =
            Arrays.asList("com.android.systemui",
                    "com.google.android.inputmethod.latin",
                    "com.touchtype.swiftkey"
            );

    /**
     * Unlike the other lists this is a real ArrayList, so it can be changed at runtime, and as a
     * shared static field any change is seen by every reader. Entries mix exact host names, IP
     * literals and patterns with '*' on one or both sides, and several hosts appear both plain and
     * wildcarded.
     */
    public static final ArrayList<String> EXCLUSION_LIST = new ArrayList<>(Arrays.asList(                      "127.0.0.1","localhost","*localhost*",
            "live.vendor.example","*live.vendor.example*",
            "connectivitycheck.gstatic.com","*connectivitycheck.gstatic.com*",
            "partner-c.example",
            "partner-a.example","*partner-a.example*","*.partner-a.example*",
            "partner-b.example","*partner-b.example*","*.partner-b.example",
            "thejnet.com","secure.thejnet.com","*thejnet.com",
            "geder.org",
            "partner-d.example",
            "vtext.com",
            "66.174.92.13",
            "fingercheck.com","application.fingercheck.com",
            "providesupport.com","workforce.fingercheck.com","webservice.fingercheck.com","cdn.quicksprout.com","fingercheck-1.disqus.com",
            "127.22.197.221",
            "zopim.com","secb2b.com","samsungknox.com","centrify.com","secb2b.com.cn*","chinacloudapi.cn","limosys.com","qq.com","ip-api.com","fiservmobileapps.com",
            "203.0.113.10",
            "203.0.113.20",
            "yeled.org","branch.io","cctsl.com",
            "boroperk.com",
            "*vendor.example*", "vendor.example"));


    public static final List<String> NO_NOTIFICATIONS_PACKAGES = Arrays.asList("com.talkandtech",
            "com.mkadosh");

    /**
     * Returns the static field itself, not a copy.
     */
    public static PolicyConfig getDefaultPolicyConfig() {
        return defaultPolicyConfig;
    }

    /**
     * Constants are grouped by area (SSL, logs, captive Wi-Fi, VPN, policy, credentials, app
     * update, filtering); ordinal() follows this order, so inserting a constant shifts later
     * ordinals.
     */
    public enum EventAction {
        SslStatus,
        SslDownload,
        SslInstall,
        SslCheck,
        SslRemove,
        LogsStatus,
        LogsUpload,
        LogsClear,
        WifiCaptiveStatus,
        WifiCaptiveTest,
        VPNStatus,
        VPNState,
        PolicyStatus,
        PolicyUpdate,
        CredentialsStatus,
        CredentialsCheck,
        CredentialsSet,
        AppUpdateStatus,
        AppUpdateState,
        FilteringStatus
    }

    /**
     * Holds both outcome codes (SUCCESS, FAIL, ERROR) and boolean answers (TRUE, FALSE) in one
     * type.
     */
    public enum EventResult {
        SUCCESS,
        FAIL,
        ERROR,
        TRUE,
        FALSE
    }

    /**
     * Each theme pairs a length with a color resource id; Permanent is the only one with length
     * -2, and Alert differs from Default only in its color.
     */
    public enum MessagesTheme {
        Alert(-1, R.color.colorRed),
        Default(-1, R.color.colorDashboardText),
        Permanent(-2, R.color.colorDashboardText),
        Completed(-1, R.color.snack_blue_completed);

        public final int length;
        public final int textColor;

        MessagesTheme(int length, int textColor) {
            this.length = length;
            this.textColor = textColor;
        }
    }
}
