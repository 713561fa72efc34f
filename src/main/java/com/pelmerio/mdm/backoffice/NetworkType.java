/*
 * Two connection kinds, Wifi and Data, with no attached values.
 */
package com.pelmerio.mdm.backoffice;

public enum NetworkType {
    Wifi,
    Data;
}
