/*
 * Pairs each Knox SDK release with the API level the device reports, plus a readable name; lookup
 * maps a reported level back to its release.
 */
package com.pelmerio.mdm.backoffice.enums

/** Knox SDK releases by the API level EnterpriseDeviceManager.getAPILevel() reports. */
enum class KnoxVersions(val apiLevel: Int, val sdkName: String) {
    KNOX_2_6(17, "Knox 2.6"), KNOX_2_7(19, "Knox 2.7"), KNOX_2_7_1(20, "Knox 2.7.1"), KNOX_2_8(21, "Knox 2.8"),
    KNOX_2_9(22, "Knox 2.9"), KNOX_3_0(23, "Knox 3.0"), KNOX_3_1(24, "Knox 3.1"), KNOX_3_2(25, "Knox 3.2"),
    KNOX_3_2_1(26, "Knox 3.2.1"), KNOX_3_3(27, "Knox 3.3"), KNOX_3_4(28, "Knox 3.4"), KNOX_3_4_1(29, "Knox 3.4.1"),
    KNOX_3_5(30, "Knox 3.5"), KNOX_3_6(31, "Knox 3.6"), KNOX_3_7(32, "Knox 3.7"), KNOX_3_7_1(33, "Knox 3.7.1"),
    KNOX_3_8(34, "Knox 3.8"), KNOX_3_9(35, "Knox 3.9"), KNOX_3_10(36, "Knox 3.10"), KNOX_3_11(37, "Knox 3.11");

    companion object {
        /**
         * Each level appears once, so no entry is overwritten; unlisted levels, such as 18 or 38,
         * give null.
         */
        val lookup: Map<Int, KnoxVersions> = entries.associateBy { it.apiLevel }
    }
}
