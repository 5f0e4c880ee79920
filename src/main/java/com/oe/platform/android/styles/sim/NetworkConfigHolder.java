/*
 * Immutable holder that groups a device's primary and backup remote configs with its base config
 * for the sim-style screens; its values are set once in the constructor and then only read through
 * the getters.
 */
package com.oe.platform.android.styles.sim;

import com.ws.up.frame.network.NetworkConfig;

public final class NetworkConfigHolder {
    private NetworkConfig.CommProperty.RemoteConfig remoteConfig;
    private NetworkConfig.CommProperty.RemoteConfig backupConfig;
    private NetworkConfig.DeviceBaseConfig baseConfig;

    public final NetworkConfig.DeviceBaseConfig getBaseConfig() {
        return this.baseConfig;
    }

    public final NetworkConfig.CommProperty.RemoteConfig getBackupConfig() {
        return this.backupConfig;
    }

    public final NetworkConfig.CommProperty.RemoteConfig getRemoteConfig() {
        return this.remoteConfig;
    }

    /**
     * Stores the three references exactly as given; nothing here checks them for null.
     */
    public NetworkConfigHolder(NetworkConfig.CommProperty.RemoteConfig remoteConfig, NetworkConfig.CommProperty.RemoteConfig backupConfig, NetworkConfig.DeviceBaseConfig baseConfig) {
        this.remoteConfig = remoteConfig;
        this.backupConfig = backupConfig;
        this.baseConfig = baseConfig;
    }
}
