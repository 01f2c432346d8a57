/*
 * Receives BOOT_COMPLETED, as declared in the manifest, and starts Mediator with the broadcast's
 * action, so ServiceResponder.onStartCommand sets the service up as a boot start.
 */
package com.ixnotec.edr.androidservice.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent.getAction()).setClass(context, Mediator.class));
	}
}
