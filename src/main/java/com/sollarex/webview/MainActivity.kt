package com.sollarex.webview

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

/** The launcher screen; opened from an alarm, it shows the alarm's name and time. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = TextView(this)
        // Without the from_alarm flag the screen stays an empty TextView.
        if (intent.getBooleanExtra("from_alarm", false)) {
            // Two lines, e.g. "Fajr time\n05:10"; a missing extra prints as the text null.
            text.text = "${intent.getStringExtra("alarm_name")} time\n${intent.getStringExtra("alarm_time")}"
        }
        setContentView(text)
    }
}
