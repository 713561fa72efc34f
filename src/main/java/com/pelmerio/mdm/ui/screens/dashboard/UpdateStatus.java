/*
 * Lists the two update outcomes, OK and FAIL.
 */
package com.pelmerio.mdm.ui.screens.dashboard;

public enum UpdateStatus {
    OK,
    FAIL
}
