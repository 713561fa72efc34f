/*
 * Plain value pairing an apk string with an integer rule, compared by both fields.
 */
package com.pelmerio.mdm.db.entities

class AppManagement(val apk: String, val rule: Int) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppManagement) return false

        if (apk != other.apk) return false
        if (rule != other.rule) return false

        return true
    }

    override fun hashCode(): Int {
        var result = apk.hashCode()
        // The rule is added directly: an apk hash of 10 and a rule of 2 give 312.
        result = 31 * result + rule
        return result
    }
    override fun toString() = "AppManagement(apk=$apk, rule=$rule)"
}
