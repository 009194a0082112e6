/*
 * Starts HemsService for any broadcast it receives; the intent carries no configDirectory extra.
 */
package com.alterel.trhems;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class HemsBroadcastReceiver extends BroadcastReceiver {
    final String LOG_TAG = "HemsBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "onReceive " + intent.getAction());
        context.startService( new Intent(context, HemsService.class) );
    }
}
