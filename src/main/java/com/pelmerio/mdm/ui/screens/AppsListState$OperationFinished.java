package com.pelmerio.mdm.ui.screens;

public final class AppsListState$OperationFinished extends AppsListState {
    /**
     * A single shared instance; this state carries no result data.
     */
    public static final AppsListState$OperationFinished INSTANCE = new AppsListState$OperationFinished();
}
