/*
 * Starts the app's boot-time work only when the saved session asks for it. onReceive checks the
 * action, then the session flag, then a brief partial wake lock, and only then notifies the app
 * controller and calls BootStarter.start.
 */
package com.evrizo.mobile.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import java.util.concurrent.TimeUnit
import lc.BootStarter
import logging.AppLogger

class BootCompleted : BroadcastReceiver() {

    private val logTag = "BootCompleted"

    override fun onReceive(context: Context, intent: Intent) {

        AppLogger.log(logTag, "Received BootCompleted for com.example.mobile.android.app")

        // Short-circuiting means the wake lock is taken only after both earlier checks pass, and
        // failing to hold it skips startup.
        if (Intent.ACTION_BOOT_COMPLETED != intent.action || !SessionStore.getInstance().shouldStartOnBoot() || !acquireWakeLock(context)) {
            return
        }
        EvrizoApplication.getInstance().getAppController().onBootCompleted(null)
        BootStarter.start(context)
    }

    // Keeps the device awake briefly so startup can finish after boot.
    private fun acquireWakeLock(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        AppLogger.log(logTag, "Acquiring WakeLock")
        val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "example:boot_completed" + "WakeLock")
        if (wakeLock != null) {
            // A timed acquire releases itself after two seconds, so no explicit release is needed.
            wakeLock.acquire(TimeUnit.SECONDS.toMillis(2))
            AppLogger.log(logTag, "WakeLock acquired : " + wakeLock.isHeld)
            return wakeLock.isHeld
        }
        return false
    }
}
