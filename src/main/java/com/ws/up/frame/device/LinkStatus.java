/*
 * Merges a user-side device context and a network-side device config into one status view. Each
 * getter prefers the context and falls back to the config, so either may be null.
 */
package com.ws.up.frame.device;

import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.solution.UserConfigs;

public class LinkStatus {
    private NetworkConfig.DeviceBaseConfig networkConfig;
    private UserConfigs.DeviceContext link;

    public LinkStatus(UserConfigs.DeviceContext link, NetworkConfig.DeviceBaseConfig netConfig) {
        networkConfig = netConfig;
        this.link = link;
    }

    public String getIcon() {
        return link != null ? link.getIcon() : null;
    }

    /**
     * Needs at least one source, and every source present must pass its own check. For example, a
     * null context with a config whose hasBit2 is false gives false, and both null also gives
     * false.
     */
    public boolean isRoutable() {
        return (link != null || networkConfig != null)
                && (link == null || link.isValid())
                && (networkConfig == null || networkConfig.hasBit2());
    }

    public String getName() {
        if (link != null) {
            return link.getName();
        }
        if (networkConfig != null) {
            return networkConfig.deviceName;
        }
        return null;
    }

    public UserConfigs.Product getProduct() {
        return link != null ? link.product : null;
    }

    public int getType() {
        // Returns -1 only when both the context and the config are null.
        return link != null ? link.getType() : networkConfig != null ? networkConfig.getType() : -1;

    }

    @Override
    public String toString() {
        return "{ t: " + getType() + ", isR: " + isRoutable() + ", iu: " + getIcon() + " }";
    }
}
