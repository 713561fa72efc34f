/*
 * Three window size classes, declared from Compact through Medium to Expanded.
 */
package com.pelmerio.mdm;

public enum WindowSize {
    Compact,
    Medium,
    Expanded;
}
