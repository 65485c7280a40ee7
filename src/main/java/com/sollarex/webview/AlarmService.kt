/*
 * Runs an alarm as a foreground service. Each start command posts an ongoing high-priority alarm
 * notification whose tap and full-screen intent open MainActivity with the alarm name and time,
 * then streams the audio URL if one was given. The notification channel is created in onCreate,
 * before any start command uses it. One MediaPlayer field holds the current playback: new audio
 * releases the old player, and completion or a playback error stops the service, whose onDestroy
 * releases the player again.
 */
package com.sollarex.webview

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.io.IOException

class AlarmService : Service() {

    /**
     * Null when nothing is playing; only playAudio and stopAudio assign it.
     */
    private var mediaPlayer: MediaPlayer? = null

    companion object {
        const val CHANNEL_ID      = "prayer_alarms"
        const val FG_NOTIF_ID     = 1001
    }

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    private fun createChannel() {
        val ch = NotificationChannel(
            CHANNEL_ID,
            "Prayer Alarms",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifications for prayer time alarms"
            enableVibration(true)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The intent is null when the system restarts this sticky service, so the defaults apply
        // and no audio plays.
        val alarmName = intent?.getStringExtra("alarm_name") ?: "Prayer"
        val alarmTime = intent?.getStringExtra("alarm_time") ?: ""
        val audioUrl  = intent?.getStringExtra("alarm_audio_url") ?: ""

        // Full-screen intent → opens MainActivity
        val fullScreenIntent = Intent(this, MainActivity::class.java).apply {
            this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("from_alarm", true)
            putExtra("alarm_name", alarmName)
            putExtra("alarm_time", alarmTime)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so each alarm
        // overwrites the previous alarm's extras.
        val fullScreenPending = PendingIntent.getActivity(
            this, 0, fullScreenIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("$alarmName time")
            .setContentText("Azan playing...")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(fullScreenPending)
            .setFullScreenIntent(fullScreenPending, true)
            .setOngoing(true)
            .build()

        startForeground(FG_NOTIF_ID, notification)

        // Play audio if URL provided
        if (audioUrl.isNotEmpty()) {
            playAudio(audioUrl)
        }

        return START_STICKY
    }

    private fun playAudio(url: String) {
        // Releases any earlier player, so a second start command never leaves two players
        // sounding.
        stopAudio()
        mediaPlayer = MediaPlayer().apply {
            // prepareAsync returns at once, and playback begins only when this listener fires.
            setOnPreparedListener { start() }
            setOnCompletionListener { stopSelf() }
            // Returning true marks the error as handled, so the completion listener is not called
            // as well.
            setOnErrorListener { _, _, _ -> stopSelf(); true }
            try {
                setDataSource(url)
                prepareAsync()
            } catch (e: IOException) {
                stopSelf()
            }
        }
    }

    private fun stopAudio() {
        mediaPlayer?.apply {
            if (isPlaying) stop()
            release()
        }
        mediaPlayer = null
    }

    override fun onDestroy() {
        stopAudio()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
