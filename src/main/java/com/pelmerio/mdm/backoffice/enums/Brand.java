package com.pelmerio.mdm.backoffice.enums;

import com.google.firebase.tracing.ComponentMonitor;

/**
 * Numeric ids follow declaration order, so every id equals its ordinal.
 */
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

    /**
     * Companion is a shared ComponentMonitor built with argument 3.
     */
    public static final ComponentMonitor Companion = new ComponentMonitor(3);

    public final int getId() {
        return id;
    }
}
