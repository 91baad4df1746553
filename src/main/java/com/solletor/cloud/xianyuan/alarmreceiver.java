/*
 * Receives the alarm set by ReminderManager.scheduleNext and hands its context to
 * showDueNotification, which notifies and reschedules.
 */
package com.solletor.cloud.xianyuan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class alarmreceiver extends BroadcastReceiver {
	   @Override
	   public void onReceive(Context context, Intent intent) {	   
		   ReminderManager.getInstance().showDueNotification(context);
	   }
}
