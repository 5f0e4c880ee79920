/*
 * Wraps exactly one platform entity (a device config, a logic group, a tag or room, a scene, or a
 * VRemote) behind one set of accessors, each of which branches on the type field to read the
 * matching subject field. The constructors set that type together with its subject, and the other
 * subject fields stay null. Ordering comes from weight (higher first) and then lastOpTs (newer
 * first), which setWeight, setLastOpTs and updateOpTs change at runtime. Equality uses uniId plus
 * type, while hashCode uses only uniId.
 */
package com.oe.platform.android.entity;

import com.oe.platform.android.util.SafeTextHelper;
import com.oe.platform.android.white.neutral.R;
import com.peldebex.widget.recycler.PinyinEntity;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkConfig;

import java.util.Objects;

/**
 * @apiNote 逻辑上基本可区分的单元，包括标签+分组+设备+场景+通用遥控
 * 根据{@link #getWeight()}与{@link #getLastOpTs()}排序，因此{@link #compareTo(Target)}与{@link  #equals(Object)}不一致。
 * */
public final class Target implements Comparable<Target>, PinyinEntity {
    /**
     * validType accepts ordinals from TYPE_DEVICE (0) to TYPE_VIRTUAL_REMOTE (4), so TYPE_MIX (5)
     * and any negative value are rejected.
     */
    public static final class Companion {
        public final boolean validType(int type) {
            return Type.TYPE_DEVICE.ordinal() <= type && Type.TYPE_VIRTUAL_REMOTE.ordinal() >= type;
        }

        private Companion() {
        }
    }

    private static final String TAG = Target.class.getSimpleName();
    public static final Companion Companion = new Companion();
    private NetworkConfig.DeviceBaseConfig dbc;
    private NetworkConfig.ContentTrans gro;
    private NetworkConfig.NetworkAddressConfig tag;
    private NetworkConfig.NetworkStatusConfig scene;
    private VRemote control;
    /**
     * Every dispatching accessor reads this field, so it must match whichever subject field was
     * filled, or that accessor dereferences a null subject.
     */
    private Type type;
    /**
     * Cached sort key; an empty string means it has not been computed yet, and getPinyin fills it
     * on demand.
     */
    private String pinyin;
    /**
     * Every constructor starts at -1, so targets never given a weight tie with each other and fall
     * back to lastOpTs.
     */
    private int weight;
    private long lastOpTs;

    /**
     * Each constructor first writes TYPE_DEVICE and then its real type; only the last write
     * counts.
     */
    public Target(NetworkConfig.DeviceBaseConfig dbc) {
        this.type = Type.TYPE_DEVICE;
        this.weight = -1;
        this.pinyin = "";
        this.dbc = dbc;
        this.type = Type.TYPE_DEVICE;
    }

    public Target(NetworkConfig.NetworkAddressConfig networkAddressConfig) {
        this.type = Type.TYPE_DEVICE;
        this.weight = -1;
        this.pinyin = "";
        this.tag = networkAddressConfig;
        this.type = Type.TYPE_ROOM;
    }

    public Target(NetworkConfig.ContentTrans networkLogicGroup) {
        this.type = Type.TYPE_DEVICE;
        this.weight = -1;
        this.pinyin = "";
        this.gro = networkLogicGroup;
        this.type = Type.TYPE_GROUP;
    }

    public Target(NetworkConfig.NetworkStatusConfig scene) {
        this.type = Type.TYPE_DEVICE;
        this.weight = -1;
        this.pinyin = "";
        this.scene = scene;
        this.type = Type.TYPE_SCENE;
    }

    public Target(VRemote control) {
        this.type = Type.TYPE_DEVICE;
        this.weight = -1;
        this.pinyin = "";
        this.control = control;
        this.type = Type.TYPE_VIRTUAL_REMOTE;
    }

    @Override
    public int compareTo(Target target) {
        // Sorts descending: with this.weight 5 and target.weight 2, the result is 2 - 5 = -3, so
        // this comes first. With equal weights, the larger lastOpTs comes first.
        return target.weight == this.weight ? Long.compare(target.lastOpTs, this.lastOpTs) : target.weight - this.weight;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof Target) {
            Target target = (Target) obj;
            // A device and a group that share a uniId are not equal because their types differ.
            // They still share a hash bucket, which hashCode allows.
            if (Objects.equals(uniId(), target.uniId()) && this.type == target.type) {
                return true;
            }
        }
        return false;
    }

    public final long getLastOpTs() {
        return this.lastOpTs;
    }

    @Override
    public String getPinyin() {
        // Computed from name() on first use. An empty result becomes "#", so later calls reuse "#"
        // instead of recomputing.
        if (this.pinyin.length() == 0) {
            this.pinyin = SafeTextHelper.getSafeValue(name());
        }
        if (this.pinyin.length() == 0) {
            this.pinyin = "#";
        }
        return this.pinyin;
    }

    /**
     * Any type not matched explicitly, meaning TYPE_ROOM or TYPE_MIX, returns the tag subject.
     */
    public final Object getSubject() {
        Object subject;
        if (isGroup()) {
            subject = this.gro;
        } else if (isDevice()) {
            subject = this.dbc;
        } else if (isScene()) {
            subject = this.scene;
        } else if (isUniversalRemote()) {
            subject = this.control;
        } else {
            subject = this.tag;
        }
        return subject;
    }

    public final int getWeight() {
        return this.weight;
    }

    @Override
    public int hashCode() {
        return uniId().hashCode();
    }

    public final boolean isDevice() {
        return this.type == Type.TYPE_DEVICE;
    }

    public final boolean isGroup() {
        return this.type == Type.TYPE_GROUP;
    }

    /**
     * Returns false only for a device config that is neither a sub-device nor has bit 2 set.
     * Targets without a device config always return true.
     */
    public final boolean isRelease() {
        if (this.dbc != null) {
            if (!this.dbc.isSubDevice()) {
                if (!this.dbc.hasBit2()) {
                    return false;
                }
            }
        }
        return true;
    }

    public final boolean isScene() {
        return this.type == Type.TYPE_SCENE;
    }

    public final boolean isTag() {
        return this.type == Type.TYPE_ROOM;
    }

    public final boolean isUniversalRemote() {
        return this.type == Type.TYPE_VIRTUAL_REMOTE;
    }

    /**
     * Unlike isUniversalRemote, which checks the Target type, this checks whether a device's
     * resolved gateway type is a virtual-remote type.
     */
    public final boolean isVirtualRemote() {
        if (!isDevice()) {
            return false;
        }
        int resolved = this.dbc.getResolvedType();
        if (NetworkConfig.DeviceTypes.DeviceTypeIds.isInfraRemote(resolved)
                || resolved == NetworkConfig.DeviceTypes.DeviceTypeIds.infraCustom) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The fallback is returned only for a type outside group, device, scene, tag and universal
     * remote, which in practice means TYPE_MIX.
     */
    public final long longHashCode(long fallback) {
        if (isGroup()) {
            return this.gro.hashKey();
        } else if (isDevice()) {
            return this.dbc.getCompositeKey();
        } else if (isScene()) {
            return this.scene.hashKey();
        } else if (isTag()) {
            return this.tag.hashKey();
        } else if (!isUniversalRemote()) {
            return fallback;
        } else {
            return this.control.longHashCode();
        }
    }

    public final String name() {
        String name;
        if (isGroup()) {
            name = this.gro.name;
        } else if (isDevice()) {
            name = this.dbc.deviceName;
        } else if (isScene()) {
            name = this.scene.name;
        } else if (isUniversalRemote()) {
            name = this.control.getName();
        } else {
            name = this.tag.name;
        }
        return name;
    }

    /**
     * The final branch reads control for both TYPE_VIRTUAL_REMOTE and TYPE_MIX.
     */
    public final UniId networkId() {
        UniId uniId;
        if (isGroup()) {
            uniId = this.gro.networkID;
        } else if (isDevice()) {
            uniId = this.dbc.networkId;
        } else if (isScene()) {
            uniId = this.scene.networkID;
        } else if (isTag()) {
            uniId = this.tag.networkID;
        } else {
            uniId = this.control.getNetworkId();
        }
        return uniId;
    }

    /**
     * Only groups and devices have a raw type; every other target reports -1.
     */
    public final int rawType() {
        if (isGroup()) {
            int effectiveType = this.gro.getEffectiveType();
            // out-of-range group types fall back to the first light type
            return (NetworkConfig.DeviceTypes.LightTypes.rgbcw > effectiveType
                    || NetworkConfig.DeviceTypes.LightTypes.w < effectiveType)
                    ? NetworkConfig.DeviceTypes.LightTypes.rgbcw : effectiveType;
        } else if (!isDevice()) {
            return -1;
        } else {
            return this.dbc.getResolvedType();
        }
    }

    /**
     * Writes the new name into the shared subject object, so every holder of that config sees it.
     * Pinyin is refreshed at once so sorting reflects the new name.
     */
    public final void rename(String newName) {
        if (isGroup()) {
            this.gro.name = newName;
        } else if (isDevice()) {
            this.dbc.deviceName = newName;
        } else if (isScene()) {
            this.scene.name = newName;
        } else if (isUniversalRemote()) {
            this.control.setName(newName);
        } else {
            this.tag.name = newName;
        }
        this.pinyin = SafeTextHelper.getSafeValue(newName);
    }

    public final void setLastOpTs(long lastOpTs) {
        this.lastOpTs = lastOpTs;
    }

    public final void setWeight(int weight) {
        this.weight = weight;
    }

    /**
     * Scenes, tags and remotes have no short id and return -1.
     */
    public final int shortId() {
        if (isGroup()) {
            return this.gro.shortId;
        } else if (isDevice()) {
            return this.dbc.shortId;
        } else {
            return -1;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{uniId:");
        sb.append(uniId().toString());
        sb.append(", type:");
        sb.append(this.type);
        sb.append(", name:");
        sb.append(name());
        sb.append(", weight:");
        sb.append(this.weight);
        sb.append(", lastOpTs:");
        sb.append(this.lastOpTs);
        sb.append("}");
        return sb.toString();
    }

    /**
     * Returns the ordinal, the same number range Companion.validType checks.
     */
    public final int type() {
        return this.type.ordinal();
    }

    public final int typeName() {
        // Every type other than device, group or scene, including remotes, is labelled with the
        // room string.
        return isDevice() ? R.string.devices : isGroup() ? R.string.groups : isScene() ? R.string.scene : R.string.room;
    }

    public final UniId uniId() {
        UniId uniId;
        if (isGroup()) {
            uniId = this.gro.groupId;
        } else if (isDevice()) {
            uniId = this.dbc.devId;
        } else if (isScene()) {
            uniId = this.scene.sceneID;
        } else if (isTag()) {
            uniId = this.tag.tagID;
        } else {
            uniId = this.control.getUniId();
        }
        return uniId;
    }

    /**
     * Stamping the current millisecond time moves this target ahead of others with the same weight
     * in compareTo.
     */
    public final void updateOpTs() {
        this.lastOpTs = System.currentTimeMillis();
    }

    public enum Type {
        TYPE_DEVICE,
        TYPE_GROUP,
        TYPE_ROOM,
        TYPE_SCENE,
        TYPE_VIRTUAL_REMOTE,
        TYPE_MIX
    }
}
