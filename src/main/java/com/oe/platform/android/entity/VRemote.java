/*
 * Represents a sub-device (a virtual remote) built from a device config. The ids, network id and
 * type are copied once at construction and stay final. The name and IR code index start from the
 * config but can be changed locally. longHashCode always reads whatever config is currently set.
 */
package com.oe.platform.android.entity;

import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkConfig;

/**子设备
 * */
public final class VRemote {
    private final UniId uniId;
    private final UniId parentId;
    private final UniId networkId;
    private final int type;
    private String name;
    private int index;
    private NetworkConfig.DeviceBaseConfig dbc;

    public final NetworkConfig.DeviceBaseConfig getDbc() {
        return this.dbc;
    }

    public final int getIndex() {
        return this.index;
    }

    public final String getName() {
        return this.name;
    }

    public final UniId getNetworkId() {
        return this.networkId;
    }

    public final UniId getParentId() {
        return this.parentId;
    }

    public final int getType() {
        return this.type;
    }

    public final UniId getUniId() {
        return this.uniId;
    }

    public final long longHashCode() {
        return this.dbc.getCompositeKey();
    }

    /**
     * Only getDbc and longHashCode see the new config; ids, type and name captured in the
     * constructor are not refreshed.
     */
    public final void setDbc(NetworkConfig.DeviceBaseConfig deviceBaseConfig) {
        this.dbc = deviceBaseConfig;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    /**
     * Changes only this copy; the config's own name field is left untouched.
     */
    public final void setName(String name) {
        this.name = name;
    }

    public VRemote(NetworkConfig.DeviceBaseConfig deviceBaseConfig) {
        this.dbc = deviceBaseConfig;
        int resolvedType = this.dbc.getResolvedType();
        // Maps resolved gateway types to slots: the TV remote gives 0, the IPTV remote gives 2,
        // the TV box remote gives 3, and every other type, including unlisted ones, gives 1.
        this.type = resolvedType == NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmTv ? 0 :
                (resolvedType == NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmIptv ? 2 :
                        (resolvedType == NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmTvBox ? 3 : 1));
        this.name = this.dbc.deviceName;
        this.uniId = this.dbc.devId;
        this.parentId = this.dbc.getParentId();
        this.networkId = this.dbc.networkId;
        // Defaults to 0 when the property is absent. A stored value that is not a Number makes the
        // cast throw ClassCastException.
        Object prop = this.dbc.getProp("irCodeIndex", 0);
        this.index = ((Number) prop).intValue();
    }
}
