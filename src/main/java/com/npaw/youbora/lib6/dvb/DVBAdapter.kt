/*
 * Reports playback of a DVB set-top-box player to the Youbora plugin by listening to a remote
 * IDVBPlayer service. The adapter registers a binder callback that turns the service's start,
 * join, stop and error events into fire calls. While playback runs, a timer keeps refreshing the
 * signal metrics. On start it copies tuner, encryption, signal and service details from the
 * service into the plugin options as custom dimensions and content metrics. Each service getter is
 * a remote call that may throw RemoteException, which the callers catch and log while keeping
 * whatever they had already collected.
 */
package com.npaw.youbora.lib6.dvb

import android.os.Bundle
import android.os.RemoteException
import com.npaw.youbora.lib6.Timer
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.adapter.PlayerAdapter
import com.skyworthdigital.stb.youbora.IDVBPlayer
import com.skyworthdigital.stb.youbora.IDVBPlayerCallback

/**
 * Uses the remote player interface both as its own reference and as the adapter's player;
 * subclasses may override the open getters that describe the player.
 */
open class DVBAdapter(private val playerService: IDVBPlayer) : PlayerAdapter<IDVBPlayer>(
    playerService
) {

    /**
     * Null until registerListeners succeeds. It stays null when registerCallback throws, which
     * makes the start and stop calls on it no-ops.
     */
    private var metricsTimer: Timer? = null
    /**
     * Declared above the init block so it is already built when registerListeners hands it to the
     * service, since Kotlin runs property initializers and init blocks in textual order.
     */
    private val playerCallback = object : IDVBPlayerCallback.Stub() {
        override fun onStart() {
            YouboraLog.debug("IDVBPlayerCallback.onStart")
            // Dimensions and metrics are written to the options before fireStart so the start
            // event can carry them; a null result leaves the options untouched.
            getCustomDimensions(
                plugin?.options?.contentCustomDimensions
            )?.let { plugin?.options?.contentCustomDimensions = it }

            getContentMetrics(
                plugin?.options?.contentMetrics
            )?.let { plugin?.options?.contentMetrics = it }

            // Fills the playback type only when none was set, so a value set beforehand wins; an
            // unmapped tuner code assigns null.
            if (plugin?.options?.contentPlaybackType.isNullOrBlank()) {
                try {
                    plugin?.options?.contentPlaybackType = getTunerType()
                } catch (e: RemoteException) {
                    YouboraLog.error(e.stackTraceToString())
                }
            }
            fireStart()
            // From here metrics are refreshed periodically until onStop or unregisterListeners
            // stops the timer.
            metricsTimer?.start()
        }

        override fun onJoinTime() {
            YouboraLog.debug("IDVBPlayerCallback.onJoinTime")
            fireJoin()
        }

        override fun onStop() {
            YouboraLog.debug("IDVBPlayerCallback.onStop")
            fireStop()
            metricsTimer?.stop()
        }

        override fun onError(errorType: Int) {
            YouboraLog.debug("IDVBPlayerCallback.onError - Type: $errorType")

            // The numeric code becomes the error code string and the first text the message; where
            // a third argument is given, it carries the longer description.
            when (errorType) {
                // Code 100 deliberately fires nothing, so it never reaches the catch-all branch
                // below.
                100 -> { }
                2 ->
                    fireError(errorType.toString(), "Video is unavailable due to weak TV signal" +
                            " or no signal.")

                4 ->
                    fireError(errorType.toString(), "Video is unavailable because the current" +
                            " TV program is audio-only.")

                0 ->
                    fireError(errorType.toString(), "Video is unavailable due to an unspecified" +
                            " error.")

                101 -> fireError(
                    errorType.toString(),
                    "The related key(s) is expired.",
                    "The related key(s) is expired. e.g. the access to content is denied " +
                        "because the validity period is in the past."
                )

                102 -> fireError(
                    errorType.toString(),
                    "The related key(s) validity period has not started.",
                    "The related key(s) validity period has not started. e.g. the access to " +
                        "content is denied because the validity period is in the future " +
                        "and has not begun."
                )

                103 -> fireError(
                    errorType.toString(),
                    "The related key(s) cannot be used.",
                    "The related key(s) cannot be used. e.g. the access to content is denied " +
                        "because the check of Nagra internal rules other than validity " +
                        "period failed."
                )

                104 -> fireError(
                    errorType.toString(),
                    "The related key(s) does not exist.",
                    "The related key(s) does not exist. e.g. the access to content is denied " +
                        "because the related entitlement is missing."
                )

                105 -> fireError(
                    errorType.toString(),
                    "The related key(s) usage has been denied due to internal usage rules " +
                        "violation. The related key(s) usage has been denied by client " +
                        "application.",
                    "The related key(s) usage has been denied due to internal usage rules " +
                        "violation. The related key(s) usage has been denied by client " +
                        "application. e.g. the access to content is denied because the " +
                        "usage rules control by application session has been denied."
                )

                106 -> fireError(
                    errorType.toString(),
                    "The provided key(s) or their protection are invalid.",
                    "The provided key(s) or their protection are invalid. e.g. the access " +
                        "to content is denied entitlement is inconsistent, corrupted."
                )

                107 -> fireError(
                    errorType.toString(),
                    "The related key status is unknown or irrelevant.",
                    "The related key status is unknown or irrelevant. e.g. the key is aging " +
                        "and should still be usable for last related buffered content chunks."
                )

                else -> fireError(errorType.toString(), "Unknown error")
            }
        }
    }

    init {
        registerListeners()
    }

    /**
     * Runs the parent registration first, then registers with the service; the timer is only
     * created once registerCallback returned without throwing.
     */
    override fun registerListeners() {
        super.registerListeners()
        try {
            playerService.registerCallback(playerCallback)
            metricsTimer = createMetricsTimer()
        } catch (e: RemoteException) {
            YouboraLog.error(e.stackTraceToString())
        }
    }

    // Refreshes the signal metrics every 500 ms
    private fun createMetricsTimer(): Timer {
        // The delta argument is unused; each tick rereads the three signal values into the
        // options' metrics bundle.
        return Timer(object : Timer.TimerEventListener {
            override fun onTimerEvent(delta: Long) {
                getContentMetrics(
                    plugin?.options?.contentMetrics
                )?.let { plugin?.options?.contentMetrics = it }
            }
        }, 500)
    }

    /**
     * Reverses registration: the timer stops before the callback is removed, and the parent runs
     * last. A failed unregister is logged, and the parent cleanup still runs.
     */
    override fun unregisterListeners() {
        metricsTimer?.stop()
        try {
            playerService.unregisterCallback(playerCallback)
        } catch (e: RemoteException) {
            YouboraLog.error(e.stackTraceToString())
        }
        super.unregisterListeners()
    }

    /**
     * Adds the three signal values as floats to the given bundle, or to a new one when it is null.
     * A RemoteException stops the remaining reads but keeps keys already put. Returns null for an
     * empty bundle, e.g. null input plus a failing first read, so callers skip the assignment.
     */
    fun getContentMetrics(contentMetrics: Bundle?): Bundle? {
        val customContentMetrics = contentMetrics ?: Bundle()
        try {
            getSignalQuality()?.let { customContentMetrics.putFloat("signalQuality", it) }
            getSignalStrength()?.let { customContentMetrics.putFloat("signalStrength", it) }
            getSignalNoiseRatio()?.let { customContentMetrics.putFloat("signalNoiseRatio", it) }
        } catch (e: RemoteException) {
            YouboraLog.error(e.stackTraceToString())
        }
        return if (customContentMetrics.isEmpty) null else customContentMetrics
    }

    /**
     * Same pattern as getContentMetrics with string values. Mapped getters that return null for
     * unknown codes skip their key, while the numeric ones put their key whenever the remote read
     * succeeds.
     */
    fun getCustomDimensions(contentCustomDimensions: Bundle?): Bundle? {
        val customDimensions = contentCustomDimensions ?: Bundle()
        try {
            getTunerType()?.let { customDimensions.putString("tunerType", it) }
            getTunerStatus()?.let { customDimensions.putString("tunerStatus", it) }
            getEncryptionType()?.let { customDimensions.putString("encryptionType", it) }
            getEncryptionStatus()?.let { customDimensions.putString("encryptionStatus", it) }
            getModulation()?.let { customDimensions.putString("modulation", it) }
            getSymbolrate()?.let { customDimensions.putString("symbolrate", it) }
            getFrequency()?.let { customDimensions.putString("frequency", it) }
            getCodeRate()?.let { customDimensions.putString("codeRate", it) }
            getBandwidth()?.let { customDimensions.putString("bandwidth", it) }
            getTransmitMode()?.let { customDimensions.putString("transmitMode", it) }
            getGuardInterval()?.let { customDimensions.putString("guardInterval", it) }
            getONID()?.let { customDimensions.putString("originalNetworkID", it) }
            getServiceID()?.let { customDimensions.putString("serviceID", it) }
            getTSID()?.let { customDimensions.putString("transportStreamID", it) }
            getNID()?.let { customDimensions.putString("networkID", it) }
            // Signal values are stored here a second time as text, e.g. 12.5f becomes "12.5",
            // alongside the float copies in the metrics.
            getSignalQuality()?.let {
                customDimensions.putString("signalQuality", it.toString())
            }
            getSignalStrength()?.let {
                customDimensions.putString("signalStrength", it.toString())
            }
            getSignalNoiseRatio()?.let {
                customDimensions.putString("signalNoiseRatio", it.toString())
            }
            // getFrameRate catches its own RemoteException, so a failure there only drops
            // frameRate and cannot abort the earlier keys.
            getFrameRate()?.let { customDimensions.putString("frameRate", it.toString()) }
        } catch (e: RemoteException) {
            YouboraLog.error(e.stackTraceToString())
        }
        return if (customDimensions.isEmpty) null else customDimensions
    }

    /**
     * Always reports live content unless a subclass overrides it.
     */
    open fun getIsLive(): Boolean? {
        return true
    }

    open fun getVersion(): String {
        // With the default player name this yields "6.8.0-DVBPlayer"; an overriding getPlayerName
        // changes the suffix.
        return "6.8.0-${getPlayerName()}"
    }

    open fun getPlayerName(): String? {
        return "DVBPlayer"
    }

    open fun getPlayerVersion(): String? {
        // Turns the service's integer version into text; a failed remote call is logged and gives
        // null.
        return try {
            getDvbPlayerVersion().toString()
        } catch (e: RemoteException) {
            YouboraLog.error(e.stackTraceToString())
            null
        }
    }

    /**
     * Uses the service frame rate, e.g. 25.0f gives 25.0; the parent value applies only when
     * getFrameRate returned null.
     */
    override fun getFramesPerSecond(): Double? {
        return getFrameRate()?.toDouble() ?: super.getFramesPerSecond()
    }

    /**
     * Codes 0 to 3 name the tuner standard. Any other value, e.g. 4, gives null and the tunerType
     * key is left out. Like the other service getters, it lets RemoteException through to its
     * caller.
     */
    private fun getTunerType(): String? {
        return when (playerService.tunerType) {
            0 -> "DVB-C"
            1 -> "DVB-S"
            2 -> "DVB-T"
            3 -> "DVB-T2"
            else -> null
        }
    }

    private fun getTunerStatus(): String? {
        return when (playerService.tunerStatus) {
            0 -> "Locked"
            1 -> "Unlocked"
            else -> null
        }
    }

    private fun getEncryptionType(): String? {
        return when (playerService.encryptionType) {
            0 -> "Free"
            1 -> "Scrambled"
            else -> null
        }
    }

    private fun getEncryptionStatus(): String? {
        return when (playerService.encryptionStatus) {
            0 -> "FTA"
            1 -> "Encrypted"
            else -> null
        }
    }

    /**
     * Only the codes 0 to 5 are named; anything else returns null and drops the modulation key.
     */
    private fun getModulation(): String? {
        return when (playerService.modulation) {
            0 -> "Auto"
            1 -> "DVBC 16QAM"
            2 -> "DVBC 32QAM"
            3 -> "DVBC 64QAM"
            4 -> "DVBC 128QAM"
            5 -> "DVBC 256QAM"
            else -> null
        }
    }

    /**
     * Never returns null, because the raw number is always turned into text, so symbolrate is put
     * whenever the read succeeds.
     */
    private fun getSymbolrate(): String? {
        return playerService.symbolrate.toString()
    }

    private fun getFrequency(): String? {
        return playerService.frequency.toString()
    }

    /**
     * A plain lookup table in which codes above 6 or below 0 return null.
     */
    private fun getCodeRate(): String? {
        return when (playerService.codeRate) {
            0 -> "Auto"
            1 -> "1/2"
            2 -> "2/3"
            3 -> "3/4"
            4 -> "5/6"
            5 -> "6/7"
            6 -> "7/8"
            else -> null
        }
    }

    private fun getBandwidth(): String? {
        return when (playerService.bandwidth) {
            0 -> "Auto"
            1 -> "6Mhz"
            2 -> "7Mhz"
            3 -> "8Mhz"
            else -> null
        }
    }

    private fun getTransmitMode(): String? {
        return when (playerService.transmitMode) {
            0 -> "Auto"
            1 -> "2k"
            2 -> "4k"
            3 -> "8k"
            else -> null
        }
    }

    private fun getGuardInterval(): String? {
        return when (playerService.guardInterval) {
            0 -> "Auto"
            1 -> "1/32"
            2 -> "1/16"
            3 -> "1/8"
            4 -> "1/4"
            else -> null
        }
    }

    /**
     * Signal getters pass the remote float through unchanged; callers decide whether to store it
     * as a float or as text.
     */
    private fun getSignalQuality(): Float? {
        return playerService.signalQuality
    }

    private fun getSignalStrength(): Float? {
        return playerService.signalStrength
    }

    private fun getDvbPlayerVersion(): Int? {
        return playerService.dvbPlayerVersion
    }

    /**
     * The four network and service identifiers are passed on as their raw numbers in text, with no
     * lookup table.
     */
    private fun getONID(): String? {
        return playerService.onid.toString()
    }

    private fun getServiceID(): String? {
        return playerService.serviceID.toString()
    }

    private fun getTSID(): String? {
        return playerService.tsid.toString()
    }

    private fun getNID(): String? {
        return playerService.nid.toString()
    }

    private fun getSignalNoiseRatio(): Float? {
        return playerService.signalNoiseRatio
    }

    /**
     * Returning null here is what lets getFramesPerSecond fall back to the parent value.
     */
    private fun getFrameRate(): Float? {
        // This is the only service getter that swallows RemoteException. The others let it
        // propagate to the try blocks in the callers.
        return try {
            playerService.frameRate
        } catch (_: RemoteException) {
            null
        }
    }
}
