package com.skyworthdigital.stb.youbora;

import com.skyworthdigital.stb.youbora.IDVBPlayerCallback;

// The box's DVB player service: its playback callbacks and the tuner and signal values.
interface IDVBPlayer {
    void registerCallback(IDVBPlayerCallback callback);
    void unregisterCallback(IDVBPlayerCallback callback);
    int getTunerType();
    int getTunerStatus();
    int getEncryptionType();
    int getEncryptionStatus();
    int getModulation();
    int getSymbolrate();
    int getFrequency();
    int getCodeRate();
    int getBandwidth();
    int getTransmitMode();
    int getGuardInterval();
    int getONID();
    int getServiceID();
    int getTSID();
    int getNID();
    int getDvbPlayerVersion();
    float getSignalQuality();
    float getSignalStrength();
    float getSignalNoiseRatio();
    float getFrameRate();
}
