/*
 * Declares a single constant, Calabria, with no fields or behavior.
 */
package com.pelmerio.mdm.backoffice;

public enum Common {
    Calabria;
}
