/*
 * Callbacks the base activity and fragment invoke for connection, playback-mode and
 * device-notification events, passing notification values through unchanged.
 */
package com.valbenex.base;

public interface DeviceStateNotificationProtocol {

    void onDeviceConnectionStateChanged(boolean isConnected);

    void onPlaybackModeChanged(boolean isPlaybackMode);

    void onRecStateChangedFromNotification(String recState);

    void onSDCardStateChangedFromNotification(String sdcardState);

    void onShutdownMessageFromNotification(String value);

    void onDeviceModeChangeFinishNotification();
}
