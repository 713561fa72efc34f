/*
 * Stores one configuration record as a Room table row, with 39 nullable constructor properties
 * that become columns and a separately declared integer id that serves as the primary key. Because
 * id sits in the class body rather than the constructor, the hand-written toString, equals and
 * hashCode cover only the 39 constructor properties and leave id out. So do the data-class copy
 * and componentN functions, and copy() yields an instance whose id is back at 0. Every property is
 * nullable, so a record with any value absent can still be built, compared and stored.
 */
package com.pelmerio.mdm.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * With no table name or column annotations, Room names the table after the class and each column
 * after its property, so renaming a property or class changes the schema and needs a database
 * migration. Boolean? is stored as a nullable integer column. The Int timeouts and the String
 * timeouts are kept exactly as received; turning the strings into numbers is left to whatever
 * reads them.
 */
@Entity
data class AppConfigFromRemote(

    val proxy_type: Int?,

    var main_host: String?,

    var main_port: String?,

    var test_host: String?,

    var test_port: String?,

    var main_cfg_path: String?,

    var main_cfg_port: String?,

    val additional_srv_path_us: String?,

    val additional_srv_path_au: String?,

    val additional_srv_path_uk: String?,

    val additional_srv_path_ca: String?,

    val additional_srv_path_il: String?,

    val additional_port_path_us: String?,

    val additional_port_path_au: String?,

    val additional_port_path_uk: String?,

    val additional_port_path_ca: String?,

    val additional_port_path_il: String?,

    val additional_cfg_path_us: String?,

    val additional_cfg_path_au: String?,

    val additional_cfg_path_uk: String?,

    val additional_cfg_path_ca: String?,

    val additional_cfg_path_il: String?,

    val s_key: String?,

    val t_encrypt: Boolean?,

    val update_app_channel_beta: String?,

    val update_app_channel_stable: String?,

    val update_app_channel_alpha: String?,

    val update_app_timeout: String?,

    val update_config_timeout: String?,

    val captive_check_timeout: String?,

    val privacy_policy: String?,

    val billing_policy: String?,

    val credentials_endpoints: String?,

    val update_app_endpoint: String?,

    val update_policy_config_timeout: Int?,

    val update_app_reporting_timeout: Int?,

    val logs_upload_path: String?,

    val logs_user: String?,

    val logs_pass: String?,

    ) {
    @PrimaryKey var id: Int = 0

    /**
     * Lists the 39 constructor properties in declaration order as name=value pairs, printing null
     * for absent values, and leaves out id. A property added to the constructor does not show up
     * here unless it is added by hand.
     */
    override fun toString(): String {
        return "AppConfigFromRemote(proxy_type=$proxy_type, " +
                "main_host=$main_host, " +
                "main_port=$main_port, " +
                "test_host=$test_host, " +
                "test_port=$test_port, " +
                "main_cfg_path=$main_cfg_path, " +
                "main_cfg_port=$main_cfg_port, " +
                "additional_srv_path_us=$additional_srv_path_us, " +
                "additional_srv_path_au=$additional_srv_path_au, " +
                "additional_srv_path_uk=$additional_srv_path_uk, " +
                "additional_srv_path_ca=$additional_srv_path_ca, " +
                "additional_srv_path_il=$additional_srv_path_il, " +
                "additional_port_path_us=$additional_port_path_us, " +
                "additional_port_path_au=$additional_port_path_au, " +
                "additional_port_path_uk=$additional_port_path_uk, " +
                "additional_port_path_ca=$additional_port_path_ca, " +
                "additional_port_path_il=$additional_port_path_il, " +
                "additional_cfg_path_us=$additional_cfg_path_us, " +
                "additional_cfg_path_au=$additional_cfg_path_au, " +
                "additional_cfg_path_uk=$additional_cfg_path_uk, " +
                "additional_cfg_path_ca=$additional_cfg_path_ca, " +
                "additional_cfg_path_il=$additional_cfg_path_il, " +
                "s_key=$s_key, " +
                "t_encrypt=$t_encrypt, " +
                "update_app_channel_beta=$update_app_channel_beta, " +
                "update_app_channel_stable=$update_app_channel_stable, " +
                "update_app_channel_alpha=$update_app_channel_alpha, " +
                "update_app_timeout=$update_app_timeout, " +
                "update_config_timeout=$update_config_timeout, " +
                "captive_check_timeout=$captive_check_timeout, " +
                "privacy_policy=$privacy_policy, " +
                "billing_policy=$billing_policy, " +
                "credentials_endpoints=$credentials_endpoints, " +
                "update_app_endpoint=$update_app_endpoint, " +
                "update_policy_config_timeout=$update_policy_config_timeout, " +
                "update_app_reporting_timeout=$update_app_reporting_timeout, " +
                "logs_upload_path=$logs_upload_path, " +
                "logs_user=$logs_user, " +
                "logs_pass=$logs_pass" +
                ")"
    }

    /**
     * Field-by-field equality over the same 39 properties that hashCode uses, which keeps the rule
     * that equal objects hash equally. A property added to the constructor must be added here and
     * in hashCode together.
     */
    override fun equals(other: Any?): Boolean {
        // Returns at once when both references point to the same instance, which skips the 39
        // comparisons.
        if (this === other) return true
        // Rejects null and other types. This smart-casts other so that its properties can be read
        // below.
        if (other !is AppConfigFromRemote) return false

        // Kotlin's != on nullable values calls equals and treats two nulls as equal, so a field
        // that is null on both sides passes. The first mismatch returns false and stops the
        // checks.
        if (proxy_type != other.proxy_type) return false
        if (main_host != other.main_host) return false
        if (main_port != other.main_port) return false
        if (test_host != other.test_host) return false
        if (test_port != other.test_port) return false
        if (main_cfg_path != other.main_cfg_path) return false
        if (main_cfg_port != other.main_cfg_port) return false
        if (additional_srv_path_us != other.additional_srv_path_us) return false
        if (additional_srv_path_au != other.additional_srv_path_au) return false
        if (additional_srv_path_uk != other.additional_srv_path_uk) return false
        if (additional_srv_path_ca != other.additional_srv_path_ca) return false
        if (additional_srv_path_il != other.additional_srv_path_il) return false
        if (additional_port_path_us != other.additional_port_path_us) return false
        if (additional_port_path_au != other.additional_port_path_au) return false
        if (additional_port_path_uk != other.additional_port_path_uk) return false
        if (additional_port_path_ca != other.additional_port_path_ca) return false
        if (additional_port_path_il != other.additional_port_path_il) return false
        if (additional_cfg_path_us != other.additional_cfg_path_us) return false
        if (additional_cfg_path_au != other.additional_cfg_path_au) return false
        if (additional_cfg_path_uk != other.additional_cfg_path_uk) return false
        if (additional_cfg_path_ca != other.additional_cfg_path_ca) return false
        if (additional_cfg_path_il != other.additional_cfg_path_il) return false
        if (s_key != other.s_key) return false
        if (t_encrypt != other.t_encrypt) return false
        if (update_app_channel_beta != other.update_app_channel_beta) return false
        if (update_app_channel_stable != other.update_app_channel_stable) return false
        if (update_app_channel_alpha != other.update_app_channel_alpha) return false
        if (update_app_timeout != other.update_app_timeout) return false
        if (update_config_timeout != other.update_config_timeout) return false
        if (captive_check_timeout != other.captive_check_timeout) return false
        if (privacy_policy != other.privacy_policy) return false
        if (billing_policy != other.billing_policy) return false
        if (credentials_endpoints != other.credentials_endpoints) return false
        if (update_app_endpoint != other.update_app_endpoint) return false
        if (update_policy_config_timeout != other.update_policy_config_timeout) return false
        if (update_app_reporting_timeout != other.update_app_reporting_timeout) return false
        if (logs_upload_path != other.logs_upload_path) return false
        if (logs_user != other.logs_user) return false
        if (logs_pass != other.logs_pass) return false
        // Reached only when all 39 properties match, whatever the two ids are.
        return true
    }

    /**
     * Folds the 39 properties in declaration order as result = 31 * result + h, where a null field
     * adds 0 and arithmetic wraps on Int overflow. For example, with proxy_type = 1 and main_host
     * = null the first two steps give 1 and then 31 * 1 + 0 = 31. Several of these properties are
     * var, so changing one after the object is placed in a hash-based set or map changes its hash
     * and makes it hard to find there.
     */
    override fun hashCode(): Int {
        // Seeds the fold with proxy_type's hash, or 0 when it is null.
        var result = proxy_type?.hashCode() ?: 0
        result = 31 * result + (main_host?.hashCode() ?: 0)
        result = 31 * result + (main_port?.hashCode() ?: 0)
        result = 31 * result + (test_host?.hashCode() ?: 0)
        result = 31 * result + (test_port?.hashCode() ?: 0)
        result = 31 * result + (main_cfg_path?.hashCode() ?: 0)
        result = 31 * result + (main_cfg_port?.hashCode() ?: 0)
        result = 31 * result + (additional_srv_path_us?.hashCode() ?: 0)
        result = 31 * result + (additional_srv_path_au?.hashCode() ?: 0)
        result = 31 * result + (additional_srv_path_uk?.hashCode() ?: 0)
        result = 31 * result + (additional_srv_path_ca?.hashCode() ?: 0)
        result = 31 * result + (additional_srv_path_il?.hashCode() ?: 0)
        result = 31 * result + (additional_port_path_us?.hashCode() ?: 0)
        result = 31 * result + (additional_port_path_au?.hashCode() ?: 0)
        result = 31 * result + (additional_port_path_uk?.hashCode() ?: 0)
        result = 31 * result + (additional_port_path_ca?.hashCode() ?: 0)
        result = 31 * result + (additional_port_path_il?.hashCode() ?: 0)
        result = 31 * result + (additional_cfg_path_us?.hashCode() ?: 0)
        result = 31 * result + (additional_cfg_path_au?.hashCode() ?: 0)
        result = 31 * result + (additional_cfg_path_uk?.hashCode() ?: 0)
        result = 31 * result + (additional_cfg_path_ca?.hashCode() ?: 0)
        result = 31 * result + (additional_cfg_path_il?.hashCode() ?: 0)
        result = 31 * result + (s_key?.hashCode() ?: 0)
        result = 31 * result + (t_encrypt?.hashCode() ?: 0)
        result = 31 * result + (update_app_channel_beta?.hashCode() ?: 0)
        result = 31 * result + (update_app_channel_stable?.hashCode() ?: 0)
        result = 31 * result + (update_app_channel_alpha?.hashCode() ?: 0)
        result = 31 * result + (update_app_timeout?.hashCode() ?: 0)
        result = 31 * result + (update_config_timeout?.hashCode() ?: 0)
        result = 31 * result + (captive_check_timeout?.hashCode() ?: 0)
        result = 31 * result + (privacy_policy?.hashCode() ?: 0)
        result = 31 * result + (billing_policy?.hashCode() ?: 0)
        result = 31 * result + (credentials_endpoints?.hashCode() ?: 0)
        result = 31 * result + (update_app_endpoint?.hashCode() ?: 0)
        // The two Int timeouts are added directly instead of through hashCode(), which gives the
        // same number, because an Int's hash is its own value. A value of 30 adds 30 after the
        // multiply.
        result = 31 * result + (update_policy_config_timeout ?: 0)
        result = 31 * result + (update_app_reporting_timeout ?: 0)
        result = 31 * result + (logs_upload_path?.hashCode() ?: 0)
        result = 31 * result + (logs_user?.hashCode() ?: 0)
        result = 31 * result + (logs_pass?.hashCode() ?: 0)
        // id never enters the result, so records that differ only in their key produce the same
        // hash.
        return result
    }
}
