package com.ws.up.frame.network;
import com.ws.up.base.protocol.LightProtocol;
import com.ws.up.frame.UniId;
import com.ws.utils.ByteUtils;
import com.ws.utils.CommonUtils;
import com.ws.utils.EntityMapper;
import com.ws.utils.ManyToManyRelation;
import com.ws.utils.Model;
import com.ws.utils.OneToManyRelation;
import com.ws.utils.RowMapper;
import com.ws.utils.orm.TripleKeyRelation;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

public class NetworkConfig {

	public static class NotificationList extends OneToManyRelation<UniId, UniId, Notification> {
		public NotificationList(Notification notification) {
			super("networkID", "notiID", notification, notification.networkId);
		}
	}

	public static class LocalEventCache extends ManyToManyRelation<UniId, String, ConfigBase> {

		public LocalEventCache(ConfigItem entry) {
			super("targetId", "type", entry);
			setCacheTimeout(30 * 60 * 1000L);
		}

		// returns the cached entry and removes it from the cache
		public ConfigBase takeCached(UniId targetId, String type) {
			if (find(targetId, type) == null) {
				return null;
			}
			return super.unlink(targetId, type);
		}

		public void addEntryAt(UniId targetId, String type, long occurUtc, CommProperty commProperty) {
			addEntryItem(new ConfigBase(entity.networkId, targetId, type, occurUtc, commProperty));
		}

		public void addEntry(UniId targetId, String type, CommProperty commProperty) {
			addEntryAt(targetId, type, System.currentTimeMillis(), commProperty);
		}

		public void addEntryItem(ConfigBase entry) {
			link(entry.targetId, entry.type, entry);
		}
	}

	public static class LocalEventIndex extends ManyToManyRelation<UniId, String, ConfigBase> {

		public LocalEventIndex(ConfigBase event) {
			super("targetId", "type", event);
		}
	}

	public static class EventHistory extends TripleKeyRelation<UniId, Long, String, EventRecord> {
		public EventHistory(EventRecord record) {
			super("targetId", "occurUtc", "type", record);
		}

		public void addRecord(EventRecord record) {
			super.insert(record.targetId, Long.valueOf(record.occurUtc), record.type, record);
		}
	}

	public static class TargetTagMap extends ManyToManyRelation<UniId, Integer, TargetTag> {
		public TargetTagMap(TargetTag tag) {
			super("targetId", "tagId", tag);
		}
	}

	public static class NetworkCreateRunCache extends OneToManyRelation<UniId, Long, CreateRunItem> {
		public NetworkCreateRunCache(CreateRunItem item) {
			super("networkId", "createUtc", item, item.networkId);
		}

	}

	public static class NetworkCreateCache extends OneToManyRelation<UniId, Long, CreateItem> {
		public NetworkCreateCache(CreateItem item) {
			super("networkId", "createUtc", item, item.networkId);
		}
	}

	public static class NetworkMethodCache extends ManyToManyRelation<UniId, String, MethodItem> {

		public NetworkMethodCache(MethodItem methodItem) {
			super("networkId", "methodSig", methodItem);
		}
	}

	public static class NetworkDeviceCache extends OneToManyRelation<UniId, UniId, DeviceItem> {
		public NetworkDeviceCache(DeviceItem obj) {
			super("networkId", "devId", obj, obj.networkId);
		}

		@Override
		public void clear() {
			new TimerConfigStore(new TagKey(prototype.networkId)).removeAll();
			super.clear();
		}

	}

	public static class SceneItemCache extends ManyToManyRelation<UniId, Long, NetworkLinkConfig> {
		public SceneItemCache(NetworkLinkConfig value) {
			super("sceneID", "itemID", value);
		}
	}

	public static class NetworkSceneCache extends OneToManyRelation<UniId, UniId, NetworkConfig.NetworkStatusConfig> {
		public NetworkSceneCache(NetworkConfig.NetworkStatusConfig obj) {
			super("networkID", "sceneID", obj, obj.networkId);
		}

		public List<UniId> getIds() {
			return super.findKeys((RowMapper<UniId>) reader -> reader.getValue(getKeyName(), new UniId(0L, 0L)),
					(EntityMapper.ColumnBuilder) null);
		}
	}

	public static class NetworkIdIndex extends OneToManyRelation<UniId, UniId, NetworkConfig.NetworkAddressConfig> {
		public NetworkIdIndex(NetworkConfig.NetworkAddressConfig obj) {
			super("networkID", "tagID", obj, obj.networkId);
		}

		public List<UniId> listTagIds() {
			return super.findKeys((RowMapper<UniId>) reader -> reader.getValue(getKeyName(), new UniId(0L, 0L)),
					(EntityMapper.ColumnBuilder) null);
		}
	}

	public static class TagItemList extends ManyToManyRelation<UniId, UniId, NetworkTripleConfig> {
		public TagItemList(NetworkTripleConfig entry) {
			super("targetID", "tagID", entry);
		}
	}

	public static class GroupList extends OneToManyRelation<UniId, UniId, ContentTrans> {

		public GroupList(ContentTrans value) {
			super("networkId", "groupId", value, value.networkId);
		}

		public List<UniId> getIds() {
			return super.findKeys((RowMapper<UniId>) reader -> reader.getValue(getKeyName(), new UniId(0L, 0L)),
					(EntityMapper.ColumnBuilder) null);
		}

	}

	public static class HostInLanTable extends ManyToManyRelation<UniId, UniId, DeviceEventList> {
		public HostInLanTable(DeviceEventList value) {
			super("lanId", "hostId", value);
		}

		public List<DeviceEventList> listOtherHosts(UniId lanId, UniId hostId) {
			return super.listWhere(lanId, null, null, "hostId != \"" + hostId.toText() + "\"");
		}

	}

	public static class Network extends Model<Network> {
		public UniId networkId = new UniId.ShrunkUniId(new Random().nextLong()).toUniId();
		public String name = "";
		public String labels = "";
		public boolean anonymousAccess = false;
		public String anonymousPsw = "";
		public String anonymousAction = "click";
		public long createUtc = System.currentTimeMillis();
		public UniId ownerId = new UniId(0L, 0L);
		public UniId usingGroup = new UniId(0L, 0L);
		public DeviceRootConfig members = new DeviceRootConfig(networkId);
		public KeyStore keyStore = new KeyStore(new NetworkKey(networkId));
		public DeviceExtManager devices = new DeviceExtManager(new DeviceBaseConfig(networkId));
		public DeviceExtManager altDevices = new DeviceExtManager(new AltTagRecord(networkId));
		public DeletedDeviceIndex deletedDevices = new DeletedDeviceIndex(new ActionRecord(new DeviceBaseConfig(networkId)));
		public DeviceUnitConfRef rosters = new DeviceUnitConfRef(new DeviceRoster(networkId));
		public DeviceGroupConfRef deviceGroups = new DeviceGroupConfRef(new DeviceGroupConf(networkId));
		public GroupList groups = new GroupList(new ContentTrans(networkId));
		public GroupItemStore colorRecords = new GroupItemStore(new ColorRecord(networkId));
		public GroupItemStore brightnessRecords = new GroupItemStore(new BrightnessRecord(networkId));
		public NetworkDeviceCache deviceItems = new NetworkDeviceCache(new DeviceItem(networkId));
		TimerConfigStore timerConfigs = new TimerConfigStore(new TagKey(networkId));
		public RunStatusList runStatus = new RunStatusList(new RunStatus(networkId));
		RunStatusCache runStatusCache = new RunStatusCache(new RunStatusItem<>(networkId));
		public LanConfigTable lanConfigs = new LanConfigTable(new DeviceEntry(networkId));
		public HostInLanTable hosts = new HostInLanTable(new DeviceEventList(networkId));
		public NetworkMethodCache methods = new NetworkMethodCache(new MethodItem("network.history.all", ownerId));
		public NotificationList notifications = new NotificationList(new Notification(networkId));
		public NetworkSceneCache scenes = new NetworkSceneCache(new NetworkStatusConfig(networkId));
		public SceneItemCache sceneItems = new SceneItemCache(new NetworkLinkConfig(networkId));
		public NetworkCreateCache createItems = new NetworkCreateCache(new CreateItem(networkId));
		public NetworkCreateRunCache createRunItems = new NetworkCreateRunCache(new CreateRunItem(networkId));
		public NetworkIdIndex networkTags = new NetworkIdIndex(new NetworkAddressConfig(networkId));
		public TagItemList tagItems = new TagItemList(new NetworkTripleConfig(networkId));
		public TargetTagMap targetTags = new TargetTagMap(new TargetTag(networkId));
		public LocalEventIndex localEventIndex = new LocalEventIndex(new ConfigBase(networkId));
		public LocalEventCache localEventCache = new LocalEventCache(new ConfigItem(networkId));
		public EventHistory eventHistory = new EventHistory(new EventRecord(networkId));
		public long lastIncSyncUtc = 0L;
		public long nextIncSyncUtc = 0L;
		public long lastFullSyncUtc = 0L;
		public long nextFullSyncUtc = 0L;
		public boolean reqSync = false;
		public HashMap<UniId, Integer> idToShortId = new HashMap<>();
		public HashMap<Integer, UniId> shortIdToId = new HashMap<>();
		public HashSet<Integer> sceneIndexes = new HashSet<>();
		// when set, ownerID is written only together with the key columns
		private boolean ownerIdInKey = false;

		Network(UniId ownerId) {
			this.ownerId = ownerId;
		}

		public boolean hasUser(UniId id) {
			return ownerId.equals(id) || members.users.get(id) != null;
		}

		public void setNetworkId(UniId networkId) {
			this.networkId = networkId;
			members = new DeviceRootConfig(this.networkId);
			keyStore = new KeyStore(new NetworkKey(this.networkId));
			devices = new DeviceExtManager(new DeviceBaseConfig(this.networkId));
			altDevices = new DeviceExtManager(new AltTagRecord(this.networkId));
			rosters = new DeviceUnitConfRef(new DeviceRoster(this.networkId));
			groups = new GroupList(new ContentTrans(this.networkId));
			colorRecords = new GroupItemStore(new ColorRecord(this.networkId));
			brightnessRecords = new GroupItemStore(new BrightnessRecord(this.networkId));
			deviceItems = new NetworkDeviceCache(new DeviceItem(this.networkId));
			timerConfigs = new TimerConfigStore(new TagKey(this.networkId));
			runStatus = new RunStatusList(new RunStatus(this.networkId));
			runStatusCache = new RunStatusCache(new RunStatusItem<>(this.networkId));
			lanConfigs = new LanConfigTable(new DeviceEntry(this.networkId));
			deletedDevices = new DeletedDeviceIndex(new ActionRecord(new DeviceBaseConfig(this.networkId)));
			hosts = new HostInLanTable(new DeviceEventList(this.networkId));
			methods = new NetworkMethodCache(new MethodItem("network.history.all", ownerId, false));
			notifications = new NotificationList(new Notification(this.networkId));
			scenes = new NetworkSceneCache(new NetworkStatusConfig(this.networkId));
			sceneItems = new SceneItemCache(new NetworkLinkConfig(this.networkId));
			createItems = new NetworkCreateCache(new CreateItem(this.networkId));
			createRunItems = new NetworkCreateRunCache(new CreateRunItem(this.networkId));
			networkTags = new NetworkIdIndex(new NetworkAddressConfig(this.networkId));
			tagItems = new TagItemList(new NetworkTripleConfig(this.networkId));
			targetTags = new TargetTagMap(new TargetTag(this.networkId));
			localEventIndex = new LocalEventIndex(new ConfigBase(this.networkId));
			localEventCache = new LocalEventCache(new ConfigItem(this.networkId));
			eventHistory = new EventHistory(new EventRecord(this.networkId));
			rebuildIndexes();
		}

		@Override
		public EntityMapper<Network> getMapper() {
			return new EntityMapper<Network>() {
				@Override
				public Network read(EntityMapper.CursorReader reader) {
					Network entry = new Network(new UniId(0L, 0L));
					entry.networkId = reader.getValue("networkId", entry.networkId);
					entry.name = reader.getValue("name", entry.name);
					entry.labels = reader.getValue("labels", entry.labels);
					entry.createUtc = reader.getValue("createUtc", Long.valueOf(entry.createUtc)).longValue();
					entry.anonymousAccess = reader.getValue("anonymousAccess", Boolean.valueOf(entry.anonymousAccess)).booleanValue();
					entry.anonymousPsw = reader.getValue("anonymousPsw", entry.anonymousPsw);
					entry.anonymousAction = reader.getValue("anonymousAction", entry.anonymousAction);
					entry.ownerId = reader.getValue("ownerID", entry.ownerId);
					entry.usingGroup = reader.getValue("usingGroup", entry.usingGroup);
					entry.lastFullSyncUtc = reader.getValue("lastFullSyncUtc", Long.valueOf(entry.lastFullSyncUtc)).longValue();
					entry.lastIncSyncUtc = reader.getValue("lastIncSyncUtc", Long.valueOf(entry.lastIncSyncUtc)).longValue();
					entry.nextFullSyncUtc = reader.getValue("nextFullSyncUtc", Long.valueOf(entry.nextFullSyncUtc)).longValue();
					entry.nextIncSyncUtc = reader.getValue("nextIncSyncUtc", Long.valueOf(entry.nextIncSyncUtc)).longValue();
					entry.reqSync = reader.getValue("reqSync", Boolean.valueOf(entry.reqSync)).booleanValue();
					entry.setNetworkId(entry.networkId);
					return entry;
				}

				@Override
				public void write(EntityMapper.ColumnBuilder builder, boolean withKey, boolean withAll) {
					if (!Network.this.ownerIdInKey) {
						builder.put(Network.this.ownerId, "ownerID");
					}
					if (withKey || withAll) {
						if (Network.this.ownerIdInKey) {
							builder.put(Network.this.ownerId, "ownerID");
						}
						builder.put(Network.this.networkId, "networkId");
					}
					if (withAll) {
						builder.put((Object) Network.this.name, "name");
						builder.put((Object) Network.this.labels, "labels");
						builder.put(Long.valueOf(Network.this.createUtc), "createUtc");
						builder.put(Boolean.valueOf(Network.this.anonymousAccess), "anonymousAccess");
						builder.put((Object) Network.this.anonymousPsw, "anonymousPsw");
						builder.put((Object) Network.this.anonymousAction, "anonymousAction");
						builder.put(Network.this.usingGroup, "usingGroup");
						builder.put(Long.valueOf(Network.this.lastFullSyncUtc), "lastFullSyncUtc");
						builder.put(Long.valueOf(Network.this.lastIncSyncUtc), "lastIncSyncUtc");
						builder.put(Long.valueOf(Network.this.nextFullSyncUtc), "nextFullSyncUtc");
						builder.put(Long.valueOf(Network.this.nextIncSyncUtc), "nextIncSyncUtc");
						builder.put(Boolean.valueOf(Network.this.reqSync), "reqSync");
					}
				}

				@Override
				public EntityMapper.TableInfo buildTableInfo() {
					return new EntityMapper.TableInfo("network.baseInfo", new String[]{"ownerId", "networkId"});
				}
			};
		}

		void reset() {
			devices.clear();
			altDevices.clear();
			groups.clear();
			rosters.clear();
			colorRecords.clearAll();
			brightnessRecords.clearAll();
			lanConfigs.clear();
			deviceItems.clear();
			timerConfigs.clear();
			runStatus.clear();
			runStatusCache.clear();
			hosts.clearAll();
			keyStore.clear();
			members.users.clear();
			members.userTags.clearAll();
			methods.clearAll();
			notifications.clear();
			scenes.clear();
			sceneItems.clearAll();
			createItems.clear();
			createRunItems.clear();
			networkTags.clear();
			tagItems.clearAll();
			targetTags.clearAll();
			localEventIndex.clearAll();
			localEventCache.clearAll();
			nextFullSyncUtc = 0L;
			lastFullSyncUtc = 0L;
			nextIncSyncUtc = 0L;
			lastIncSyncUtc = 0L;
			rebuildIndexes();
		}

		public boolean rebuildIndexes() {
			idToShortId.clear();
			shortIdToId.clear();
			devices.forEach(device -> {
				idToShortId.put(device.devId, device.shortId);
				shortIdToId.put(device.shortId, device.devId);
				return true;
			});
			groups.forEach(group -> {
				idToShortId.put(group.groupId, group.shortId);
				shortIdToId.put(group.shortId, group.groupId);
				return true;
			});
			scenes.forEach(scene -> {
				int index = scene.index;
				if (index >= 0) {
					sceneIndexes.add(index);
				}
				return true;
			});
			// drop LAN entries whose lan or link type is 2 or 3
			lanConfigs.forEach(entry -> {
				int lanType = entry.lanType;
				if (lanType != 3 && lanType != 2) {
					int linkType = entry.linkType;
					if (linkType != 2 && linkType != 3) {
						return true;
					}
				}
				lanConfigs.remove(entry.lanId);
				return true;
			});
			return true;
		}
	}

	public static class KeyStore extends OneToManyRelation<UniId, String, NetworkKey> {
		public KeyStore(NetworkKey key) {
			super("networkId", "keyId", key, key.networkId);
		}
	}

	public static class NetworkKey extends Model<NetworkKey> {
		public String keyId = "GLK1";
		public byte[] key = new byte[0];
		public UniId networkId;
		public int keyType;

		public NetworkKey(UniId networkId) {
			this.networkId = networkId;
		}

		NetworkKey(UniId networkId, String keyId, int keyType) {
			this.networkId = networkId;
			this.keyId = keyId;
			this.keyType = keyType;
			fillDefaultKey();
		}

		NetworkKey(UniId networkId, String keyId, String keyTypeName, byte[] key) {
			this.networkId = networkId;
			this.keyId = keyId;
			switch (keyTypeName) {
				case "ws.maes.cbc.128":
				case "std.aes.cbc.128":
					this.keyType = 0;
					break;
				default:
					break;
			}
			this.key = key;
		}

		public static int parseKeyType(String keyTypeName) {
			switch (keyTypeName) {
				case "ws.maes.cbc.128":
				case "std.aes.cbc.128":
					return 0;
				default:
					return -1;
			}
		}

		public static String keyTypeName(int keyType) {
			String name = "" + keyType;
			return keyType == 0 || keyType == 256 ? "std.aes.cbc.128" : name;
		}

		// key length follows the key type; without random the bytes are a fixed pattern
		private void generateKey(boolean random) {
			int length;
			switch (keyType) {
				case 0:
				case 1:
					length = 32;
					break;
				case 2:
				case 3:
					length = 48;
					break;
				case 4:
				case 5:
					length = 64;
					break;
				case 16:
					length = 4;
					break;
				case 17:
				case 32:
				case 33:
				case 34:
				case 48:
				case 49:
					length = -1;
					break;
				default:
					length = 0;
					break;
			}
			if (length > 0) {
				key = new byte[length];
				if (random) {
					new SecureRandom().nextBytes(key);
				} else {
					for (int i = 0; i < length; i++) {
						key[i] = (byte) (i % 16);
					}
				}
			}
		}

		public static NetworkKey crcKey() {
			NetworkKey entry = new NetworkKey(new UniId(0L, 0L));
			entry.key = new byte[4];
			entry.keyType = 16;
			entry.keyId = "CRC1";
			return entry;
		}

		private void fillDefaultKey() {
			generateKey(false);
		}

		@Override
		public NetworkKey clone() {
			NetworkKey entry = super.clone();
			entry.key = CommonUtils.copyOf(key);
			return entry;
		}

		@Override
		public EntityMapper<NetworkKey> getMapper() {
			return new EntityMapper<NetworkKey>() {
				@Override
				public NetworkKey read(EntityMapper.CursorReader reader) {
					NetworkKey entry = new NetworkKey(NetworkKey.this.networkId.clone());
					entry.networkId = reader.getValue("networkId", entry.networkId);
					entry.keyId = reader.getValue("keyId", entry.keyId);
					entry.keyType = reader.getValue("keyType", Integer.valueOf(entry.keyType)).intValue();
					entry.key = reader.getValue("key", entry.key);
					return entry;
				}

				@Override
				public void write(EntityMapper.ColumnBuilder builder, boolean withKey, boolean withAll) {
					builder.put(NetworkKey.this.networkId, "networkId");
					if (withKey || withAll) {
						builder.put((Object) NetworkKey.this.keyId, "keyId");
					}
					if (withAll) {
						builder.put(Integer.valueOf(NetworkKey.this.keyType), "keyType");
						builder.put(NetworkKey.this.key, "key");
					}
				}

				@Override
				public EntityMapper.TableInfo buildTableInfo() {
					return new EntityMapper.TableInfo("keyStore.baseInfo", new String[]{"networkId", "keyId"});
				}
			};
		}

		public NetworkKey randomize() {
			generateKey(true);
			return this;
		}

		public byte[] tail16() {
			return Arrays.copyOfRange(key, 16, 32);
		}

		public byte[] head16() {
			return Arrays.copyOf(key, 16);
		}

		@Override
		public String toString() {
			return "{ networkId:" + networkId + ", keyId:" + keyId + ", keyType:" + keyTypeName(keyType) + ", key:" + ByteUtils.toText(key) + "}";
		}

		public byte[] tail24() {
			return Arrays.copyOfRange(key, 24, 48);
		}

		public byte[] head24() {
			return Arrays.copyOf(key, 24);
		}

		public byte[] tail32() {
			return Arrays.copyOfRange(key, 32, 64);
		}

		public byte[] head32() {
			return Arrays.copyOf(key, 32);
		}
	}

	public static class RunStatusList extends OneToManyRelation<UniId, UniId, RunStatus> {
		public RunStatusList(RunStatus status) {
			super("networkId", "devId", status, status.networkId);
		}
	}

	public static class RunStatus extends Model<RunStatus> {
		public UniId devId = new UniId(0L, 0L);
		public boolean isOnline = false;
		public boolean isReachable = false;
		public RunStatusCache stats = null;
		public long lastUpdateUtc = System.currentTimeMillis();
		public boolean onOff = true;
		public boolean enabled = true;
		public long value = 0L;
		public UniId networkId;

		public RunStatus(UniId networkId) {
			this.networkId = networkId;
			stats = new RunStatusCache(new RunStatusItem<>(this.networkId));
		}

		public RunStatus updateStat(RunStatusItem item) {
			if (item != null) {
				RunStatusItem current = stats.get(item.statType);
				if (current != null) {
					current.update(item.getValue());
				} else {
					stats.put(item.statType, item);
				}
			}
			return this;
		}

		@Override
		public RunStatus clone() {
			RunStatus status = super.clone();
			status.stats = stats;
			return status;
		}

		@Override
		public EntityMapper<RunStatus> getMapper() {
			return new EntityMapper<RunStatus>() {
				@Override
				public RunStatus read(EntityMapper.CursorReader reader) {
					RunStatus status = new RunStatus(RunStatus.this.networkId.clone());
					status.networkId = reader.getValue("networkId", status.networkId);
					status.devId = reader.getValue("devId", status.devId);
					status.isOnline = reader.getValue("isOnline", Boolean.valueOf(status.isOnline)).booleanValue();
					status.isReachable = reader.getValue("isReachable", Boolean.valueOf(status.isReachable)).booleanValue();
					status.onOff = reader.getValue("onOff", Boolean.valueOf(status.onOff)).booleanValue();
					status.value = reader.getValue("value", Long.valueOf(status.value)).longValue();
					status.lastUpdateUtc = reader.getValue("lastUpdateUtc", Long.valueOf(status.lastUpdateUtc)).longValue();
					return status;
				}

				@Override
				public void write(EntityMapper.ColumnBuilder builder, boolean withKey, boolean withAll) {
					builder.put(RunStatus.this.networkId, "networkId");
					if (withKey || withAll) {
						builder.put(RunStatus.this.devId, "devId");
					}
					if (withAll) {
						NetworkConfig.putWithUtc(builder, Boolean.valueOf(RunStatus.this.isOnline), "isOnline", RunStatus.this.lastUpdateUtc);
						NetworkConfig.putWithUtc(builder, Boolean.valueOf(RunStatus.this.isReachable), "isReachable", RunStatus.this.lastUpdateUtc);
						NetworkConfig.putWithUtc(builder, Boolean.valueOf(RunStatus.this.onOff), "onOff", RunStatus.this.lastUpdateUtc);
						NetworkConfig.putWithUtc(builder, Long.valueOf(RunStatus.this.value), "value", RunStatus.this.lastUpdateUtc);
						builder.put(Long.valueOf(RunStatus.this.lastUpdateUtc), "lastUpdateUtc");
					}
				}

				@Override
				public EntityMapper.TableInfo buildTableInfo() {
					return new EntityMapper.TableInfo("runStatus.baseInfo", new String[]{"networkId", "devId"});
				}
			};
		}

		public static class IoStat extends RunStatusItem<Long> {

			public IoStat(UniId deviceId, long initValue) {
				super(deviceId);
				statType = new StatType("io");
				statType.flags = 4095;
				value = initValue;
			}

		}

		public static class ValueStat extends RunStatusItem<Long> {

			public ValueStat(UniId deviceId, long initValue) {
				super(deviceId);
				statType = new StatType("value");
				statType.flags = 4095;
				value = initValue;
			}

		}

		public static class RgbcwStat extends RunStatusItem<LightProtocol.Color.Rgbcw> {

			public RgbcwStat(UniId deviceId, LightProtocol.Color.Rgbcw initValue) {
				super(deviceId);
				statType = new StatType("rgbcw");
				value = initValue;
			}
		}

		public static class OnOffStat extends RunStatusItem<Boolean> {

			public OnOffStat(UniId deviceId, boolean initValue) {
				super(deviceId);
				statType = new StatType("onoff");
				value = initValue;
			}

			public boolean isOn() {
				return value.booleanValue();
			}

		}
	}

	public static class RunStatusCache extends OneToManyRelation<UniId, StatType, RunStatusItem> {

		public RunStatusCache(RunStatusItem obj) {
			super("devId", "statType", obj, obj.deviceId);
		}

	}
}
