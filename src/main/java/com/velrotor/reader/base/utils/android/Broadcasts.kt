package com.velrotor.reader.base.utils.android

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/** Sends the intent to the app's own receivers. */
fun Intent.broadcast(context: Context) {
    // Local broadcasts stay inside this process and reach only receivers registered with
    // LocalBroadcastManager.
    LocalBroadcastManager.getInstance(context).sendBroadcast(this)
}
