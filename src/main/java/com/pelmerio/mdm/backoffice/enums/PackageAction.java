/*
 * INSTALL carries value 1 and UNINSTALL value 0, the reverse of their ordinals.
 */
package com.pelmerio.mdm.backoffice.enums;

public enum PackageAction {
    INSTALL(1), UNINSTALL(0);

    public final int value;

    PackageAction(int value) {
        this.value = value;
    }
}
