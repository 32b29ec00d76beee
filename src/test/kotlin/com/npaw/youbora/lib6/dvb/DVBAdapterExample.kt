package com.npaw.youbora.lib6.dvb

import android.os.Looper
import com.npaw.youbora.lib6.plugin.Plugin
import com.skyworthdigital.stb.youbora.DVBPlayerStandIn
import com.skyworthdigital.stb.youbora.IDVBPlayer
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host app's part: hands the box's DVB player service to DVBAdapter and attaches the plugin.
 * Run it with `mvn -B -ntp test -Dtest=DVBAdapterExample`; it prints what the plugin got.
 */
@RunWith(RobolectricTestRunner::class)
class DVBAdapterExample {
    @Test
    fun run() {
        // The box's service, here the stand-in, as the app would get its binder from bindService.
        val box = DVBPlayerStandIn().apply {
            tunerType = 0; encryptionType = 1; encryptionStatus = 1; modulation = 5; symbolrate = 6875
            frequency = 474000; codeRate = 3; onid = 8916; serviceID = 1201; tsid = 17; nid = 8916
            dvbPlayerVersion = 12; signalQuality = 87f; signalStrength = 64.5f; signalNoiseRatio = 31.2f
            frameRate = 25f
        }
        val adapter = DVBAdapter(IDVBPlayer.Stub.asInterface(box))
        val plugin = Plugin()
        adapter.plugin = plugin

        // idleFor moves the main looper's clock on and runs the tasks falling due, so each 500 ms
        // step lets one metrics refresh run.
        val looper = shadowOf(Looper.getMainLooper())
        box.start()
        looper.idleFor(Duration.ofMillis(500))
        // Set between the two steps, so the second refresh reads 79.5 and the join event shows it,
        // while the start event still holds 87.
        box.signalQuality = 79.5f
        looper.idleFor(Duration.ofMillis(500))
        box.join()
        box.fail(2)
        box.stop()
        adapter.unregisterListeners()

        for (event in plugin.events) {
            println("${event.name} ${event.params} playbackType=${event.playbackType}")
            println("  dimensions: ${event.dimensions}")
            println("  metrics: ${event.metrics}")
        }
        println("live=${adapter.getIsLive()} version=${adapter.getVersion()} " +
            "player=${adapter.getPlayerName()} ${adapter.getPlayerVersion()} fps=${adapter.getFramesPerSecond()}")
    }
}
