/*
 * Value class holding one success flag; equality, hash and text all come from that flag alone.
 */
package com.pelmerio.mdm.network.entities;

public final class LogResponse {
    private boolean success;

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LogResponse)) {
            return false;
        }
        LogResponse response = (LogResponse) other;
        return success == response.success;
    }

    @Override
    public final int hashCode() {
        // Gives the same values as Boolean.hashCode, so two equal objects always get the same
        // hash.
        return success ? 1231 : 1237;
    }

    @Override
    public final String toString() {
        return "LogResponse(success=" + success + ")";
    }
}
