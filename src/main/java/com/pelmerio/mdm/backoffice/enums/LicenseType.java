/*
 * Three license kinds, with Undefined first at ordinal 0.
 */
package com.pelmerio.mdm.backoffice.enums;

public enum LicenseType {
    Undefined, KnoxEnterpriseLicense, EnterpriseLicense
}
