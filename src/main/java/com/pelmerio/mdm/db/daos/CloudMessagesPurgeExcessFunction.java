/*
 * Adapts the purge routine to a one-argument function: invoking it passes the wrapped popup, the
 * constant 50 and the given continuation to purgeExcessMessagesAndStatuses$suspendImpl.
 */
package com.pelmerio.mdm.db.daos;

import androidx.appcompat.widget.TooltipPopup;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public final class CloudMessagesPurgeExcessFunction implements Function1 {
    public final TooltipPopup popup;

    public CloudMessagesPurgeExcessFunction(TooltipPopup tooltipPopup) {
        this.popup = tooltipPopup;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object continuation) {
        // The argument must be a Continuation, or the cast throws ClassCastException.
        return AppsDaoDefaults.purgeExcessMessagesAndStatuses$suspendImpl(this.popup, 50, (Continuation) continuation);
    }
}
