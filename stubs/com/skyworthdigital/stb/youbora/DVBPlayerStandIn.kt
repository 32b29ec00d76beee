// Stand-in for the set-top box's DVB player service (a device): it answers each getter with the value
// set on it and calls its registered callbacks when told to start, join, stop or fail.
package com.skyworthdigital.stb.youbora

open class DVBPlayerStandIn : IDVBPlayer.Stub() {
    @JvmField var tunerType = 0
    @JvmField var tunerStatus = 0
    @JvmField var encryptionType = 0
    @JvmField var encryptionStatus = 0
    @JvmField var modulation = 0
    @JvmField var symbolrate = 0
    @JvmField var frequency = 0
    @JvmField var codeRate = 0
    @JvmField var bandwidth = 0
    @JvmField var transmitMode = 0
    @JvmField var guardInterval = 0
    @JvmField var onid = 0
    @JvmField var serviceID = 0
    @JvmField var tsid = 0
    @JvmField var nid = 0
    @JvmField var dvbPlayerVersion = 0
    @JvmField var signalQuality = 0f
    @JvmField var signalStrength = 0f
    @JvmField var signalNoiseRatio = 0f
    @JvmField var frameRate = 0f

    val callbacks = mutableListOf<IDVBPlayerCallback>()

    override fun registerCallback(callback: IDVBPlayerCallback) {
        callbacks += callback
    }

    override fun unregisterCallback(callback: IDVBPlayerCallback) {
        callbacks -= callback
    }

    override fun getTunerType() = tunerType
    override fun getTunerStatus() = tunerStatus
    override fun getEncryptionType() = encryptionType
    override fun getEncryptionStatus() = encryptionStatus
    override fun getModulation() = modulation
    override fun getSymbolrate() = symbolrate
    override fun getFrequency() = frequency
    override fun getCodeRate() = codeRate
    override fun getBandwidth() = bandwidth
    override fun getTransmitMode() = transmitMode
    override fun getGuardInterval() = guardInterval
    override fun getONID() = onid
    override fun getServiceID() = serviceID
    override fun getTSID() = tsid
    override fun getNID() = nid
    override fun getDvbPlayerVersion() = dvbPlayerVersion
    override fun getSignalQuality() = signalQuality
    override fun getSignalStrength() = signalStrength
    override fun getSignalNoiseRatio() = signalNoiseRatio
    override fun getFrameRate() = frameRate

    fun start() = callbacks.toList().forEach { it.onStart() }
    fun join() = callbacks.toList().forEach { it.onJoinTime() }
    fun stop() = callbacks.toList().forEach { it.onStop() }
    fun fail(errorType: Int) = callbacks.toList().forEach { it.onError(errorType) }
}
