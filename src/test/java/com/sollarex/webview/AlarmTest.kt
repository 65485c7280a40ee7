/*
 * Tests the alarm path under Robolectric: a broadcast carrying a name, time and audio URL must
 * start the service and the launcher screen with those extras, and the service must post an
 * ongoing notification, play the audio and stop itself when playback ends. The helper receive
 * yields the started intents, runService builds and starts the service, and screen reads the
 * activity's text. The player field, filled by the create listener, is shared state that the tests
 * read.
 */
package com.sollarex.webview

import android.app.Notification
import android.app.NotificationManager
import android.content.ContextWrapper
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    private val app = RuntimeEnvironment.getApplication()
    private val url = "http://localhost/azan.mp3"
    private val keys = listOf("alarm_name", "alarm_time", "alarm_audio_url")
    private var player: MediaPlayer? = null

    init {
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
    }

    /**
     * Values map to keys by position, so a fourth value would index past the list. Idling runs the
     * queued broadcast before the recorded starts are read.
     */
    private fun receive(vararg values: String): Pair<Intent, Intent> {
        app.sendBroadcast(Intent(app, AlarmReceiver::class.java).apply { values.forEachIndexed { i, v -> putExtra(keys[i], v) } })
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedService to shadowOf(app).nextStartedActivity
    }

    /**
     * A null intent stands for a sticky restart; flags 0, startId 1.
     */
    private fun runService(intent: Intent?) =
        Robolectric.buildService(AlarmService::class.java, intent).create().startCommand(0, 1).get()

    /**
     * setup drives the activity through create to resume, then reads the TextView it set as
     * content.
     */
    private fun screen(intent: Intent?) =
        (shadowOf(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()).contentView as TextView).text.toString()

    @Test
    fun broadcastStartsServiceAndActivityWithTheAlarm() {
        val (service, activity) = receive("Fajr", "05:10", url)
        assertEquals(AlarmService::class.java.name, service.component!!.className)
        assertEquals(listOf("Fajr", "05:10", url), keys.map { service.getStringExtra(it) })
        assertEquals("Fajr time\n05:10", screen(activity))
    }

    @Test
    fun refusedServiceStartsStillOpenTheScreenWithDefaults() {
        // Both start calls throw, yet an activity must still be started. The expected "Prayer
        // time\n" shows the name falling back to "Prayer" and the time to empty.
        AlarmReceiver().onReceive(object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent?) = error("refused")
            override fun startService(service: Intent?) = error("refused")
        }, Intent())
        assertEquals("Prayer time\n", screen(shadowOf(app).nextStartedActivity))
    }

    @Test
    fun servicePostsNotificationPlaysAndStopsWhenDone() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(3000, 0))
        val service = runService(receive("Fajr", "05:10", url).first)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(AlarmService.CHANNEL_ID))
        val n = shadowOf(service).lastForegroundNotification
        assertEquals("Fajr time", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Azan playing...", n.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // savedIntent unwraps the full-screen PendingIntent, proving it opens MainActivity with
        // the alarm's extras.
        assertEquals("Fajr time\n05:10", screen(shadowOf(n.fullScreenIntent).savedIntent))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player!!.isPlaying)
        assertFalse(shadowOf(service).isStoppedBySelf)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun failingUrlStopsTheServiceAtOnce() {
        // setDataSource for this URL throws IOException, and the service must stop itself without
        // any idling.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), IOException())
        assertTrue(shadowOf(runService(Intent().putExtra("alarm_audio_url", url))).isStoppedBySelf)
    }

    @Test
    fun stickyRestartShowsDefaultNotificationWithoutSound() {
        assertEquals("Prayer time", shadowOf(runService(null)).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        assertNull(player)
    }
}
