package com.npaw.youbora.lib6.dvb

import android.os.Bundle
import android.os.Looper
import android.os.RemoteException
import com.npaw.youbora.lib6.plugin.Plugin
import com.skyworthdigital.stb.youbora.DVBPlayerStandIn
import com.skyworthdigital.stb.youbora.IDVBPlayerCallback
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DVBAdapterTest {
    /**
     * Fields left unset stay 0, and the tests rely on that too: codeRate 0 is expected to come out
     * as "Auto".
     */
    private val service = DVBPlayerStandIn().apply {
        tunerType = 2
        encryptionType = 1
        modulation = 3
        symbolrate = 6900
        onid = 8916
        dvbPlayerVersion = 3
        signalQuality = 55f
        signalStrength = 70f
        signalNoiseRatio = 21f
        frameRate = 25f
    }
    private val plugin = Plugin()

    /**
     * Building the adapter alone is expected to register its callback with the player, before the
     * plugin is set.
     */
    private fun attach(player: DVBPlayerStandIn = service) = DVBAdapter(player).also { it.plugin = plugin }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Throws NullPointerException if the adapter has not yet filled contentMetrics.
     */
    private fun quality() = plugin.options.contentMetrics!!.getFloat("signalQuality")

    /** Changes the signal quality, lets [ms] pass on the main looper and reads the metric then. */
    private fun qualityAfter(ms: Long, player: DVBPlayerStandIn = service): Float {
        player.signalQuality = 60f
        idle(ms)
        return quality()
    }

    /** The stand-in service, throwing RemoteException from the call named [failAt]. */
    private class Failing(private val failAt: String) : DVBPlayerStandIn() {
        private fun check(name: String) {
            if (name == failAt) throw RemoteException(name)
        }

        override fun registerCallback(callback: IDVBPlayerCallback) {
            super.registerCallback(callback)
            check("register")
        }

        override fun getTunerType() = tunerType.also { check("tunerType") }
        override fun getSignalQuality() = signalQuality.also { check("signalQuality") }
        override fun getSignalStrength() = signalStrength.also { check("signalStrength") }
        override fun getFrameRate() = frameRate.also { check("frameRate") }
    }

    @Test
    fun attachRegistersTheCallbackAndDetachStopsAndUnregisters() {
        val adapter = attach()
        assertEquals(1, service.callbacks.size)
        service.start()
        adapter.unregisterListeners()
        assertTrue(service.callbacks.isEmpty())
        // The options keep 55 from the start, and no refresh may run once the adapter is detached.
        assertEquals(55f, qualityAfter(1000))
    }

    @Test
    fun startFillsTheOptionsThenFiresStart() {
        attach()
        service.start()
        val event = plugin.events.single()
        assertEquals("start", event.name)
        assertEquals("DVB-T", event.playbackType)
        assertEquals("DVBC 64QAM", event.dimensions!!.getString("modulation"))
        assertEquals(70f, event.metrics!!.getFloat("signalStrength"))
    }

    @Test
    fun joinTimeFiresJoin() {
        attach()
        service.join()
        assertEquals("join", plugin.events.single().name)
    }

    @Test
    fun stopFiresStopAndStopsTheRefresh() {
        attach()
        service.start()
        service.stop()
        assertEquals(listOf("start", "stop"), plugin.events.map { it.name })
        // Same check as after detaching: stop must also end the refresh.
        assertEquals(55f, qualityAfter(1000))
    }

    @Test
    fun errorFiresTheCodeWithItsMessage() {
        attach()
        service.fail(2)
        val params = plugin.events.single().params
        assertEquals("2", params["errorCode"])
        assertEquals("Video is unavailable due to weak TV signal or no signal.", params["msg"])
    }

    @Test
    fun errorTable() {
        attach()
        // 100 is expected to give no event at all, 7 the generic message, and 104 a third
        // parameter, errorMetadata.
        service.fail(100)
        assertTrue(plugin.events.isEmpty())
        service.fail(7)
        assertEquals(mapOf("errorCode" to "7", "msg" to "Unknown error"), plugin.events.last().params)
        service.fail(104)
        val params = plugin.events.last().params
        assertEquals("The related key(s) does not exist.", params["msg"])
        assertTrue(params["errorMetadata"]!!.endsWith("because the related entitlement is missing."))
    }

    @Test
    fun metricsRefreshEvery500msBetweenStartAndStop() {
        attach()
        // Before start, a full second passes and no metrics appear, so no refresh runs yet.
        idle(1000)
        assertNull(plugin.options.contentMetrics)
        service.start()
        // At 499 ms the 500 ms tick has not come, so the value set at start, 55, remains; one more
        // millisecond brings it and 60 is read.
        assertEquals(55f, qualityAfter(499))
        idle(1)
        assertEquals(60f, quality())
    }

    @Test
    fun contentMetricsHoldTheThreeSignalValues() {
        val metrics = attach().getContentMetrics(null)!!
        assertEquals(setOf("signalQuality", "signalStrength", "signalNoiseRatio"), metrics.keySet())
        assertEquals(21f, metrics.getFloat("signalNoiseRatio"))
    }

    @Test
    fun customDimensionsHoldTheMappedValues() {
        val dimensions = attach().getCustomDimensions(null)!!
        // Every code in this service maps to a name, and numbers come out as strings, floats with
        // their decimal: 55f gives "55.0".
        assertEquals(19, dimensions.size())
        assertEquals("DVB-T", dimensions.getString("tunerType"))
        assertEquals("Scrambled", dimensions.getString("encryptionType"))
        assertEquals("Auto", dimensions.getString("codeRate"))
        assertEquals("6900", dimensions.getString("symbolrate"))
        assertEquals("8916", dimensions.getString("originalNetworkID"))
        assertEquals("55.0", dimensions.getString("signalQuality"))
        assertEquals("25.0", dimensions.getString("frameRate"))
    }

    @Test
    fun playerInfo() {
        val adapter = attach()
        assertEquals(true, adapter.getIsLive())
        assertEquals("6.8.0-DVBPlayer", adapter.getVersion())
        assertEquals("DVBPlayer", adapter.getPlayerName())
        assertEquals("3", adapter.getPlayerVersion())
        assertEquals(25.0, adapter.getFramesPerSecond()!!, 0.0)
    }

    @Test
    fun codesOutsideATableAreLeftOutAndAPlaybackTypeSetIsKept() {
        service.apply {
            // Each code lies outside its table, so its key must be missing and no playback type
            // derived from tunerType 4.
            tunerType = 4; tunerStatus = 2; encryptionType = 2; encryptionStatus = 2; modulation = 6
            codeRate = 7; bandwidth = 4; transmitMode = 4; guardInterval = 5
        }
        attach()
        service.start()
        val dimensions = plugin.events.last().dimensions!!
        for (key in listOf("tunerType", "tunerStatus", "encryptionType", "encryptionStatus", "modulation",
                "codeRate", "bandwidth", "transmitMode", "guardInterval")) {
            assertFalse(key, dimensions.containsKey(key))
        }
        assertNull(plugin.events.last().playbackType)
        service.tunerType = 0
        // With tunerType 0 a type could be derived, but a value already set on the options must
        // win.
        plugin.options.contentPlaybackType = "VOD"
        service.start()
        assertEquals("VOD", plugin.events.last().playbackType)
    }

    @Test
    fun bundlesAreFilledInPlaceAndKeepWhatCameBeforeARemoteException() {
        val given = Bundle().apply { putString("app", "x") }
        assertSame(given, attach().getCustomDimensions(given))
        assertEquals("DVB-T", given.getString("tunerType"))
        // Given null, a failure on the first read is expected to leave nothing to return.
        assertNull(attach(Failing("tunerType")).getCustomDimensions(null))
        assertNull(attach(Failing("signalQuality")).getContentMetrics(null))
        val metrics = Bundle()
        assertSame(metrics, attach(Failing("signalStrength")).getContentMetrics(metrics))
        // The given bundle is returned and keeps signalQuality, written before signalStrength
        // threw.
        assertEquals(setOf("signalQuality"), metrics.keySet())
    }

    @Test
    fun remoteExceptionsOnRegisterAndFrameRate() {
        val failing = Failing("register")
        attach(failing)
        failing.start()
        assertEquals(0f, qualityAfter(1000, failing))
        assertNull(attach(Failing("frameRate")).getFramesPerSecond())
    }
}
