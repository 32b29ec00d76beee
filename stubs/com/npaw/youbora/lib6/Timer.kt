// Stand-in for the analytics plugin library's Timer (its maker's library, served by no registry).
package com.npaw.youbora.lib6

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/** Calls [listener] on Android's main looper every [interval] ms, with the ms since the last tick, until stopped. */
class Timer(private val listener: TimerEventListener, private val interval: Long) {

    interface TimerEventListener {
        fun onTimerEvent(delta: Long)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    private var lastTick = 0L
    private val tick = object : Runnable {
        override fun run() {
            val now = SystemClock.uptimeMillis()
            val delta = now - lastTick
            lastTick = now
            // Posted before the listener runs, so that a stop() from the listener removes it.
            handler.postDelayed(this, interval)
            listener.onTimerEvent(delta)
        }
    }

    fun start() {
        if (running) return
        running = true
        lastTick = SystemClock.uptimeMillis()
        handler.postDelayed(tick, interval)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(tick)
    }
}
