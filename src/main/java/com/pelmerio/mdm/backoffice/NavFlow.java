/*
 * Three navigation flows; the Error constant is separate from the Error enum.
 */
package com.pelmerio.mdm.backoffice;

public enum NavFlow {
    Setup,
    Error,
    Update;
}
