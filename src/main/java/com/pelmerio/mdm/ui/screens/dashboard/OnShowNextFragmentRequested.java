/*
 * Declares an empty marker interface that has no methods.
 */
package com.pelmerio.mdm.ui.screens.dashboard;

public interface OnShowNextFragmentRequested {
}
