/*
 * Two-state switch; WhatsAppRestriction compares these constants by reference with ==.
 */
package com.pelmerio.mdm.backoffice.enums;

public enum Restriction {
    ENABLED,DISABLED
}
