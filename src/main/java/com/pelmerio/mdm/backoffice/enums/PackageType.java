/*
 * APP_TYPE_SYSTEM carries type 0 and APP_TYPE_USER type 1, matching their ordinals.
 */
package com.pelmerio.mdm.backoffice.enums;

public enum PackageType {
    APP_TYPE_SYSTEM(0), APP_TYPE_USER(1);

    public final int type;

    PackageType(int type) {
        this.type = type;
    }
}
