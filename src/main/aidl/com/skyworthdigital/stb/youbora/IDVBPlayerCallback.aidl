package com.skyworthdigital.stb.youbora;

// Playback events that the box's DVB player service sends to a registered client.
interface IDVBPlayerCallback {
    void onStart();
    void onJoinTime();
    void onStop();
    void onError(int errorType);
}
