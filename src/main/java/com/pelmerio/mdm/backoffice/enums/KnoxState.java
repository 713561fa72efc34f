/*
 * Three Knox state constants, inactive, premium and activated, carrying no data.
 */
package com.pelmerio.mdm.backoffice.enums;

public enum KnoxState {
    KNOX_INACTIVE, KNOX_PREMIUM, KNOX_ACTIVATED
}
