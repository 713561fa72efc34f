/*
 * Three result constants, Success, Failure and Error, carrying no extra data.
 */
package com.pelmerio.mdm.backoffice.enums;

public enum LicenseResult {
    Success, Failure, Error
}
