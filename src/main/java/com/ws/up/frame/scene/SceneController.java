/*
 * Replays a scene saved in the network, either as one short-address broadcast or by walking a
 * one-level tree of linked peers. execute prefers the broadcast when the scene has a valid short
 * id and group 0 exists. Otherwise it takes the root node from a timed cache whose loader rebuilds
 * the tree from the network's records, and runs it. Each node sends its link's action to its
 * target session, schedules its children at staggered delays, and reports success to the callback
 * after half a second.
 */
package com.ws.up.frame.scene;

import com.ws.up.frame.ProcCodes;
import com.ws.up.frame.actions.ActionBase;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.dispatch.MessageProcessor;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.session.DeviceGroup;
import com.ws.utils.ErrorCodes;
import com.ws.utils.TaskPool;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SceneController {
    /**
     * The loader ignores its argument and always rebuilds from version 0, so every refresh builds
     * the whole tree again.
     */
    private Util.ExpiringValue<SceneNode> cache = new Util.ExpiringValue<>(null, 30000L, ignored -> refreshNode());
    public GlobalNetwork network;
    public NetworkConfig.NetworkStatusConfig scene;

    /**
     * Both arguments are required; a null for either throws IllegalArgumentException.
     */
    public SceneController(GlobalNetwork net, NetworkConfig.NetworkStatusConfig config) {
        if (config == null || net == null) {
            throw new IllegalArgumentException("Cannot create SceneController from null Scene/GlobalNetwork!");
        }
        this.network = net;
        this.scene = config;
    }

    private SceneNode refreshNode() {
        return buildTree(0L);
    }

    /**
     * The root wraps the scene's own record, and each peer bound to the scene id becomes a child
     * with no children of its own.
     */
    private SceneNode buildTree(long lastVersion) {
        SceneNode root = new SceneNode(this.network, this.network.findTimedRecord(this.scene.sceneID, lastVersion));
        long triple_version = lastVersion;
        for (NetworkConfig.NetworkLinkConfig peer : this.network.getPeersBoundTo(this.scene.sceneID, triple_version)) {
            SceneNode node = new SceneNode(this.network, peer);
            root.children.add(node);
        }
        return root;
    }

    private static class SceneNode {
        public List<SceneNode> children = new ArrayList<>();
        public GlobalNetwork network;
        public NetworkConfig.NetworkLinkConfig node;

        SceneNode(GlobalNetwork network, NetworkConfig.NetworkLinkConfig node) {
            this.network = network;
            this.node = node;
        }

        /**
         * Sends the node's own action only when a session exists and is scene-capable. The
         * children are scheduled either way, each with execute(null), so they get no per-child
         * callback.
         */
        public void execute(final ProcCodes.StatusCallback callback) {
            NetworkConfig.NetworkLinkConfig networkLinkConfig = this.node;
            if (networkLinkConfig != null) {
                MessageProcessor mp = this.network.getSession(networkLinkConfig.targetID);
                if (mp != null && mp instanceof BaseDevice && NetworkConfig.DeviceTypes.isPlainDevice((BaseDevice) mp)) {
                    ActionBase act = this.node.act.toAction();
                    if (act != null) {
                        mp.notify(act, null);
                    }
                }
            }
            Random random = new Random();
            // Children without an explicit delay are staggered by a random 64..127 ms step each.
            long delay = (random.nextInt() & 63) + 64;
            if (this.children.size() == 0) {
                TaskPool.getSerialPool().postDelayed(() -> {
                    if (callback != null) {
                        callback.onStatus(ProcCodes.SUCC, "success!");
                    }
                }, 500L);
            }
            for (int i = 0; i < this.children.size(); i++) {
                SceneNode item = this.children.get(i);
                long triple_delay = item.node.delay;
                if (triple_delay <= 0) {
                    // Default delays accumulate. If the initial value is 100 and the steps come
                    // out 80 and 70, the first two undelayed children run at 180 and 250 ms. A
                    // child with its own positive delay uses that delay and leaves the running
                    // total unchanged.
                    triple_delay = ((random.nextInt() & 63) + 64) + delay;
                    delay = triple_delay;
                }
                // Success is reported 500 ms after scheduling, regardless of the children's
                // delays, so later children may still be pending when the callback fires.
                if (i >= this.children.size() - 1 && callback != null) {
                    TaskPool.getSerialPool().postDelayed(() -> callback.onStatus(ProcCodes.SUCC, "success!"), 500L);
                }
                TaskPool.getSerialPool().postDelayed(() -> item.execute(null), triple_delay);
            }
        }
    }

    /**
     * A valid short id and a group at short id 0 turn the scene into one sendShort broadcast with
     * an immediate ok. Otherwise the cached tree runs, and a missing tree still reports ok.
     */
    public void execute(final ProcCodes.StatusCallback callback) {
        if (this.scene.isValidShortId()) {
            DeviceGroup group = this.network.getDeviceByShortId(0);
            if (group != null) {
                group.ensureConnected(processor -> processor.sendShort(this.scene.shortId, (BaseDevice.ReplyCallback) null));
                if (callback != null) {
                    callback.onStatus(ErrorCodes.CommonCodes.ok, "ok");
                }
                return;
            }
        }
        SceneNode node = this.cache.get();
        if (node == null) {
            if (callback != null) {
                callback.onStatus(ErrorCodes.CommonCodes.ok, "ok");
            }
        } else {
            node.execute(callback);
        }
    }

    @Override
    public String toString() {
        return "SceneController: { scene: " + this.scene + " }";
    }
}
