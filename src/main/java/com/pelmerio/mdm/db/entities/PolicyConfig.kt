package com.pelmerio.mdm.db.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room has no built-in column type for List, so the List<String>, List<Server> and
 * List<AppManagement> properties can be stored only through a TypeConverter for this entity. A new
 * list setting needs a converter that handles its type. Adding, removing or renaming a column
 * changes the Room schema, which needs a database version change and a migration. This is a plain
 * class, not a data class, so every new property must also be added to toString, equals and
 * hashCode below by hand.
 */
@Entity
class PolicyConfig(

    val _allow_hotspot: Boolean?,
    val _allow_hotspot_bt: Boolean?,
    val _allow_hotspot_wifi: Boolean?,
    val _allow_hotspot_usb: Boolean?,

    val _blist:List<String>?,
    val _ccblock: Boolean?,
    val _debug_log: String?,

    val _domain_bypass_exception: List<String>?,

    val _domain_block_exception: List<String>?,
    val _duplicate_imei: Boolean?,
    val _taskmanager: Boolean?,

    val _groupmesearch: Boolean?,
    val _otaupdate: Boolean?,
    val _otaupdateapk: Boolean?,
    val _whatsappimages: Int?,
    val _whatsappvideos: Int?,
    val _whatsappstatus: Int?,

    val allow_adb: Boolean?,
    val allow_app_unknown_sources: Boolean?,
    val allow_change_credentials: Boolean?,

    val _use_server: String?,
    val _device_task_block: List<String>?,
    val android_proxy_username: String?,
    val app_block_exceptions: List<String>?,
    val app_block_udp_exceptions: List<String>?,
    val app_bypass_exceptions: List<String>?,
    val app_bypass_in_app_browser_rules: List<String>?,
    val app_install_allow_rules: List<String>?,
    val app_install_block_rules: List<String>?,
    val app_mode: String?,
    val app_push_install_rules: List<String>?,
    val call_mode: String?,
    val ip6tables_block_exceptions: List<String>?,
    val ip6tables_bypass_exceptions: List<String>?,

    val iptables_block_exceptions: List<String>?,
    val iptables_bypass_exceptions: List<String>?,

    val _state_icon: Boolean?,
    val _state_store: Boolean?,
    val _state_gstore: Boolean?,
    val _state_pstore_search: Boolean?,
    val _state_sdcard: Boolean?,
    val _state_wifi: Boolean?,
    val _state_wallpaper: Boolean?,
    val _state_lockscreen: Boolean?,
    val _disable_activities_list: List<String>?,
    val _full_bypass_proxy_knox: List<String>?,
    val _full_block_proxy_knox: List<String>?,
    _force_install: List<String>?,
    _prevent_start: List<String>?,
    _dev_options: Boolean?,
    val _enforce_no_pin: Boolean?,
    val _enforce_usb_block: Boolean?,
    val _allow_clear_app_data: Boolean?,
    val _allow_safe_mode: Boolean?,
    val _allow_factory_reset: Boolean?,
    val _allow_system_reset: Boolean?,
    val _allow_toggle_device_admin: Boolean?,
    val _allow_toggle_developer_options: Int?,
    val _apn_enforce: Boolean?,
    val _img_analyzer: Boolean?,
    val _login_failure_count: Int?,
    val _allow_multi_user: Boolean?,
    val _allow_appid_display: Boolean?,
    val _ui_btn_public_wifi: Boolean?,
    val _ui_btn_debug_mode: Boolean?,
    val _ui_btn_uninstall: Boolean?,

    /*
    * FIREWALL PROXY
    * */
    @ColumnInfo(name = "fireAllow") val _fireallow: List<String>?,
    @ColumnInfo(name = "fireDeny") val _firedeny: List<String>?,
    @ColumnInfo(name = "fireRedirect") val _fireredirect: List<String>?,
    @ColumnInfo(name = "fireRedirectException") val _fireredirectexception: List<String>?,
    @ColumnInfo(name = "fireProxyApps") val _fireproxy_apps: List<String>?,
    @ColumnInfo(name = "apn_enforce_v6") val _apn_enforce_v6: Boolean?,
    _global_proxy_off:Boolean?,
    @ColumnInfo(name = "ui_btn_vpn") val _ui_btn_vpn: Boolean?,
    @ColumnInfo(name = "vpn_function_mode") val _vpn_function_mode:String?,
    @ColumnInfo(name = "vpn_function_type") val _vpn_function_type:String?,
    @ColumnInfo(name = "vpn_allow_list") val _vpn_allow_list:List<String>?,
    @ColumnInfo(name = "vpn_deny_list") val _vpn_deny_list:List<String>?,

    @ColumnInfo(name = "force_restore_apps_list") val _force_restore_apps_list:List<String>?,
    @ColumnInfo(name = "fireRules") val _firerules: Boolean?,
    @ColumnInfo(name = "fireRulesProxy") val _firerules_proxy: Boolean?,
    @ColumnInfo(name = "special_connection_apps") val _special_connection_apps: List<String>?,

    @ColumnInfo(name = "app_detect_action_type") val _app_detect_action_type:String?,
    @ColumnInfo(name = "force_pin") val _force_pin:Boolean?,
    @ColumnInfo(name = "is_vpn_generic_mode") val _is_vpn_generic_mode:Boolean?,
    @ColumnInfo(name = "whatsapp_block_groups") val _whatsapp_block_groups: Boolean?,
    @ColumnInfo(name = "whatsapp_block_channels") val _whatsapp_block_channels: String?,
    @ColumnInfo(name = "meta_apps") val _meta_apps: List<String>?,
    @ColumnInfo(name = "delay_update_policy") val _delay_update_policy: String?,
    @ColumnInfo(name = "stop_mobile_data_on_captive_network") val _stop_mobile_data_on_captive_network: Boolean?,
    @ColumnInfo(name = "force_ac_method") val _force_ac_method: String?,
    @ColumnInfo(name = "global_proxy_restore") val _global_proxy_restore: Boolean?,
    @ColumnInfo(name = "user_group") val _user_group: String?,
    @ColumnInfo(name = "allow_app_review_request") val _allow_app_review_request: Boolean?,

    val use_proxy_servers: List<Server>?,
    val use_api_servers: List<Server>?,
    @ColumnInfo(name = "whatsapp_block_ai_chats") val _whatsapp_block_ai_chats: String?,
    @ColumnInfo(name = "net_priority_strength") val _net_priority_strength: Int?,
    @ColumnInfo(name = "net_prioritise_ips") val _net_prioritise_ips: Int?,
    @ColumnInfo(name = "net_parallel_ips") val _net_parallel_ips: Int?,
    @ColumnInfo(name = "net_limit_ip_attempts") val _net_limit_ip_attempts: Int?,
    @ColumnInfo(name = "global_proxy_restore_delay") val _global_proxy_restore_delay: Int?,
    @ColumnInfo(name = "global_proxy_restore_time_repeat") val _global_proxy_restore_time_repeat: Int?,
    @ColumnInfo(name = "global_proxy_restore_time_flex") val _global_proxy_restore_time_flex: Int?,
    val apps_management: List<AppManagement>?,
    val apps_management_enabled : Boolean?,
    @ColumnInfo(name = "frp") val _frp: Boolean?,
    @ColumnInfo(name = "update_alpha_pass") val _update_alpha_pass: String?
) {
    // With autoGenerate, Room treats the value 0 as unset when inserting and lets the database
    // pick a new key for the row. A newly constructed object therefore starts with 0, while
    // objects loaded from the table carry their stored key. id is deliberately absent from
    // toString, equals and hashCode.
    @PrimaryKey(autoGenerate = true)
    var id:Int = 0

    // Takes its value from the constructor parameter of the same name. The private setter stops
    // other classes from reassigning it, and nothing in this class assigns it afterwards, so
    // callers see it as fixed like the val settings. Room can still fill it when reading a row,
    // because the constructor has a parameter with exactly this name.
    var _force_install: List<String>? = _force_install
        private set
    // Follows the same pattern as _force_install: a list that callers can only read, fixed at
    // construction, stored in a column named after the property.
    var _prevent_start: List<String>? = _prevent_start
        private set
    // Follows the same pattern for a Boolean?. Here null means the value was not supplied, and
    // equals treats null as different from false.
    var _dev_options: Boolean? = _dev_options
        private set
    // This is the only one of the four body properties with a ColumnInfo annotation. Because the
    // annotation sits on the body declaration, the column is named global_proxy_off rather than
    // the property name with its leading underscore.
    @ColumnInfo(name = "global_proxy_off") var _global_proxy_off: Boolean? = _global_proxy_off
        private set

    // Builds the text as name=value pairs for every setting, in constructor order, without id. A
    // null setting prints as null, lists print through their own toString (for example [a, b]),
    // and Server and AppManagement elements print in whatever form their classes give.
    override fun toString(): String {
        // When adding a setting, append it to this string as well, because nothing else keeps the
        // string in step with the constructor.
        return "PolicyConfig(_allow_hotspot=${_allow_hotspot}, _allow_hotspot_bt=${_allow_hotspot_bt}, _allow_hotspot_wifi=${_allow_hotspot_wifi}, _allow_hotspot_usb=${_allow_hotspot_usb}, _blist=${_blist}, _ccblock=${_ccblock}, _debug_log=${_debug_log}, _domain_bypass_exception=${_domain_bypass_exception}, _domain_block_exception=${_domain_block_exception}, _duplicate_imei=${_duplicate_imei}, _taskmanager=${_taskmanager}, _groupmesearch=${_groupmesearch}, _otaupdate=${_otaupdate}, _otaupdateapk=${_otaupdateapk}, _whatsappimages=${_whatsappimages}, _whatsappvideos=${_whatsappvideos}, _whatsappstatus=${_whatsappstatus}, allow_adb=${allow_adb}, allow_app_unknown_sources=${allow_app_unknown_sources}, allow_change_credentials=${allow_change_credentials}, _use_server=${_use_server}, _device_task_block=${_device_task_block}, android_proxy_username=${android_proxy_username}, app_block_exceptions=${app_block_exceptions}, app_block_udp_exceptions=${app_block_udp_exceptions}, app_bypass_exceptions=${app_bypass_exceptions}, app_bypass_in_app_browser_rules=${app_bypass_in_app_browser_rules}, app_install_allow_rules=${app_install_allow_rules}, app_install_block_rules=${app_install_block_rules}, app_mode=${app_mode}, app_push_install_rules=${app_push_install_rules}, call_mode=${call_mode}, ip6tables_block_exceptions=${ip6tables_block_exceptions}, ip6tables_bypass_exceptions=${ip6tables_bypass_exceptions}, iptables_block_exceptions=${iptables_block_exceptions}, iptables_bypass_exceptions=${iptables_bypass_exceptions}, _state_icon=${_state_icon}, _state_store=${_state_store}, _state_gstore=${_state_gstore}, _state_pstore_search=${_state_pstore_search}, _state_sdcard=${_state_sdcard}, _state_wifi=${_state_wifi}, _state_wallpaper=${_state_wallpaper}, _state_lockscreen=${_state_lockscreen}, _disable_activities_list=${_disable_activities_list}, _full_bypass_proxy_knox=${_full_bypass_proxy_knox}, _full_block_proxy_knox=${_full_block_proxy_knox}, _force_install=${_force_install}, _prevent_start=${_prevent_start}, _dev_options=${_dev_options}, _enforce_no_pin=${_enforce_no_pin}, _enforce_usb_block=${_enforce_usb_block}, _allow_clear_app_data=${_allow_clear_app_data}, _allow_safe_mode=${_allow_safe_mode}, _allow_factory_reset=${_allow_factory_reset}, _allow_system_reset=${_allow_system_reset}, _allow_toggle_device_admin=${_allow_toggle_device_admin}, _allow_toggle_developer_options=${_allow_toggle_developer_options}, _apn_enforce=${_apn_enforce}, _img_analyzer=${_img_analyzer}, _login_failure_count=${_login_failure_count}, _allow_multi_user=${_allow_multi_user}, _allow_appid_display=${_allow_appid_display}, _ui_btn_public_wifi=${_ui_btn_public_wifi}, _ui_btn_debug_mode=${_ui_btn_debug_mode}, _ui_btn_uninstall=${_ui_btn_uninstall}, _fireallow=${_fireallow}, _firedeny=${_firedeny}, _fireredirect=${_fireredirect}, _fireredirectexception=${_fireredirectexception}, _fireproxy_apps=${_fireproxy_apps}, _apn_enforce_v6=${_apn_enforce_v6}, _global_proxy_off=${_global_proxy_off}, _ui_btn_vpn=${_ui_btn_vpn}, _vpn_function_mode=${_vpn_function_mode}, _vpn_function_type=${_vpn_function_type}, _vpn_allow_list=${_vpn_allow_list}, _vpn_deny_list=${_vpn_deny_list}, _force_restore_apps_list=${_force_restore_apps_list}, _firerules=${_firerules}, _firerules_proxy=${_firerules_proxy}, _special_connection_apps=${_special_connection_apps}, _app_detect_action_type=${_app_detect_action_type}, _force_pin=${_force_pin}, _is_vpn_generic_mode=${_is_vpn_generic_mode}, _whatsapp_block_groups=${_whatsapp_block_groups}, _whatsapp_block_channels=${_whatsapp_block_channels}, _meta_apps=${_meta_apps}, _delay_update_policy=${_delay_update_policy}, _stop_mobile_data_on_captive_network=${_stop_mobile_data_on_captive_network}, _force_ac_method=${_force_ac_method}, _global_proxy_restore=${_global_proxy_restore}, _user_group=${_user_group}, _allow_app_review_request=${_allow_app_review_request}, use_proxy_servers=${use_proxy_servers}, use_api_servers=${use_api_servers}, _whatsapp_block_ai_chats=${_whatsapp_block_ai_chats}, _net_priority_strength=${_net_priority_strength}, _net_prioritise_ips=${_net_prioritise_ips}, _net_parallel_ips=${_net_parallel_ips}, _net_limit_ip_attempts=${_net_limit_ip_attempts}, _global_proxy_restore_delay=${_global_proxy_restore_delay}, _global_proxy_restore_time_repeat=${_global_proxy_restore_time_repeat}, _global_proxy_restore_time_flex=${_global_proxy_restore_time_flex}, apps_management=${apps_management}, apps_management_enabled=${apps_management_enabled}, _frp=${_frp}, _update_alpha_pass=${_update_alpha_pass})"
    }

    // Compares two policies setting by setting and returns false at the first difference. The
    // order of the checks affects only how soon a mismatch is found, never the answer. id is never
    // compared, so a row loaded from the database equals a new object built with the same
    // settings.
    override fun equals(other: Any?): Boolean {
        // Same-reference shortcut: when both sides are one object, it skips the more than one
        // hundred comparisons that follow.
        if (this === other) return true
        // Also rejects null, since null is not a PolicyConfig. After this line other is
        // smart-cast, so its properties can be read directly. The class is not open, so no
        // subclass instance can pass this check.
        if (other !is PolicyConfig) return false

        // Each != on nullable values is null-safe and calls equals underneath. null equals only
        // null, so null and false differ, and so do null and an empty list.
        if (_allow_hotspot != other._allow_hotspot) return false
        if (_allow_hotspot_bt != other._allow_hotspot_bt) return false
        if (_allow_hotspot_wifi != other._allow_hotspot_wifi) return false
        if (_allow_hotspot_usb != other._allow_hotspot_usb) return false
        // List equality checks the size and then the elements pairwise in order, so [a, b] and [b,
        // a] count as different policies.
        if (_blist != other._blist) return false
        if (_ccblock != other._ccblock) return false
        // String settings compare by content and case-sensitively, so two values that differ only
        // in letter case make the policies unequal.
        if (_debug_log != other._debug_log) return false
        if (_domain_bypass_exception != other._domain_bypass_exception) return false
        if (_domain_block_exception != other._domain_block_exception) return false
        if (_duplicate_imei != other._duplicate_imei) return false
        if (_taskmanager != other._taskmanager) return false
        if (_groupmesearch != other._groupmesearch) return false
        if (_otaupdate != other._otaupdate) return false
        if (_otaupdateapk != other._otaupdateapk) return false
        // Int? values compare by numeric value rather than by boxed identity, because != calls
        // equals.
        if (_whatsappimages != other._whatsappimages) return false
        if (_whatsappvideos != other._whatsappvideos) return false
        if (_whatsappstatus != other._whatsappstatus) return false
        if (allow_adb != other.allow_adb) return false
        if (allow_app_unknown_sources != other.allow_app_unknown_sources) return false
        if (allow_change_credentials != other.allow_change_credentials) return false
        if (_use_server != other._use_server) return false
        if (_device_task_block != other._device_task_block) return false
        if (android_proxy_username != other.android_proxy_username) return false
        if (app_block_exceptions != other.app_block_exceptions) return false
        if (app_block_udp_exceptions != other.app_block_udp_exceptions) return false
        if (app_bypass_exceptions != other.app_bypass_exceptions) return false
        if (app_bypass_in_app_browser_rules != other.app_bypass_in_app_browser_rules) return false
        if (app_install_allow_rules != other.app_install_allow_rules) return false
        if (app_install_block_rules != other.app_install_block_rules) return false
        if (app_mode != other.app_mode) return false
        if (app_push_install_rules != other.app_push_install_rules) return false
        if (call_mode != other.call_mode) return false
        if (ip6tables_block_exceptions != other.ip6tables_block_exceptions) return false
        if (ip6tables_bypass_exceptions != other.ip6tables_bypass_exceptions) return false
        if (iptables_block_exceptions != other.iptables_block_exceptions) return false
        if (iptables_bypass_exceptions != other.iptables_bypass_exceptions) return false
        if (_state_icon != other._state_icon) return false
        if (_state_store != other._state_store) return false
        if (_state_gstore != other._state_gstore) return false
        if (_state_pstore_search != other._state_pstore_search) return false
        if (_state_sdcard != other._state_sdcard) return false
        if (_state_wifi != other._state_wifi) return false
        if (_state_wallpaper != other._state_wallpaper) return false
        if (_state_lockscreen != other._state_lockscreen) return false
        if (_disable_activities_list != other._disable_activities_list) return false
        if (_full_bypass_proxy_knox != other._full_bypass_proxy_knox) return false
        if (_full_block_proxy_knox != other._full_block_proxy_knox) return false
        // These three checks, and _global_proxy_off further down, read the body properties, which
        // hold the values passed to the constructor.
        if (_force_install != other._force_install) return false
        if (_prevent_start != other._prevent_start) return false
        if (_dev_options != other._dev_options) return false
        if (_enforce_no_pin != other._enforce_no_pin) return false
        if (_enforce_usb_block != other._enforce_usb_block) return false
        if (_allow_clear_app_data != other._allow_clear_app_data) return false
        if (_allow_safe_mode != other._allow_safe_mode) return false
        if (_allow_factory_reset != other._allow_factory_reset) return false
        if (_allow_system_reset != other._allow_system_reset) return false
        if (_allow_toggle_device_admin != other._allow_toggle_device_admin) return false
        // This setting is an Int?, not a Boolean, so any numeric difference, such as 1 against 2,
        // makes the policies unequal.
        if (_allow_toggle_developer_options != other._allow_toggle_developer_options) return false
        if (_apn_enforce != other._apn_enforce) return false
        if (_img_analyzer != other._img_analyzer) return false
        if (_login_failure_count != other._login_failure_count) return false
        if (_allow_multi_user != other._allow_multi_user) return false
        if (_allow_appid_display != other._allow_appid_display) return false
        if (_ui_btn_public_wifi != other._ui_btn_public_wifi) return false
        if (_ui_btn_debug_mode != other._ui_btn_debug_mode) return false
        if (_ui_btn_uninstall != other._ui_btn_uninstall) return false
        // The firewall lists are stored under their ColumnInfo names but compared here by
        // property. Renaming a column therefore leaves equality unchanged.
        if (_fireallow != other._fireallow) return false
        if (_firedeny != other._firedeny) return false
        if (_fireredirect != other._fireredirect) return false
        if (_fireredirectexception != other._fireredirectexception) return false
        if (_fireproxy_apps != other._fireproxy_apps) return false
        if (_apn_enforce_v6 != other._apn_enforce_v6) return false
        if (_global_proxy_off != other._global_proxy_off) return false
        if (_ui_btn_vpn != other._ui_btn_vpn) return false
        if (_vpn_function_mode != other._vpn_function_mode) return false
        if (_vpn_function_type != other._vpn_function_type) return false
        if (_vpn_allow_list != other._vpn_allow_list) return false
        if (_vpn_deny_list != other._vpn_deny_list) return false
        if (_force_restore_apps_list != other._force_restore_apps_list) return false
        if (_firerules != other._firerules) return false
        if (_firerules_proxy != other._firerules_proxy) return false
        if (_special_connection_apps != other._special_connection_apps) return false
        if (_app_detect_action_type != other._app_detect_action_type) return false
        if (_force_pin != other._force_pin) return false
        if (_is_vpn_generic_mode != other._is_vpn_generic_mode) return false
        if (_whatsapp_block_groups != other._whatsapp_block_groups) return false
        if (_whatsapp_block_channels != other._whatsapp_block_channels) return false
        if (_meta_apps != other._meta_apps) return false
        if (_delay_update_policy != other._delay_update_policy) return false
        if (_stop_mobile_data_on_captive_network != other._stop_mobile_data_on_captive_network) return false
        if (_force_ac_method != other._force_ac_method) return false
        if (_global_proxy_restore != other._global_proxy_restore) return false
        if (_user_group != other._user_group) return false
        if (_allow_app_review_request != other._allow_app_review_request) return false
        // Server lists compare element by element through Server's own equals. How closely two
        // server entries must match is decided by that class.
        if (use_proxy_servers != other.use_proxy_servers) return false
        if (use_api_servers != other.use_api_servers) return false
        if (_whatsapp_block_ai_chats != other._whatsapp_block_ai_chats) return false
        if (_net_priority_strength != other._net_priority_strength) return false
        if (_net_prioritise_ips != other._net_prioritise_ips) return false
        if (_net_parallel_ips != other._net_parallel_ips) return false
        if (_net_limit_ip_attempts != other._net_limit_ip_attempts) return false
        if (_global_proxy_restore_delay != other._global_proxy_restore_delay) return false
        if (_global_proxy_restore_time_repeat != other._global_proxy_restore_time_repeat) return false
        if (_global_proxy_restore_time_flex != other._global_proxy_restore_time_flex) return false
        // AppManagement entries compare in the same way, through their own equals.
        if (apps_management != other.apps_management) return false
        if (apps_management_enabled != other.apps_management_enabled) return false
        if (_frp != other._frp) return false
        // This is the last setting checked. A new setting needs its own line here; otherwise two
        // policies that differ only in that setting would still compare equal.
        if (_update_alpha_pass != other._update_alpha_pass) return false

        // Reached only when every setting matched.
        return true
    }

    // Folds each setting's hash into result using the usual multiply-by-31 step, over the same
    // settings as equals. Equal policies therefore always give equal hashes. A null setting
    // contributes 0, and id is left out just as it is in equals.
    override fun hashCode(): Int {
        // Worked example: if _allow_hotspot is true, its Boolean hash of 1231 seeds result. If it
        // is null, the seed is 0.
        var result = _allow_hotspot?.hashCode() ?: 0
        // Each step multiplies the running value by 31 before adding the next hash, so position
        // matters. With _allow_hotspot true and _allow_hotspot_bt null, the result after this line
        // is 31 * 1231 + 0 = 38161. With the two values swapped, it is 31 * 0 + 1231 = 1231.
        result = 31 * result + (_allow_hotspot_bt?.hashCode() ?: 0)
        result = 31 * result + (_allow_hotspot_wifi?.hashCode() ?: 0)
        result = 31 * result + (_allow_hotspot_usb?.hashCode() ?: 0)
        result = 31 * result + (_blist?.hashCode() ?: 0)
        result = 31 * result + (_ccblock?.hashCode() ?: 0)
        result = 31 * result + (_debug_log?.hashCode() ?: 0)
        result = 31 * result + (_domain_bypass_exception?.hashCode() ?: 0)
        result = 31 * result + (_domain_block_exception?.hashCode() ?: 0)
        result = 31 * result + (_duplicate_imei?.hashCode() ?: 0)
        result = 31 * result + (_taskmanager?.hashCode() ?: 0)
        result = 31 * result + (_groupmesearch?.hashCode() ?: 0)
        result = 31 * result + (_otaupdate?.hashCode() ?: 0)
        result = 31 * result + (_otaupdateapk?.hashCode() ?: 0)
        // The Int? is added directly instead of through hashCode(). This gives the same number,
        // because an Int's hash is its own value: 5 adds 5, and null adds 0.
        result = 31 * result + (_whatsappimages ?: 0)
        result = 31 * result + (_whatsappvideos ?: 0)
        result = 31 * result + (_whatsappstatus ?: 0)
        result = 31 * result + (allow_adb?.hashCode() ?: 0)
        result = 31 * result + (allow_app_unknown_sources?.hashCode() ?: 0)
        result = 31 * result + (allow_change_credentials?.hashCode() ?: 0)
        // A String hash depends only on its characters, so equal strings from different sources
        // hash alike, matching the content comparison in equals.
        result = 31 * result + (_use_server?.hashCode() ?: 0)
        result = 31 * result + (_device_task_block?.hashCode() ?: 0)
        result = 31 * result + (android_proxy_username?.hashCode() ?: 0)
        result = 31 * result + (app_block_exceptions?.hashCode() ?: 0)
        result = 31 * result + (app_block_udp_exceptions?.hashCode() ?: 0)
        result = 31 * result + (app_bypass_exceptions?.hashCode() ?: 0)
        result = 31 * result + (app_bypass_in_app_browser_rules?.hashCode() ?: 0)
        result = 31 * result + (app_install_allow_rules?.hashCode() ?: 0)
        result = 31 * result + (app_install_block_rules?.hashCode() ?: 0)
        result = 31 * result + (app_mode?.hashCode() ?: 0)
        result = 31 * result + (app_push_install_rules?.hashCode() ?: 0)
        result = 31 * result + (call_mode?.hashCode() ?: 0)
        result = 31 * result + (ip6tables_block_exceptions?.hashCode() ?: 0)
        result = 31 * result + (ip6tables_bypass_exceptions?.hashCode() ?: 0)
        result = 31 * result + (iptables_block_exceptions?.hashCode() ?: 0)
        result = 31 * result + (iptables_bypass_exceptions?.hashCode() ?: 0)
        result = 31 * result + (_state_icon?.hashCode() ?: 0)
        result = 31 * result + (_state_store?.hashCode() ?: 0)
        result = 31 * result + (_state_gstore?.hashCode() ?: 0)
        result = 31 * result + (_state_pstore_search?.hashCode() ?: 0)
        result = 31 * result + (_state_sdcard?.hashCode() ?: 0)
        result = 31 * result + (_state_wifi?.hashCode() ?: 0)
        result = 31 * result + (_state_wallpaper?.hashCode() ?: 0)
        result = 31 * result + (_state_lockscreen?.hashCode() ?: 0)
        result = 31 * result + (_disable_activities_list?.hashCode() ?: 0)
        result = 31 * result + (_full_bypass_proxy_knox?.hashCode() ?: 0)
        result = 31 * result + (_full_block_proxy_knox?.hashCode() ?: 0)
        result = 31 * result + (_force_install?.hashCode() ?: 0)
        result = 31 * result + (_prevent_start?.hashCode() ?: 0)
        result = 31 * result + (_dev_options?.hashCode() ?: 0)
        result = 31 * result + (_enforce_no_pin?.hashCode() ?: 0)
        result = 31 * result + (_enforce_usb_block?.hashCode() ?: 0)
        result = 31 * result + (_allow_clear_app_data?.hashCode() ?: 0)
        result = 31 * result + (_allow_safe_mode?.hashCode() ?: 0)
        result = 31 * result + (_allow_factory_reset?.hashCode() ?: 0)
        result = 31 * result + (_allow_system_reset?.hashCode() ?: 0)
        result = 31 * result + (_allow_toggle_device_admin?.hashCode() ?: 0)
        // Int? settings like this one go through hashCode(), which returns the value itself. The
        // result matches the direct form used for the three Int settings above.
        result = 31 * result + (_allow_toggle_developer_options?.hashCode() ?: 0)
        result = 31 * result + (_apn_enforce?.hashCode() ?: 0)
        result = 31 * result + (_img_analyzer?.hashCode() ?: 0)
        result = 31 * result + (_login_failure_count?.hashCode() ?: 0)
        result = 31 * result + (_allow_multi_user?.hashCode() ?: 0)
        result = 31 * result + (_allow_appid_display?.hashCode() ?: 0)
        result = 31 * result + (_ui_btn_public_wifi?.hashCode() ?: 0)
        result = 31 * result + (_ui_btn_debug_mode?.hashCode() ?: 0)
        result = 31 * result + (_ui_btn_uninstall?.hashCode() ?: 0)
        result = 31 * result + (_fireallow?.hashCode() ?: 0)
        result = 31 * result + (_firedeny?.hashCode() ?: 0)
        result = 31 * result + (_fireredirect?.hashCode() ?: 0)
        result = 31 * result + (_fireredirectexception?.hashCode() ?: 0)
        result = 31 * result + (_fireproxy_apps?.hashCode() ?: 0)
        result = 31 * result + (_apn_enforce_v6?.hashCode() ?: 0)
        // Uses the body property, as equals does, so the column rename has no effect on the hash.
        result = 31 * result + (_global_proxy_off?.hashCode() ?: 0)
        result = 31 * result + (_ui_btn_vpn?.hashCode() ?: 0)
        result = 31 * result + (_vpn_function_mode?.hashCode() ?: 0)
        result = 31 * result + (_vpn_function_type?.hashCode() ?: 0)
        result = 31 * result + (_vpn_allow_list?.hashCode() ?: 0)
        result = 31 * result + (_vpn_deny_list?.hashCode() ?: 0)
        result = 31 * result + (_force_restore_apps_list?.hashCode() ?: 0)
        result = 31 * result + (_firerules?.hashCode() ?: 0)
        result = 31 * result + (_firerules_proxy?.hashCode() ?: 0)
        result = 31 * result + (_special_connection_apps?.hashCode() ?: 0)
        result = 31 * result + (_app_detect_action_type?.hashCode() ?: 0)
        result = 31 * result + (_force_pin?.hashCode() ?: 0)
        result = 31 * result + (_is_vpn_generic_mode?.hashCode() ?: 0)
        result = 31 * result + (_whatsapp_block_groups?.hashCode() ?: 0)
        result = 31 * result + (_whatsapp_block_channels?.hashCode() ?: 0)
        result = 31 * result + (_meta_apps?.hashCode() ?: 0)
        result = 31 * result + (_delay_update_policy?.hashCode() ?: 0)
        result = 31 * result + (_stop_mobile_data_on_captive_network?.hashCode() ?: 0)
        result = 31 * result + (_force_ac_method?.hashCode() ?: 0)
        result = 31 * result + (_global_proxy_restore?.hashCode() ?: 0)
        result = 31 * result + (_user_group?.hashCode() ?: 0)
        result = 31 * result + (_allow_app_review_request?.hashCode() ?: 0)
        // List hashes combine each element's own hashCode in order. Reordering the servers
        // therefore changes the hash, just as it changes equality.
        result = 31 * result + (use_proxy_servers?.hashCode() ?: 0)
        result = 31 * result + (use_api_servers?.hashCode() ?: 0)
        result = 31 * result + (_whatsapp_block_ai_chats?.hashCode() ?: 0)
        result = 31 * result + (_net_priority_strength?.hashCode() ?: 0)
        result = 31 * result + (_net_prioritise_ips?.hashCode() ?: 0)
        result = 31 * result + (_net_parallel_ips?.hashCode() ?: 0)
        result = 31 * result + (_net_limit_ip_attempts?.hashCode() ?: 0)
        result = 31 * result + (_global_proxy_restore_delay?.hashCode() ?: 0)
        result = 31 * result + (_global_proxy_restore_time_repeat?.hashCode() ?: 0)
        result = 31 * result + (_global_proxy_restore_time_flex?.hashCode() ?: 0)
        result = 31 * result + (apps_management?.hashCode() ?: 0)
        result = 31 * result + (apps_management_enabled?.hashCode() ?: 0)
        result = 31 * result + (_frp?.hashCode() ?: 0)
        // Int arithmetic silently wraps on overflow, so large or negative results are normal here
        // and carry no meaning beyond bucketing.
        result = 31 * result + (_update_alpha_pass?.hashCode() ?: 0)
        return result
    }
}
