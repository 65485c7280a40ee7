/*
 * Runs the whole alarm path once and prints what happened instead of asserting it. The alarm's
 * name, time and audio URL come from JVM system properties. Steps run in order: broadcast, service
 * start, screen, then idling so that playback starts and later ends.
 */
package com.sollarex.webview

import android.app.Notification
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** Not a test: starts the app in Robolectric and fires an alarm (README). ShadowMediaPlayer plays the URL for 5 s. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val looper = shadowOf(Looper.getMainLooper())
        var player: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        // The !! fails if the manifest declares no launcher activity.
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!).setup()

        val alarm = Intent(app, AlarmReceiver::class.java)
        // Only properties that are set become extras, so unset ones take whatever defaults the
        // receiver and service apply.
        for (key in listOf("alarm_name", "alarm_time", "alarm_audio_url")) System.getProperty(key)?.let { alarm.putExtra(key, it) }
        System.getProperty("alarm_audio_url")?.let { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(5000, 0)) }
        app.sendBroadcast(alarm)
        looper.idle()

        // The broadcast only records the service start, so the service is built here from that
        // recorded intent.
        val service = Robolectric.buildService(AlarmService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        val extras = shadowOf(service).lastForegroundNotification.extras
        println("Notification: ${extras.getString(Notification.EXTRA_TITLE)} / ${extras.getString(Notification.EXTRA_TEXT)}")
        val screen = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        println("MainActivity: " + (shadowOf(screen).contentView as TextView).text.toString().replace("\n", " / "))
        // Lets playback start before it is read; with no player created, the line prints false.
        looper.idle()
        println("Azan playing: ${player?.isPlaying ?: false}")
        // Six seconds passes the 5 s duration, so the service should report that it stopped
        // itself.
        looper.idleFor(Duration.ofSeconds(6))
        println("Service stopped itself: ${shadowOf(service).isStoppedBySelf}")
    }
}
