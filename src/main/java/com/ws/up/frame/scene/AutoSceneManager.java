/*
 * Runs preset automatic scenes across the current network by turning each scene's tag-keyed rule
 * lists into concrete device and group actions. execute claims one shared busy flag, then posts a
 * single job to the parallel pool (its waits for the lights' answers would hold up the serial pool,
 * which paces the mesh frames they wait on). That job either replays a scene saved in the network under
 * the preset id, broadcasts to short address 0 for scenes whose only tag is "all", or walks room
 * profiles, then groups, then device configs, resolving each to an action through tags and
 * matchers. Reached targets are collected in a set deduplicated by config and handed to the
 * optional callback, and then the flag is cleared.
 */
package com.ws.up.frame.scene;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.actions.ActionBase;
import com.ws.up.frame.actions.OnOffContext;
import com.ws.up.frame.dispatch.MessageProcessor;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.TaskPool;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The constructor is private, so every caller goes through INSTANCE and shares one executing flag.
 */
public class AutoSceneManager {
    public static final AutoSceneManager INSTANCE = new AutoSceneManager();
    /**
     * Node count above which execute refuses scenes that use tags other than "all". It is public
     * and mutable, and it is read on every call.
     */
    public static int maxDevices = 128;
    /**
     * Set by execute with compareAndSet and cleared by the posted job on each of its exits. While
     * it is true, execute answers EXECUTING.
     */
    private AtomicBoolean executing = new AtomicBoolean(false);

    /**
     * Only SUCCESS means a job was posted; each of the other values is returned before anything is
     * scheduled.
     */
    public enum ExecuteResult {
        NETNULL("Current network is null"),
        EXECUTING("Another auto scene is being executed"),
        SUCCESS("Nothing wrong"),
        LIMIT("The number of devices exceeds the limit of auto scene");

        ExecuteResult(String description) {
        }
    }

    /**
     * Called from inside the posted job with the targets it collected, not from the thread that
     * called execute.
     */
    public interface ResultCallback {
        void onResult(HashSet<SceneTarget> targets);
    }

    private AutoSceneManager() {
    }

    /**
     * Pairs the action used when isActive is true with the one used otherwise. createAction
     * consults it only when no per-device-type override exists. This base version always reports
     * active, so only a subclass such as the one in UP can change the outcome.
     */
    private static class ConditionalAction {
        public final ActionBase offAction;
        public final ActionBase onAction;

        private ConditionalAction(ActionBase onAction, ActionBase offAction) {
            this.onAction = onAction;
            this.offAction = offAction;
        }

        public boolean isActive() {
            return true;
        }
    }

    /**
     * Maps a numeric device type to the tag name used as a key in AutoScene.actionsByTag, and as
     * the suffix after "room". Switch and light types are checked as sets, the rest against single
     * ids. An unmatched type gives the empty string, which no AutoScene constant uses as a key, so
     * such devices fall through to the "room", "group" or "all" lookups.
     */
    public static String getDeviceType(int deviceType) {
        if (NetworkConfig.DeviceTypes.SwitchTypes.isSwitch(deviceType)) {
            return "plug";
        }
        if (NetworkConfig.DeviceTypes.LightTypes.isLight(deviceType)) {
            return "light";
        }
        if (deviceType == NetworkConfig.DeviceTypes.AccessTypes.curtain) {
            return "curtain";
        }
        if (deviceType == NetworkConfig.DeviceTypes.ClimateTypes.condition) {
            return "conditioning";
        }
        if (deviceType == NetworkConfig.DeviceTypes.ApplianceTypes.tv) {
            return "tv";
        }
        return "";
    }

    /**
     * Same as the three-argument form with schedule true, so each created action is also posted to
     * its device session.
     */
    public ExecuteResult execute(AutoScene scene, ResultCallback callback) {
        return execute(true, scene, callback);
    }

    /**
     * Checks run in order: no current network gives NETNULL, a run in progress gives EXECUTING,
     * and a large network gives LIMIT. Otherwise the job is posted and SUCCESS is returned at
     * once, before any device is touched. The result set reaches the caller only through callback.
     * With schedule false, actions are still built and collected but not sent, except on the
     * saved-controller and "all"-only paths, which send regardless.
     */
    public ExecuteResult execute(final boolean schedule, final AutoScene scene, final ResultCallback callback) {
        GlobalNetwork curNet = CoreData.getInstance().getCurrentNetwork();
        if (curNet == null) {
            return ExecuteResult.NETNULL;
        }
        // The claim is atomic, so two concurrent callers cannot both post a job.
        if (!this.executing.compareAndSet(false, true)) {
            return ExecuteResult.EXECUTING;
        }
        // Scenes whose only tag is "all" pass on any network size, while other scenes are limited
        // by maxDevices. Example with maxDevices 128 and 200 nodes: HOME passes, but SLEEP, keyed
        // by "light", returns LIMIT.
        if ((scene.actionsByTag.size() == 1 && scene.actionsByTag.containsKey("all")) || curNet.getNodeCount() <= maxDevices) {
            Runnable sceneForDeviceType = new Runnable() {
                @Override
                public void run() {
                    final HashSet<SceneTarget> result = new HashSet<>();
                    // A scene saved in the network under this preset id takes priority over the
                    // built-in tag rules; when one exists, the rest of the job is skipped.
                    SceneController sceneController = curNet.getSceneOf(scene.id);
                    if (sceneController != null) {
                        // Passed no callback, so the job does not wait for the saved scene to
                        // finish before reporting.
                        sceneController.execute(null);
                        // Cleared right after the saved scene starts and before its links are
                        // walked, so another execute can begin while this callback is still
                        // pending.
                        AutoSceneManager.this.executing.set(false);
                        // Each link target is looked up both as a device config and as a node
                        // config. When both exist, the node config wins because it is assigned
                        // second, and the link's stored action is attached to that target.
                        List<NetworkConfig.NetworkLinkConfig> links = curNet.getLinks(scene.id);
                        if (links != null) {
                            for (NetworkConfig.NetworkLinkConfig link : links) {
                                NetworkConfig.DeviceBaseConfig device = curNet.getConfigOrLocal(link.targetID);
                                NetworkConfig.ContentTrans content = curNet.getNodeConfig(link.targetID);
                                SceneTarget target;
                                if (device != null) {
                                    target = new SceneTarget(device);
                                } else {
                                    target = null;
                                }
                                if (content != null) {
                                    target = new SceneTarget(content);
                                }
                                if (target != null) {
                                    target.setAction(link.act.toAction());
                                    result.add(target);
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onResult(result);
                        }
                        return;
                    }
                    // Scene whose only tag is "all": instead of addressing devices one by one,
                    // every action goes to the view for short address 0.
                    if (scene.actionsByTag.size() == 1 && scene.actionsByTag.containsKey("all")) {
                        List<SceneAction> actions = scene.actionsByTag.get("all");
                        // A single target built from the config at short id 0 represents the whole
                        // broadcast in the result.
                        NetworkConfig.ContentTrans content = curNet.getByShortId(0);
                        SceneTarget target = new SceneTarget(content);
                        for (SceneAction tag : actions) {
                            // Takes onAction directly; isActive, the matchers and the per-type
                            // overrides are not consulted on this path.
                            ActionBase act = tag.conditional.onAction;
                            target.setAction(act);
                            MessageProcessor mp = curNet.getDeviceView(0);
                            // With no view for short address 0, the job stops here, clearing the
                            // flag without calling the callback.
                            if (mp == null) {
                                AutoSceneManager.this.executing.set(false);
                                return;
                            }
                            mp.ensureConnected(act);
                        }
                        result.add(target);
                        if (callback != null) {
                            callback.onResult(result);
                        }
                        AutoSceneManager.this.executing.set(false);
                        return;
                    }
                    // First pass, room profiles: every member of each profile is resolved, and the
                    // profile name serves as the room name for the matchers. Targets added here
                    // are skipped by the group and device passes, because SceneTarget equality
                    // depends only on the config.
                    for (NetworkConfig.NetworkAddressConfig profile : curNet.getAllProfiles()) {
                        List<NetworkConfig.NetworkTripleConfig> members = curNet.getSubItems(profile.tagID);
                        if (members != null && !members.isEmpty()) {
                            for (NetworkConfig.NetworkTripleConfig item : members) {
                                NetworkConfig.DeviceBaseConfig device = curNet.getConfigOrLocal(item.targetID);
                                NetworkConfig.ContentTrans content = curNet.getNodeConfig(item.targetID);
                                // For device members the tag is tried as "room" plus the type,
                                // then the bare type, then "room". Example: under NIGHTUP a light
                                // finds "roomlight", and under SLEEP it finds "light". Under VIDEO
                                // a plug finds neither "roomplug" nor "plug" and uses "room".
                                if (device != null) {
                                    String deviceName = AutoSceneManager.getDeviceType(device.getResolvedType());
                                    List<SceneAction> actions = scene.actionsByTag.get("room" + deviceName);
                                    if (actions == null) {
                                        actions = scene.actionsByTag.get(deviceName);
                                    }
                                    if (actions == null) {
                                        actions = scene.actionsByTag.get("room");
                                    }
                                    if (actions != null && !actions.isEmpty()) {
                                        for (SceneAction sceneAction : actions) {
                                            // Passing the profile name as roomName lets a keyword
                                            // room matcher, like the one in BATH, accept devices
                                            // by the profile they belong to. A null action means
                                            // neither matcher accepted or the device has no
                                            // session.
                                            ActionBase act = sceneAction.createAction(curNet, device.deviceName, profile.name, device.devId, device.getResolvedType(), 0L, schedule);
                                            if (act != null) {
                                                SceneTarget target = new SceneTarget(device);
                                                target.setAction(act);
                                                result.add(target);
                                            }
                                        }
                                    }
                                } else if (content != null) {
                                    // For group members: an untyped group, or one whose type has
                                    // no tag in this scene, uses only "roomgroup", which no
                                    // AutoScene constant defines. Typed groups try "room" plus the
                                    // type, then the type, without the bare "room" fallback used
                                    // for devices.
                                    String deviceName = AutoSceneManager.getDeviceType(content.type);
                                    if (content.type <= 0 || !scene.actionsByTag.containsKey(deviceName)) {
                                        if (scene.actionsByTag.containsKey("roomgroup")) {
                                            List<SceneAction> actions = scene.actionsByTag.get("roomgroup");
                                            if (actions != null && !actions.isEmpty()) {
                                                for (SceneAction sceneAction : actions) {
                                                    ActionBase act = sceneAction.createAction(curNet, content.name, profile.name, content.groupId, content.type, 0L, schedule);
                                                    if (act != null) {
                                                        SceneTarget target = new SceneTarget(content);
                                                        target.setAction(act);
                                                        result.add(target);
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        List<SceneAction> actions = scene.actionsByTag.get("room" + deviceName);
                                        if (actions == null) {
                                            actions = scene.actionsByTag.get(deviceName);
                                        }
                                        if (actions != null && !actions.isEmpty()) {
                                            for (SceneAction sceneAction : actions) {
                                                ActionBase act = sceneAction.createAction(curNet, content.name, profile.name, content.groupId, content.type, 0L, schedule);
                                                if (act != null) {
                                                    SceneTarget target = new SceneTarget(content);
                                                    target.setAction(act);
                                                    result.add(target);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Second pass, every group not already reached through a room. Untyped groups,
                    // or types without a tag, use "group" and then "all"; typed ones use their
                    // type tag. No room name is passed here, so only the trigger matcher or an
                    // empty room matcher can accept the group.
                    for (NetworkConfig.ContentTrans node : curNet.getAllNodes()) {
                        SceneTarget target = new SceneTarget(node);
                        // A fresh target finds the one added in the room pass because equals and
                        // hashCode compare only the configs.
                        if (!result.contains(target)) {
                            if (node.type <= 0 || !scene.actionsByTag.containsKey(AutoSceneManager.getDeviceType(node.type))) {
                                List<SceneAction> actions = scene.actionsByTag.get("group");
                                if (actions == null) {
                                    actions = scene.actionsByTag.get("all");
                                }
                                if (actions != null && !actions.isEmpty()) {
                                    for (SceneAction sceneAction : actions) {
                                        ActionBase act = sceneAction.createAction(curNet, node.name, node.groupId, node.type, 0L, schedule);
                                        if (act != null) {
                                            // When a list holds several rules, each accepted
                                            // action replaces the previous one on the same target
                                            // object, while the set keeps a single entry. So the
                                            // last accepted action is the one reported, although
                                            // with schedule true every accepted action was posted.
                                            target.setAction(act);
                                            result.add(target);
                                        }
                                    }
                                }
                            } else {
                                // The containsKey check above guarantees the tag is present, so
                                // this lookup returns the list stored under it.
                                List<SceneAction> actions = scene.actionsByTag.get(AutoSceneManager.getDeviceType(node.type));
                                if (!actions.isEmpty()) {
                                    for (SceneAction sceneAction : actions) {
                                        ActionBase act = sceneAction.createAction(curNet, node.name, node.groupId, node.type, 0L, schedule);
                                        if (act != null) {
                                            target.setAction(act);
                                            result.add(target);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Third pass, device configs not yet reached: a device whose type names a tag
                    // uses that list, otherwise the "all" list. Example: under LEAVE each
                    // remaining device gets OnOffContext(false) from "all". Under SLEEP a plug has
                    // no "plug" tag and SLEEP has no "all", so the plug gets nothing.
                    for (NetworkConfig.DeviceBaseConfig device : curNet.getAllConfigs()) {
                        SceneTarget target = new SceneTarget(device);
                        if (!result.contains(target)) {
                            String deviceName = AutoSceneManager.getDeviceType(device.getResolvedType());
                            if (scene.actionsByTag.containsKey(deviceName)) {
                                List<SceneAction> actions = scene.actionsByTag.get(deviceName);
                                if (!actions.isEmpty()) {
                                    for (SceneAction sceneAction : actions) {
                                        ActionBase act = sceneAction.createAction(curNet, device.deviceName, device.devId, device.getResolvedType(), 0L, schedule);
                                        if (act != null) {
                                            target.setAction(act);
                                            result.add(target);
                                        }
                                    }
                                }
                            } else {
                                List<SceneAction> actions = scene.actionsByTag.get("all");
                                if (actions != null && !actions.isEmpty()) {
                                    for (SceneAction sceneAction : actions) {
                                        ActionBase act = sceneAction.createAction(curNet, device.deviceName, device.devId, device.getResolvedType(), 0L, schedule);
                                        if (act != null) {
                                            target.setAction(act);
                                            result.add(target);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The callback runs before the flag is cleared, so an execute issued from
                    // inside the callback answers EXECUTING.
                    if (callback != null) {
                        callback.onResult(result);
                    }
                    AutoSceneManager.this.executing.set(false);
                }
            };
            TaskPool.getParallelPool().post(sceneForDeviceType);
            return ExecuteResult.SUCCESS;
        }
        this.executing.set(false);
        return ExecuteResult.LIMIT;
    }

    /**
     * One reached device or group plus the action chosen for it. Each constructor sets exactly one
     * of the two configs. The action is mutable and left out of equals and hashCode, so a HashSet
     * of targets holds at most one entry per config.
     */
    public static class SceneTarget {
        private ActionBase actionItem;
        private final NetworkConfig.ContentTrans contentConfig;
        private final NetworkConfig.DeviceBaseConfig deviceConfig;

        /**
         * Describes the attached action: "on" or "off" for switch actions, the colour state's
         * display text for RGBCW actions, and "unknown" for other types or when no action is set.
         */
        String getState() {
            ActionBase actionBase = this.actionItem;
            if (actionBase instanceof OnOffContext) {
                return ((OnOffContext) actionBase).onOffState.isOn() ? "on" : "off";
            } else if (actionBase instanceof ActContext.RGBCWContext) {
                return ((ActContext.RGBCWContext) actionBase).state.getValue();
            } else {
                return "unknown";
            }
        }

        public void setAction(ActionBase action) {
            this.actionItem = action;
        }

        public SceneTarget(NetworkConfig.DeviceBaseConfig config) {
            this.deviceConfig = config;
            this.contentConfig = null;
        }

        public SceneTarget(NetworkConfig.ContentTrans config) {
            this.deviceConfig = null;
            this.contentConfig = config;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Compares exact classes, so an instance of a subclass never equals a SceneTarget.
            if (o == null || SceneTarget.class != o.getClass()) {
                return false;
            }
            SceneTarget that = (SceneTarget) o;
            if (this.deviceConfig != null) {
                if (!this.deviceConfig.equals(that.deviceConfig)) {
                    return false;
                }
            } else if (that.deviceConfig != null) {
                return false;
            }
            if (this.contentConfig != null) {
                return this.contentConfig.equals(that.contentConfig);
            }
            return that.contentConfig == null;
        }

        @Override
        public int hashCode() {
            int result = this.deviceConfig != null ? this.deviceConfig.hashCode() : 0;
            // Combines the two configs with the 31 multiplier, consistent with equals: a device
            // target hashes to 31 times the device hash, a group target to the group hash.
            return result * 31 + (this.contentConfig != null ? this.contentConfig.hashCode() : 0);
        }

        @Override
        public String toString() {
            String str;
            StringBuilder sb = new StringBuilder();
            if (this.deviceConfig != null) {
                // Prints the device or group name, or " null " when neither is set, followed by
                // the state, for example "Kitchen execute on".
                str = this.deviceConfig.deviceName;
            } else {
                str = this.contentConfig != null ? this.contentConfig.name : " null ";
            }
            return sb.append(str).append(" execute ").append(getState()).toString();
        }
    }

    /**
     * One rule inside a tag's list. The matchers decide which targets it applies to, and the
     * action comes from the per-device-type override map or else from the conditional pair. The
     * map is filled after construction, as DINNER, BATH, PARTY and DATE do for specific light
     * types.
     */
    private static class SceneAction {
        public HashMap<Integer, ActionBase> actionsByDeviceType;
        private final ConditionalAction conditional;
        public final DeviceMatcher roomMatcher;
        public final DeviceMatcher triggerMatcher;

        /**
         * Both matchers are empty, so this rule accepts every name.
         */
        private SceneAction(ActionBase onAction) {
            this(new DeviceMatcher(), onAction);
        }

        /**
         * The room matcher is empty and matches any room, and createAction ORs the two matchers,
         * so this rule accepts every target whatever the given matcher holds.
         */
        private SceneAction(DeviceMatcher matcher, ActionBase onAction) {
            this.actionsByDeviceType = new HashMap<>();
            this.triggerMatcher = matcher;
            this.roomMatcher = new DeviceMatcher();
            this.conditional = new ConditionalAction(onAction, onAction);
        }

        /**
         * Uses the same action for both conditional outcomes. trigger tests the device name and
         * room tests the room name, and either match is enough; BATH passes one keyword matcher as
         * both, so a light qualifies by its own name or by its profile name.
         */
        private SceneAction(DeviceMatcher trigger, ActionBase onAction, DeviceMatcher room) {
            this.actionsByDeviceType = new HashMap<>();
            this.triggerMatcher = trigger;
            this.roomMatcher = room;
            this.conditional = new ConditionalAction(onAction, onAction);
        }

        /**
         * Takes a prebuilt conditional pair, which UP uses to supply a time-dependent isActive.
         */
        private SceneAction(DeviceMatcher matcher, ConditionalAction actions, DeviceMatcher roomMatcher) {
            this.actionsByDeviceType = new HashMap<>();
            this.triggerMatcher = matcher;
            this.conditional = actions;
            this.roomMatcher = roomMatcher;
        }

        /**
         * Overload for targets outside any room. The null roomName makes a keyword room matcher
         * fail, which leaves the decision to the trigger matcher.
         */
        ActionBase createAction(GlobalNetwork net, String deviceName, UniId shortId, int deviceType, long delay, boolean schedule) {
            return createAction(net, deviceName, null, shortId, deviceType, delay, schedule);
        }

        /**
         * Returns null when neither matcher accepts or the network has no session for shortId.
         * Otherwise it picks the action registered for deviceType, else onAction or offAction by
         * isActive; for DINNER, an rgbcw light gets its override and any other light gets the
         * default CwLevel action. With schedule true the action is posted to the session after
         * delay ms; either way it is returned so the caller can record it.
         */
        ActionBase createAction(final GlobalNetwork net, String deviceName, String roomName, UniId shortId, int deviceType, long delay, boolean schedule) {
            MessageProcessor mp;
            boolean deviceMatched = this.roomMatcher.matches(roomName) || this.triggerMatcher.matches(deviceName);
            // The assignment to mp runs only when a matcher accepted, because || short-circuits.
            if (!deviceMatched || (mp = net.getSession(shortId)) == null) {
                return null;
            }
            ActionBase actionItem = this.actionsByDeviceType.containsKey(Integer.valueOf(deviceType)) ? this.actionsByDeviceType.get(Integer.valueOf(deviceType)) : this.conditional.isActive() ? this.conditional.onAction : this.conditional.offAction;
            if (schedule) {
                final ActionBase action = actionItem;
                TaskPool.getParallelPool().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!(action instanceof OnOffContext)) {
                            boolean isColor = action instanceof ActContext.RGBCWContext;
                        }
                        mp.ensureConnected(action);
                    }
                }, delay);
                return actionItem;
            }
            return actionItem;
        }
    }

    /**
     * Built-in scenes. Each maps tag names to ordered rule lists and carries the preset id used to
     * find a saved scene controller. The keys must be names execute builds: a getDeviceType name,
     * "room" plus such a name, or one of "room", "roomgroup", "group" and "all".
     */
    public enum AutoScene {
        /**
         * The tag maps are filled by anonymous-subclass initializers and exposed as public mutable
         * HashMaps, so a change made through actionsByTag affects every later run of that scene.
         */
        DEFAULT(new HashMap<String, List<SceneAction>>() {
            {
                put("all", new ArrayList<SceneAction>() {
                    {
                        add(new SceneAction(new OnOffContext(true)));
                    }
                });
            }
        }, NetworkConfig.NetworkStatusConfig.presetId0),
        HOME(new HashMap<String, List<SceneAction>>() {
            {
                put("all", new ArrayList<SceneAction>() {
                    {
                        add(new SceneAction(new OnOffContext(true)));
                    }
                });
            }
        }, NetworkConfig.NetworkStatusConfig.presetId1),
        LEAVE(new HashMap<String, List<SceneAction>>() {
            {
                put("all", new ArrayList<SceneAction>() {
                    {
                        add(new SceneAction(new OnOffContext(false)));
                    }
                });
            }
        }, NetworkConfig.NetworkStatusConfig.presetId2),
        SLEEP(new HashMap<String, List<SceneAction>>() {
            {
                put("light", new ArrayList<SceneAction>() {
                    {
                        add(new SceneAction(new OnOffContext(false)));
                    }
                });
            }
        }, NetworkConfig.NetworkStatusConfig.presetId3),
        UP(new HashMap<String, List<SceneAction>>() {
            {
                put("light", new ArrayList<SceneAction>() {
                    {
                        // Both outcomes hold OnOffContext(true), so isActive chooses between two
                        // instances with the same content.
                        ConditionalAction action = new ConditionalAction(new OnOffContext(true), new OnOffContext(true)) {
                            @Override
                            public boolean isActive() {
                                // Example: at 07:20 both tests pass and isActive is true. At 06:45
                                // the minute test fails, and at 08:10 the hour test fails.
                                Calendar cal = Calendar.getInstance();
                                // hour of day and minute
                                return cal.get(11) <= 7 && cal.get(12) <= 30;
                            }
                        };
                        add(new SceneAction(new DeviceMatcher(), action, new DeviceMatcher()));
                    }
                });
            }
        }, NetworkConfig.NetworkStatusConfig.presetId4),
        NIGHTUP(new HashMap<String, List<SceneAction>>() {
            {
                put("roomlight", new ArrayList<SceneAction>() {
                    {
                        add(new SceneAction(new ActContext.RGBCWContext(new Util.CwLevel(0.0d, 0.08d))));
                    }
                });
            }
        }, NetworkConfig.NetworkStatusConfig.presetId5),
        DINNER(new HashMap<String, List<SceneAction>>() {
            {
                put("light", new ArrayList<SceneAction>() {
                    {
                        SceneAction option = new SceneAction(new ActContext.RGBCWContext(new Util.CwLevel(0.0d, 0.9d)));
                        option.actionsByDeviceType.put(Integer.valueOf(NetworkConfig.DeviceTypes.LightTypes.rgbcw), new ActContext.RGBCWContext(new Util.CwLevel(0.5d, 1.0d)));
                        add(option);
                    }
                });
            }
        }, NetworkConfig.NetworkStatusConfig.presetId6),
        BATH(new HashMap<String, List<SceneAction>>() {
            {
                // Used by the light rule as both matchers and by the plug rule as the room
                // matcher. Keywords are matched by case-insensitive substring, so "Bathroom Light"
                // matches through "bath".
                final DeviceMatcher roomMatcher = new DeviceMatcher("浴室", "bath", "卫生间", "洗手间", "厕所", "wash");
                put("light", new ArrayList<SceneAction>() {
                    {
                        SceneAction option = new SceneAction(roomMatcher, new ActContext.RGBCWContext(new Util.CwLevel(0.01d, 0.9d)), roomMatcher);
                        option.actionsByDeviceType.put(Integer.valueOf(NetworkConfig.DeviceTypes.LightTypes.rgbcw), new ActContext.RGBCWContext(new Util.CwLevel(0.5d, 1.0d)));
                        add(option);
                    }
                });
                // Both matchers are empty, so every curtain reached gets OnOffContext(false), in
                // or out of the matched rooms.
                put("curtain", new ArrayList<SceneAction>() {
                    {
                        add(new SceneAction(new OnOffContext(false)));
                    }
                });
                put("plug", new ArrayList<SceneAction>() {
                    {
                        // The trigger matcher is empty and accepts any name, so every plug reached
                        // gets OnOffContext(true) whatever its room.
                        add(new SceneAction(new DeviceMatcher(), new OnOffContext(true), roomMatcher));
                    }
                });
            }
        }, NetworkConfig.NetworkStatusConfig.presetId7),
        PARTY(new HashMap<String, List<SceneAction>>() {
            {
                put("light", new ArrayList<SceneAction>() {
                    {
                        // Every light gets the first action unless its type is rgbcw or sensorRgbcw; those two types share one override instance.
                        SceneAction option = new SceneAction(new DeviceMatcher(), new ActContext.RGBCWContext(1.0d, new double[]{1.0d, 1.0d, 1.0d}, 2, 1));
                        ActContext.RGBCWContext actRgbcw = new ActContext.RGBCWContext(1.0d, new double[]{0.0d, 0.0d, 0.0d, 1.0d, 1.0d}, 2, 1);
                        option.actionsByDeviceType.put(Integer.valueOf(NetworkConfig.DeviceTypes.LightTypes.rgbcw), actRgbcw);
                        option.actionsByDeviceType.put(Integer.valueOf(NetworkConfig.DeviceTypes.LightTypes.sensorRgbcw), actRgbcw);
                        add(option);
                    }
                });
            }
        }, NetworkConfig.NetworkStatusConfig.presetId16),
        VIDEO(new HashMap<String, List<SceneAction>>() {
            {
                final DeviceMatcher roomMatcher = new DeviceMatcher("客厅", "客厅", "living");
                put("light", new ArrayList<SceneAction>() {
                    {
                        add(new SceneAction(roomMatcher, new ActContext.RGBCWContext(0.3d, new double[]{0.3d, 0.3d, 0.3d}, 3, 1), roomMatcher));
                    }
                });
                // "room" is reached only by devices inside profiles when neither "room" plus the
                // type nor the bare type has a tag. So in VIDEO, non-light members of any profile
                // get OnOffContext(true), and the empty trigger matcher means roomMatcher adds no
                // restriction.
                put("room", new ArrayList<SceneAction>() {
                    {
                        add(new SceneAction(new DeviceMatcher(), new OnOffContext(true), roomMatcher));
                    }
                });
            }
        }, NetworkConfig.NetworkStatusConfig.presetId17),
        DATE(new HashMap<String, List<SceneAction>>() {
            {
                put("light", new ArrayList<SceneAction>() {
                    {
                        SceneAction option = new SceneAction(new DeviceMatcher(), new ActContext.RGBCWContext(0.65d, new double[]{0.65d, 0.65d, 0.65d}, 2, 1));
                        ActContext.RGBCWContext actRgbcw = new ActContext.RGBCWContext(0.65d, new double[]{0.0d, 0.0d, 0.0d, 0.65d, 0.65d}, 2, 1);
                        option.actionsByDeviceType.put(Integer.valueOf(NetworkConfig.DeviceTypes.LightTypes.rgbcw), actRgbcw);
                        option.actionsByDeviceType.put(Integer.valueOf(NetworkConfig.DeviceTypes.LightTypes.sensorRgbcw), actRgbcw);
                        add(option);
                    }
                });
            }
        }, NetworkConfig.NetworkStatusConfig.presetId18),
        READ(new HashMap<String, List<SceneAction>>() {
            {
                put("light", new ArrayList<SceneAction>() {
                    {
                        add(new SceneAction(new DeviceMatcher(), new ActContext.RGBCWContext(new Util.CwLevel(0.0d, 0.8d))));
                    }
                });
            }
        }, NetworkConfig.NetworkStatusConfig.presetId32),
        WORK(new HashMap<String, List<SceneAction>>() {
            {
                put("light", new ArrayList<SceneAction>() {
                    {
                        add(new SceneAction(new DeviceMatcher(), new ActContext.RGBCWContext(new Util.CwLevel(0.0d, 1.0d))));
                    }
                });
            }
        }, NetworkConfig.NetworkStatusConfig.presetId33),
        THINK(new HashMap<String, List<SceneAction>>() {
            {
                put("light", new ArrayList<SceneAction>() {
                    {
                        add(new SceneAction(new DeviceMatcher(), new ActContext.RGBCWContext(new Util.CwLevel(0.0d, 0.618d))));
                    }
                });
            }
        }, NetworkConfig.NetworkStatusConfig.presetId34);

        /**
         * Keyed by tag name; execute decides the order in which tags are tried for each target.
         */
        public final HashMap<String, List<SceneAction>> actionsByTag;
        public final UniId id;

        AutoScene(HashMap<String, List<SceneAction>> byTag, UniId id) {
            this.actionsByTag = byTag;
            this.id = id;
        }

        /**
         * True for a fixed list of preset ids compared with equals; a null id gives false.
         */
        public static boolean isPresetId(UniId id) {
            if (id == null) {
                return false;
            }
            return NetworkConfig.NetworkStatusConfig.presetId0.equals(id) || NetworkConfig.NetworkStatusConfig.presetId18.equals(id) || NetworkConfig.NetworkStatusConfig.presetId1.equals(id) || NetworkConfig.NetworkStatusConfig.presetId2.equals(id) || NetworkConfig.NetworkStatusConfig.presetId7.equals(id) || NetworkConfig.NetworkStatusConfig.presetId32.equals(id) || NetworkConfig.NetworkStatusConfig.presetId34.equals(id) || NetworkConfig.NetworkStatusConfig.presetId3.equals(id) || NetworkConfig.NetworkStatusConfig.presetId6.equals(id) || NetworkConfig.NetworkStatusConfig.presetId33.equals(id) || NetworkConfig.NetworkStatusConfig.presetId17.equals(id) || NetworkConfig.NetworkStatusConfig.presetId5.equals(id) || NetworkConfig.NetworkStatusConfig.presetId16.equals(id) || NetworkConfig.NetworkStatusConfig.presetId4.equals(id);
        }

        @Override
        public String toString() {
            // Delegates to Enum.toString, so this returns the constant's name.
            return super.toString();
        }
    }

    /**
     * Case-insensitive substring matcher over names. include is always true, so matches returns
     * containsKeyword's result unchanged.
     */
    private static class DeviceMatcher {
        private final boolean include;
        private final String[] keywords;

        public DeviceMatcher(String... keywords) {
            this.keywords = keywords;
            this.include = true;
        }

        // An empty keyword list matches everything.
        private boolean containsKeyword(String word) {
            if (this.keywords != null && this.keywords.length != 0) {
                // When keywords are present a null name never matches, which is why createAction's
                // null roomName fails a keyword room matcher.
                if (word == null) {
                    return false;
                }
                String lowerCase = word.toLowerCase();
                for (String keyword : this.keywords) {
                    // Null keywords are skipped, and the first keyword found anywhere in the
                    // lowered name wins; for example, "wash" matches "Washroom".
                    if (keyword != null && lowerCase.contains(keyword.toLowerCase())) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        boolean matches(String word) {
            return this.include == containsKeyword(word);
        }
    }
}
