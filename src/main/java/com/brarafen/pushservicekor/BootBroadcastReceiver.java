/*
 * Starts PushService whenever this receiver gets a broadcast, so the service reloads and
 * reschedules its saved notifications afterwards.
 */
package com.brarafen.pushservicekor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// while Android OS start , callback
		
		Intent service = new Intent(context, PushService.class);
		context.startService(service);
	}
}
