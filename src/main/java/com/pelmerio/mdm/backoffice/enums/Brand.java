/*
 * Five brands with explicit ids 0 to 4, which stay fixed even if the constants are reordered.
 */
package com.pelmerio.mdm.backoffice.enums;

public enum Brand {
    Generic(0),
    Samsung(1),
    LG(2),
    Xiaomi(3),
    Huawei(4);
    public final int id;

    Brand(int id) {
        this.id = id;
    }

    public final int getId() {
        return id;
    }
}
