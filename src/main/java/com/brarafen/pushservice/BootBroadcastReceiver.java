/*
 * When any broadcast arrives, starts PushService without an action; if the service was not
 * running, its onCreate reloads the saved list and sets the alarms again.
 */
package com.brarafen.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	Intent i = new Intent(context,  PushService.class);//创建Intent对象
		context.startService(i);//启动service
    }
}
