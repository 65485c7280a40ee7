package com.sollarex.webview

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the alarm broadcast.
 * Starts the foreground AlarmService (which plays the sound) and brings MainActivity
 * to the front with the alarm details.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Missing extras fall back to a generic name and empty strings, so every extra forwarded
        // below is non-null.
        val alarmName = intent.getStringExtra("alarm_name") ?: "Prayer"
        val alarmTime = intent.getStringExtra("alarm_time") ?: ""
        val audioUrl  = intent.getStringExtra("alarm_audio_url") ?: ""

        // 1. Start foreground service (plays sound)
        val serviceIntent = Intent(context, AlarmService::class.java).apply {
            putExtra("alarm_name", alarmName)
            putExtra("alarm_time", alarmTime)
            putExtra("alarm_audio_url", audioUrl)
        }
        // If the foreground start is refused, a plain start is tried with the same intent.
        try {
            context.startForegroundService(serviceIntent)
        } catch (e: Exception) {
            try { context.startService(serviceIntent) } catch (e: Exception) { }
        }

        // 2. Try to bring app to foreground
        val launchIntent = Intent(context, MainActivity::class.java).apply {
            // A receiver has no activity task, so starting an activity from it requires
            // FLAG_ACTIVITY_NEW_TASK.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("from_alarm", true)
            putExtra("alarm_name", alarmName)
            putExtra("alarm_time", alarmTime)
        }
        try {
            context.startActivity(launchIntent)
        } catch (e: Exception) {
            // Launch failures are ignored; the service notification remains
        }
    }
}
