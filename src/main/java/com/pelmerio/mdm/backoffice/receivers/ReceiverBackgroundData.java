/*
 * Broadcast receiver whose onReceive does nothing with the context or intent it receives.
 */
package com.pelmerio.mdm.backoffice.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverBackgroundData extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
    }
}
