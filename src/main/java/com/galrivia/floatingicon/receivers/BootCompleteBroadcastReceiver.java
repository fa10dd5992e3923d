/*
 * Logs the received broadcast and hands off to FloatingIconService.updateServiceState, which
 * decides whether the service should be running.
 */
package com.galrivia.floatingicon.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galrivia.floatingicon.services.FloatingIconService;
import com.galrivia.floatingicon.util.Logger;

public class BootCompleteBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo(context, "BootCompletedBroadcastReceiver", "Received BOOT_COMPLETED broadcast, manage FloatingIconService existence");
        FloatingIconService.updateServiceState(context);
    }
}
