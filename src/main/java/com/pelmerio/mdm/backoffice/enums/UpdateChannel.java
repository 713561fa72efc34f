/*
 * Three channel constants, ordered ALPHA, BETA, then STABLE by ordinal.
 */
package com.pelmerio.mdm.backoffice.enums;

public enum UpdateChannel {
    ALPHA, BETA, STABLE
}
