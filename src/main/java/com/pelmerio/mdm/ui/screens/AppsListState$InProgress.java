package com.pelmerio.mdm.ui.screens;

/**
 * Carries no fields, so test for this state with instanceof rather than comparing against one
 * instance.
 */
public final class AppsListState$InProgress extends AppsListState {
    public static final AppsListState$InProgress INSTANCE = new AppsListState$InProgress();
    public static final AppsListState$InProgress INSTANCE$1 = new AppsListState$InProgress();
}
