/*
 * Enum with one constant, FILTERING, and no fields or methods.
 */
package com.pelmerio.mdm.backoffice.enums;

public enum ImageRestriction {
    FILTERING
}
