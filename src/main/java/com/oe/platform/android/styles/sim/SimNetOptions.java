/*
 * Holds display and state flags, a prefix and suffix, and references to a network and a device.
 * The constructor fills them, plain accessors read or change them, and copyFrom pushes all nine
 * values into another instance.
 */
package com.oe.platform.android.styles.sim;

import com.ws.up.frame.network.NetworkConfig;

public final class SimNetOptions {

    private boolean enabled;
    private boolean visible;
    private boolean locked;
    private boolean readOnly;
    private boolean showHeader;
    private String prefix;
    /**
     * Writes this instance's values into other, not the reverse. network and device are copied as
     * references, so both instances then share those objects.
     */
    public final void copyFrom(SimNetOptions other) {
        other.enabled = this.enabled;
        other.visible = this.visible;
        other.prefix = this.prefix;
        other.suffix = this.suffix;
        other.showHeader = this.showHeader;
        other.network = this.network;
        other.locked = this.locked;
        other.device = this.device;
        other.readOnly = this.readOnly;
    }
    public final void setNetwork(NetworkConfig.ContentTrans network) {
        this.network = network;
    }

    public final void setDevice(NetworkConfig.NetworkAddressConfig device) {
        this.device = device;
    }

    public final void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final boolean isLocked() {
        return this.locked;
    }

    /**
     * suffix, network and device are declared among the accessors but are handled like the other
     * fields by copyFrom and the constructor.
     */
    private String suffix;
    public final void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public final void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public final boolean isReadOnly() {
        return readOnly;
    }
    private NetworkConfig.ContentTrans network;
    private NetworkConfig.NetworkAddressConfig device;

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public final boolean isEnabled() {
        return this.enabled;
    }

    public final NetworkConfig.ContentTrans getNetwork() {
        return this.network;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final String getPrefix() {
        return this.prefix;
    }

    public final NetworkConfig.NetworkAddressConfig getDevice() {
        return this.device;
    }

    public final String getSuffix() {
        return this.suffix;
    }


    public final boolean isShowHeader() {
        return this.showHeader;
    }

    /**
     * The parameter order differs from the field declarations: enabled, visible, prefix, suffix,
     * showHeader, network, locked, device, readOnly. Callers have to follow this order, because
     * several neighbouring parameters share a type and would swap silently.
     */
    public SimNetOptions(boolean enabled, boolean visible, String prefix, String suffix, boolean showHeader, NetworkConfig.ContentTrans network, boolean locked, NetworkConfig.NetworkAddressConfig device, boolean readOnly) {
        super();
        this.enabled = enabled;
        this.visible = visible;
        this.prefix = prefix;
        this.suffix = suffix;
        this.showHeader = showHeader;
        this.network = network;
        this.locked = locked;
        this.device = device;
        this.readOnly = readOnly;
    }
}
