/*
 * Maps a block key to the title, icon and empty-text resources and the ServiceInfo used for that
 * category. "device" and "group" get their own values, while any other string, including null,
 * falls through to the room values. The constructor uses the same three-way test for every field,
 * and all fields are final.
 */
package com.oe.platform.android.styles.sim.adapter;

import com.oe.platform.android.entity.ServiceInfo;
import com.oe.platform.android.white.neutral.R;

/**
 * 大分类Key配置
 */
public final class BlockKeyConfig {

    private final ServiceInfo serviceInfo;
    private final int titleRes;
    private final int iconRes;
    private final int emptyTextRes;

    public BlockKeyConfig(String key) {
        // equals is called on the literals, so a null key is allowed and selects room.
        this.iconRes = "device".equals(key) ? R.drawable.icon_block_device : "group".equals(key) ? R.drawable.icon_block_group : R.drawable.icon_block_room;
        this.titleRes = "device".equals(key) ? R.string.devices : "group".equals(key) ? R.string.groups : R.string.room;
        this.emptyTextRes = "device".equals(key) ? R.string.no_device : "group".equals(key) ? R.string.no_group : R.string.no_room_now;
        this.serviceInfo = "device".equals(key) ? ServiceInfo.Companion.getDevice() : "group".equals(key) ? ServiceInfo.Companion.getGroup() : ServiceInfo.Companion.getRoom();
    }

    public final ServiceInfo getServiceInfo() {
        return this.serviceInfo;
    }

    public final int getTitleRes() {
        return this.titleRes;
    }

    public final int getIconRes() {
        return this.iconRes;
    }

    public final int getEmptyTextRes() {
        return this.emptyTextRes;
    }

}
