package com.pelmerio.mdm.ui.screens;

/**
 * This is the base of the list-loading states; none of its subclasses carries any data.
 */
public abstract class AppsListState {
}
