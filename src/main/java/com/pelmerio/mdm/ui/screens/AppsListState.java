/*
 * Models apps-list progress as an abstract base with preallocated instances for an in-progress
 * state and a finished state.
 */
package com.pelmerio.mdm.ui.screens;

public abstract class AppsListState {

    public static final class InProgress extends AppsListState {
        public static final InProgress INSTANCE = new InProgress();
        public static final InProgress INSTANCE$1 = new InProgress();
    }

    public static final class OperationFinished extends AppsListState {
        public static final OperationFinished INSTANCE = new OperationFinished();
    }
}
