/*
 * Keeps a network's in-memory configuration record (config) in step with local changes and routes
 * frames to devices. Most mutators follow the same order: update a cache in config, publish a
 * transaction event that describes the change, then notify networkDispatcher listeners, often
 * deferred onto the serial scheduler pool. Because caches are written first, listeners that read
 * config see the new state. Incoming packets are resolved to a device by address, or else by
 * decoding the packet header. Connections are registered as a low-level session object chosen by
 * the lan's state, and small expiring caches rebuild key snapshots and scene controllers from
 * config on demand.
 */
package com.ws.up.frame.network;

import base.engine.codec.api.packet.DataPacket;
import com.ws.up.base.comm.BaseLowInfo;
import com.ws.up.base.comm.BinaryLowInfo;
import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.comm.CommDeviceLowInfo;
import com.ws.up.base.comm.CommLan;
import com.ws.up.base.comm.DeviceLowInfo;
import com.ws.up.base.comm.MeshDeviceLowInfo;
import com.ws.up.base.comm.NetDeviceLowInfo;
import com.ws.up.base.protocol.BaseProt;
import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.base.protocol.TlvMap;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.TransactionQueue;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActionBase;
import com.ws.up.frame.actions.OnOffContext;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.scene.SceneController;
import com.ws.up.frame.session.DeviceGroup;
import com.ws.up.ui.config.ConfigStrings;
import com.ws.utils.ISaveRestore;
import com.ws.utils.OrmManager;
import com.ws.utils.Pair2;
import com.ws.utils.Schedulers;
import com.ws.utils.Util;
import com.ws.utils.ValueCallback;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 网络数据模型对象
 */
@SuppressWarnings("unused")
public final class GlobalNetwork extends NetworkEventDispatcher implements ISaveRestore{

	/**
	 * Pairs a lan configuration entry with its live CommLan and caches the lan's state code; the
	 * constructor rejects a null conf with IllegalArgumentException.
	 */
	public static class SimpleLan{
		public CommLan realLan;
		public NetworkConfig.DeviceEntry baseConf;
		public int state;

		SimpleLan( NetworkConfig.DeviceEntry conf, CommLan realLan ){
			if ( conf == null ){
				throw new IllegalArgumentException( "SimpleLanConf must be inited with a non-null LanConfig!" );
			}
			this.baseConf = conf;
			this.realLan = realLan;
			this.state = 0;

			if ( this.realLan != null ){
				this.state = this.realLan.getStateObj().getCode();
			}
			this.state = realLan.getStateObj().getCode();
			// The same state code is mirrored into the configuration entry, so readers of baseConf
			// see the lan state as it was at construction.
			this.baseConf.lanState = realLan.getStateObj().getCode();
		}

		/**
		 * Connected means the cached state code equals 3. That code is the one read at
		 * construction unless something later writes the public state field.
		 */
		boolean isConnected(){ return state == 3; }

		/**
		 * Active covers lanType 2, 3, 4 and 5, while isEnabled below accepts only 2 or 3, so every
		 * enabled lan is also active.
		 */
		boolean isActive(){
			return baseConf.lanType == 2
					|| baseConf.lanType == 3
					|| baseConf.lanType == 5
					|| baseConf.lanType == 4;
		}

		boolean isEnabled(){
			return baseConf.lanType == 2
					|| baseConf.lanType == 3;
		}

		@Override
		public String toString(){
			return "{" +
					"baseConf: " + baseConf +
					", realLan: " + realLan +
					", state: " + state +
					'}';
		}
	}

	/**
	 * Elapsed timer with a 600000 ms period, which is ten minutes.
	 */
	private Util.ElapsedTimer refreshTimer = new Util.ElapsedTimer( 600000L );

	boolean initialized = false;

	/**ui config*/
	NetworkConfig.DeviceRecord config = null;


	/**
	 * Delegates to applyDeviceAction with the flag set to true.
	 */
	public void pushDeviceConfig( BaseDevice coreDevice, NetworkConfig.RunStatusItem coreConfig ){
		applyDeviceAction( coreDevice, coreConfig, true );
	}

	/**
	 * push action to the members of a group, then notify the group's views
	 * @param group group which action pushes to
	 * @param action action to push
	 */
	public void dispatchAction( DeviceGroup group, ActionBase action ){
		// A null group or action returns before any device is touched and before any notification
		// is scheduled.
		if ( group == null || action == null ){
			return;
		}
		// OnOffContext actions bypass the cooldown timer. Other actions reach the members only
		// once cooldown has elapsed, but the delayed group notification below is still scheduled.
		if ( action instanceof OnOffContext || cooldown.isElapsed() ){
			List<UniId> devList = this.getSortedConfigs( group.getId() );
			// An empty member list, or one of 150 or more members, returns early. That return also
			// skips the delayed group notification at the end.
			if ( devList.size() <= 0 ){
				return;
			}
			// too many members, skip the whole dispatch
			if ( devList.size() >= 150 ){
				return;
			}
			for ( UniId devID: devList ){
				// Each member gets the action with the flag false; views are told about the change
				// once, below, rather than once per device.
				this.applyAction( devID, action, false );
			}
			// Only the first member is reported as changed, with code 0, and the report is queued
			// on the serial pool.
			Schedulers.getSerialPool().execute(()->{
				networkDispatcher.notifyDeviceChanged( this, this.getConfigOrLocal( devList.get( 0 ) ), 0 );
			});
		}
		// Group views are notified 300 ms later on the same serial pool, so this runs after the
		// device notification queued above.
		Schedulers.getSerialPool().executeDelayed(()->{
			networkDispatcher.notifyGroupChanged( this, this.getGroupConf( group.getId() ), 0 );
		}, 300L );
	}

	public void requestFlags( ValueCallback<Pair2<Integer, Boolean>> callback ){
		// A fresh ReachableFetcher for the local id is built on every call, and its result reaches
		// callback as a pair of Integer and Boolean.
		new ReachableFetcher( getLocalId() ).fetchReachable( callback );
	}

	/**
	 * save records, and apply them to memory cache
	 * @param list records of one type; null or empty is ignored
	 */
	<TYPE extends OrmManager.Model<TYPE>> void saveRecords( final List<TYPE> list ){
		// The type of the first element alone decides which config cache receives the whole list,
		// so the list is expected to hold a single record type. The instanceof checks run in
		// order, so a record matching several types goes to the first matching branch.
		if ( list == null || list.size() <= 0 ){
			return;
		}
		try{
			TYPE reference = list.get( 0 );
			if ( reference instanceof NetworkConfig.DeviceBaseConfig ){
				if ( list.size() == 0 ){
					return;
				}
				// Device base configs also refresh both index maps, shortId to devId and devId to
				// shortId. A later item with the same shortId replaces the earlier mapping.
				config.tagCache.saveAll( (List)list );
				for ( NetworkConfig.DeviceBaseConfig item: (List< NetworkConfig.DeviceBaseConfig >)(List)list ){
					config.indexToNetworkId.put( item.shortId, item.devId );
					config.networkIdToIndex.put( item.devId, item.shortId );
				}
			}else if ( reference instanceof NetworkConfig.ContentTrans ){
				if ( list.size() == 0 ){
					return;
				}
				// Groups (ContentTrans) are indexed in the same two maps as devices, so one short
				// id space covers both.
				config.groupCache.saveAll( (List<NetworkConfig.ContentTrans>)(List)list );
				final List<NetworkConfig.ContentTrans> list1 = (List< NetworkConfig.ContentTrans >)(List)list;
				for ( NetworkConfig.ContentTrans item: list1 ){
					config.indexToNetworkId.put( item.shortId, item.devId );
					config.networkIdToIndex.put( item.devId, item.shortId );
				}
			}else if ( reference instanceof NetworkConfig.DeviceGroupConf ){
				config.valueCache.saveAll( list );
			}else if ( reference instanceof NetworkConfig.ColorRecord ){
				config.colorCache.saveAll( list );
			}else if ( reference instanceof NetworkConfig.DeviceEventList ){
				config.deviceCache.saveAll( list );
			}else if ( reference instanceof NetworkConfig.TagKey ){
				config.ioCache.saveAll( (List)list );
			}else if ( reference instanceof NetworkConfig.NetworkAddressConfig ){
				config.tagItemCache.saveAll( list );
			}else if ( reference instanceof NetworkConfig.NetworkTripleConfig ){
				config.targetTagCache.saveAll( list );
			}else if ( reference instanceof NetworkConfig.NetworkStatusConfig ){
				config.sceneCache.saveAll( list );
			}else if ( reference instanceof NetworkConfig.NetworkLinkConfig ){
				config.sceneItemCache.saveAll( list );
			}else if ( reference instanceof NetworkConfig.CreateRunItem ){
				config.createRunCache.saveAll( list );
			}else if ( reference instanceof NetworkConfig.CreateItem ){
				config.createCache.saveAll( list );
			}else if ( reference instanceof NetworkConfig.DeviceRootConfig.UserPermission ){
				config.cacheHolder.permissionCache.saveAll( list );
			}else if ( reference instanceof NetworkConfig.DeviceRootConfig.UserRole ){
				config.cacheHolder.roleCache.saveAll( list );
			}else if ( reference instanceof NetworkConfig.DeviceEntry ){
				config.itemCache.saveAll( (List)list );
			}else if ( reference instanceof NetworkConfig.LanHostConfig ){
				config.lanHostCache.saveAll( list );
			}else if ( reference instanceof NetworkConfig.NetworkSessionConfig ){
				config.devStatusCache.saveAll( list );
			}else{
				// An unrecognised record type prints a stack trace and saves nothing. Any
				// exception thrown by a cache is also printed and swallowed, so callers get no
				// failure signal.
				new Throwable().printStackTrace();
			}
		}catch ( Throwable t ){
			t.printStackTrace();
		}
	}

	/**
	 * load managedEntry from record
	 * @param list what to load
	 */
	void loadEntries( final List<NetworkConfig.CreateRunItem> list, final Runnable onFinished ){
		// list and onFinished must be non-null. For each item, an online-timer update is
		// published, the item is cached, and listeners are told it loaded.
		for ( NetworkConfig.CreateRunItem item: list ){
			publishEvent( new UpdateOnlineTimerRequest( this, item ) );
			// Items are keyed by createUtc boxed as Long, so two items with the same createUtc
			// leave only the last one in the cache.
			config.createRunCache.put( Long.valueOf( item.createUtc ), item );
			this.networkDispatcher.notifyEntryLoaded( this, item );
		}
		// Selection is refreshed once, after the loop, so it sees every loaded entry; onFinished
		// then runs on the caller's thread.
		CoreData.getInstance().selection.refresh( this, true, true );//更新当前选中
		onFinished.run();
	}

	/**为了设备配置能广播处理, 发送给任意地址(已注册或未注册)*/
	@SuppressWarnings("UnusedReturnValue")
	public boolean sendToAddress( CommAddr addr, DataPacket pkt, UniId excludeId ){
		// The packet is cloned before use so the device handler works on its own copy. Because the
		// null check comes after the clone, pkt itself must be non-null.
		DataPacket p = pkt.clone();
		if ( addr == null || p == null ){
			return false;
		}
		// Resolution order is: the host id resolved against getLocalId2, then the address's short
		// id, then decoding of the packet header.
		BaseDevice dev = getDeviceOf( addr.resolveHostId( getLocalId2() ) );
		if ( dev == null ){
			dev = getDevice( addr.getShortId() );
		}

		if ( dev == null ){
			int addrType = addr.getAddrType();
			// For address types 0 and 1, the header is parsed with a UdpPackageProt configured
			// with the global link and settings. A parse failure, or a header networkId different
			// from the local id, returns false.
			if ( addrType == 0 || addrType == 1 ){//try to resolve
				BaseProt.UdpPackageProt binProt = new BaseProt.UdpPackageProt( false );
				binProt.setGlobalLink( getGlobalLinkConf() );
				binProt.setSettings( getSettings() );
				BufProcessor proc = p.getProcessor();
				boolean ours;
				try{
					proc.readTag( binProt );
					ours = getLocalId().equals( binProt.header.networkId );
				}catch ( Throwable t ){
					return false;
				}
				if ( !ours ){ //not ours
					return false;
				}
				UniId destId = binProt.header.destId;
				BaseDevice destDev = null;
				// A non-zero destId is tried first, then the short id, but only when it is below
				// 0xFFFF. For example, shortId 0x0012 looks up device 0x12 and marks it addressed,
				// while 0xFFFF neither looks up a device nor marks one.
				if ( destId.isNonZero() ){
					destDev = this.getDeviceOf( destId );
				}

				int shortId = binProt.header.shortId;
				if ( destDev == null && shortId < 0xFFFF ){
					destDev = this.getDevice( shortId );
				}
				if ( destDev != null ){
					if ( shortId < 0xFFFF ){
						destDev.markAddressed();
					}
					dev = destDev;
				}
			}
		}
		if ( dev != null ){
			// When the resolved device is the excluded one, false is returned and nothing is
			// delivered.
			if ( excludeId != null && excludeId.equals( dev.getUniId() ) ){
				return false;
			}

			final BaseDevice dev_ = dev;
			// Delivery is asynchronous on the serial pool. A true result means a device was found
			// and the frame was queued, not that the device handled it.
			Schedulers.getSerialPool().execute(()->{
				dev_.handleFrameSafe( p );
			});

			return true;
		}else{
			return false;
		}
	}

	boolean setGroupSlot( UniId devID, int groupIdx, int shortId, int oldShortId, BaseProt proto ){
		// groupId is looked up from the new short id before devID is checked. It is used only to
		// clear that group's caches once a slot changes.
		UniId groupId = getIdByShortId( shortId );

		if ( devID == null ){
			return false;
		}
		NetworkConfig.DeviceGroupConf target = config.valueCache.get( devID );
		// A missing group config also throws, and the message then reports null. For example,
		// supportedGroups 4 with groupIdx 4 throws, because valid indexes are 0 to 3.
		if ( target == null || target.supportedGroups <= groupIdx ){
			throw new IllegalArgumentException(
					"Cannot modify device-group-slots, " +
							"because groupIdx(" + groupIdx + ")" + " is " +
							"larger than it's support: " + ( target != null ? Integer.valueOf( target.supportedGroups ) : null ) );
		}

		List< NetworkConfig.ColorRecord > list = getPendingLinks( devID );
		int i = 0;
		long cur = System.currentTimeMillis();
		// Only the first pending link with a matching groupIdx is updated, and true is returned
		// right after it. If no link matches, the result is false and nothing changes.
		for ( ; i < list.size(); i ++ ){
			NetworkConfig.ColorRecord slot = list.get( i );
			if ( slot.groupIdx != groupIdx ){
				continue;
			}
			slot.shortId = shortId;
			slot.devId = devID;
			slot.lastUpdateUtc = cur;
			slot.setPublish( proto );
			this.config.colorCache.put( devID, Integer.valueOf( slot.groupIdx ), slot );

			if ( groupId != null ){
				this.removeCaches( groupId );
			}
			//record changes and tell server
			publishEvent( new GroupSlotSaveTrans(
					this, slot, true, cur ) );
			// A short id of 0 or 0xFFFF means the slot now holds no group, so listeners hear a
			// clear rather than an assignment.
			if ( shortId == 0 || shortId == 0xFFFF ){
				networkDispatcher.notifySlotCleared( GlobalNetwork.this, slot );
			}else{
				networkDispatcher.notifySlotAssigned( GlobalNetwork.this, slot );
			}
			//tell update views
			notifySlots( getConfigByShort( oldShortId ) );
			// Together with the call above, views for both the previous and the new short id are
			// refreshed.
			notifySlots( getConfigByShort( shortId ) );
			return true;
		}

		return false;
	}

	/**remove scene item*/
	boolean removeEntry( UniId id, long createUtc ){
		//backup field
		NetworkConfig.NetworkLinkConfig found = config.sceneItemCache.get( id, Long.valueOf( createUtc ) );
		// found was read before the caches are cleared, so the removed item can still be passed to
		// the view notification below.
		this.removeCaches( id );
		//record change and tell server:
		DeleteSceneItemRequest trans = new DeleteSceneItemRequest(
				this, id, createUtc );
		// Once the queued delete finishes with any code other than ERROR_NETWORK, the same
		// transaction is published as an event. A network failure leaves it unpublished, yet the
		// method still returns true.
		submitTask(trans, (__, errorCode, result )-> {
			if ( errorCode != TransactionQueue.ERROR_NETWORK ){
				this.publishEvent( trans );
			}
		} );

		//tell views
		if ( found != null ){
			this.networkDispatcher.notifySceneItemChanged( GlobalNetwork.this, found, 1 );
		}

		return true;
	}

	public boolean updateLinkConfig(UniId id, BaseProt.SsidPswProt protoInfo ){
		// A null conversion result, or one equal to the stored linkConfig, returns false without
		// saving. A changed config is saved, and for a device with role 2 onLinkConfigChanged is
		// also triggered.
		final NetworkConfig.WifiConfig nwConfig = toWifiConfig( protoInfo );
		final NetworkConfig.DeviceBaseConfig device = getConfigOrLocal( id );
		if ( device == null ){
			return false;
		}
		if ( nwConfig != null && !nwConfig.equals( device.linkConfig ) ){
			ApiRequestHelper.ParamsBuilder builder = new ApiRequestHelper.ParamsBuilder();
			builder.set( nwConfig, "linkConfig" );
			this.saveProperties( device.devId, builder );
			if ( device.role == 2 ){
				onLinkConfigChanged();
			}
			return true;
		}
		return false;
	}

	public boolean setSlotCount( UniId devID, final BaseProt.CountedListProt<Short> infoProt ){
		// A null infoProt counts as -1 slots. This makes the trimming below start at slot 0, and
		// the loop further down then writes no slots.
		int newSlotCount = infoProt != null ? infoProt.count : -1;
		NetworkConfig.DeviceGroupConf oldConfig = getStateCopy( devID );
		// Slots at or above the new count are deleted when the old count was larger. For example,
		// old 8 and new 5 check slots 5, 6 and 7, and publish a delete only for those that exist
		// in colorCache.
		if ( oldConfig != null && oldConfig.supportedGroups > 0 && oldConfig.supportedGroups > newSlotCount ){
			// drop the slots which are no longer supported
			int st = newSlotCount < 0 ? 0 : newSlotCount;
			while ( st < oldConfig.supportedGroups  ){
				if ( config.colorCache.get( devID, Integer.valueOf( st ) ) != null ){
					publishEvent( new DeleteGroupSlotTrans(
							GlobalNetwork.this, devID, st ) );
				}
				st ++;
			}
		}
		NetworkConfig.DeviceGroupConf newConfig = new NetworkConfig.DeviceGroupConf( getLocalId() );
		newConfig.devId = devID;
		newConfig.supportedGroups = infoProt != null ? (int)infoProt.count : -1;
		// The new group config replaces the cached one before any slot event is published, so
		// those events see the new supportedGroups.
		config.valueCache.put( devID, newConfig );//sync cache
		long lastUpdateUtc = System.currentTimeMillis();

		publishEvent( new SetDeviceGroupConfigRequest( this, newConfig, true ) );

		//{modify groupShortIds
		int sc = infoProt != null && infoProt.items != null ? infoProt.items.size() : -1;
		int groupIdx = 0;
		while ( groupIdx < newConfig.supportedGroups ){
			NetworkConfig.ColorRecord slot = new NetworkConfig.ColorRecord( getLocalId() );
			slot.groupIdx = groupIdx;
			// Missing items leave a slot at 0, meaning empty. Items are Shorts, so masking with
			// 0xFFFF turns (short)-1 into 0xFFFF. For example, count 4 with items [0x0101, 0x0102]
			// gives slots 0x0101, 0x0102, 0 and 0.
			slot.shortId = sc <= groupIdx ? 0 : 0xFFFF & infoProt.items.get( groupIdx );
			slot.devId = devID;

			//sync cache:
			this.config.colorCache.put( devID, Integer.valueOf( slot.groupIdx ), slot );
			// Every slot, including the empty ones, is published with the same lastUpdateUtc taken
			// once before the loop.
			publishEvent( new GroupSlotSaveTrans( GlobalNetwork.this, slot, true, lastUpdateUtc ) );
			++ groupIdx;
		}
		//}
		return true;
	}

	public boolean applyTlvs(UniId devId, TlvMap newTlv ){
		// Same as applyTlvsNotify with device-change notification enabled.
		return applyTlvsNotify(devId, newTlv, true );
	}

	public boolean applyTlvsNotify( UniId devId, TlvMap newTlv, boolean notify ){

		final NetworkConfig.DeviceBaseConfig base = getConfigOrLocal( devId );
		if ( base == null || newTlv == null ){
			return false;
		}

		// The incoming values are copied before updateProtocol so the delayed TLV notification
		// carries them unchanged. That notification is queued before the size check, so even an
		// empty map produces one.
		TlvMap copy = new TlvMap();
		copy.values = new HashMap<>( newTlv.values );
		Schedulers.getSerialPool().executeDelayed(()->{
			this.networkDispatcher.notifyTlvsChanged(GlobalNetwork.this, base, copy );
		}, 100L);
		base.updateProtocol( newTlv );
		// Empty TLVs return true without writing to the device cache.
		if ( newTlv.size() <= 0 ){
			return true;
		}
		OrmManager.EntityMapper.ColumnBuilder colMap = new OrmManager.EntityMapper.ColumnBuilder();
		colMap.put( "tlvs", base.getTlvs() );
		colMap.put( "tlvsLastUpdateUtc", Long.valueOf( base.tlvsLastUpdateUtc ) );
		// Both the merged tlvs and their update time are written. The device-change notification
		// (code 19) follows only when notify is set and the update succeeded.
		boolean ok = this.config.tagCache.update( devId, colMap, null );
		if ( notify && ok ){
			Schedulers.getSerialPool().executeDelayed(()->{
				this.networkDispatcher.notifyDeviceChanged( this, base, 19 );
			}, 100L );
		}
		return ok;
	}

	/**remove the relation between a tag and a target*/
	boolean removeRelation( UniId tagId, UniId targetId ){
		// The relation is read before the caches are cleared so it can still be reported to views
		// with code 1. The result is true whether or not a relation existed.
		NetworkConfig.NetworkTripleConfig removed = this.config.targetTagCache.get( targetId, tagId );
		this.removeCaches( tagId );
		this.publishEvent( new DeleteRelationRequest( this, tagId, targetId ) );
		if ( removed != null ){
			networkDispatcher.notifyRelationChanged( GlobalNetwork.this, removed, 1 );
		}
		return true;
	}

	synchronized boolean addConnection( NetworkConfig.DeviceBaseConfig configIn, DeviceLowInfo proc, boolean isNew ){
		NetworkConfig.DeviceBaseConfig tmpConfig = configIn;

		//{make sure id is legal
		if ( !tmpConfig.devId.isNonZero() ){
			while ( config.networkIdToIndex.containsKey( tmpConfig.devId ) ){//ensure we will not have collision
				tmpConfig.devId = UniId.create( 0 );
			}
		}
		//}
		//{validate
		if ( tmpConfig.shortId <= 0 ){
			tmpConfig.shortId = generateShortId( tmpConfig.devId, tmpConfig.role );
		}else if ( findDevicesByShortId( tmpConfig.shortId ).size() > 0 ){//is duplicated
			tmpConfig.shortId = generateShortId( tmpConfig.devId, tmpConfig.role );
		}
		if ( isNew ){
			tmpConfig.deviceName = this.generateName( tmpConfig.deviceName );
		}

		// Sub devices are added directly and need no lan or session.
		if ( tmpConfig.isSubDevice() ){
			addDevice( tmpConfig );
			return true;
		}

		// find lan
		final CommLan.LanInfo lan = CoreData.getInstance().lanManager.getLanInfo( proc.lanAddr.lanId );
		if ( lan == null ){
			return false;
		}

		BaseLowInfo sessionIn = null;
		boolean success = false;
		// Lan state 1 builds a mesh session and state 2 a binary session. Any other state returns
		// false before registration. proc must match the state's class, or the cast throws
		// ClassCastException.
		if ( lan.state == 1 ){//is mesh
			sessionIn = new CommDeviceLowInfo(
					getLocalId(), getLanConfig( lan.uniId ), (MeshDeviceLowInfo)proc, tmpConfig );
			success = true;
		}else if ( lan.state == 2 ){
			sessionIn = new BinaryLowInfo(
					getLocalId(), getLanConfig( lan.uniId ), (NetDeviceLowInfo)proc, tmpConfig );
			((BinaryLowInfo)sessionIn).setRelays( getGlobalLinkConf(), getLocalLinkConf(), getSettings() );
			// The binary server on port 28108 at the configured API host is set only when
			// SysConfig.binLinkEnabled is true.
			if ( SysConfig.binLinkEnabled ){
				((BinaryLowInfo)sessionIn).setBinaryServer( SysConfig.apiHost, 28108 );
			}

			success = true;
		}

		if ( !success ){
			return false;
		}

		// register the session
		CoreData.getInstance().lanManager.sessions.register( sessionIn );

		return true;
	}

	public boolean saveProperties(UniId devId, ApiRequestHelper.ParamsBuilder params ){
		// Saves with no extra props and no extra property names.
		return saveWithProps(devId, params, null);
	}

	boolean saveWithProps(UniId devId, ApiRequestHelper.ParamsBuilder params, final Map<String, Object> props ){
		// An empty name set means no property names are added.
		return saveWithPropsAndKeys(devId, params, props, new HashSet<>() );
	}

	boolean saveWithPropsAndKeys(
			UniId devId, ApiRequestHelper.ParamsBuilder params, final Map<String, Object> props, Set<String> names ){

		long cutUtc = System.currentTimeMillis();
		// A timestamp is stamped onto params only when it has none, but the transaction below
		// always carries cutUtc.
		if ( !params.hasTimestamp() ){
			putLongAll( params, cutUtc );
		}

		NetworkConfig.DeviceBaseConfig currentConfig = null;
		// Props are merged into the device's current config, and names are added to it. nameVals
		// is the merged prop map when the config exists, and otherwise the raw props, which may be
		// null.
		if ( props != null && props.size() > 0 ){
			currentConfig = getConfigOrLocal( devId );
			if ( currentConfig != null ){
				currentConfig.putProps( props );
			}
		}
		if ( names != null && names.size() > 0 ){
			if ( currentConfig == null ){
				currentConfig = getConfigOrLocal( devId );
			}
			if ( currentConfig != null ){
				currentConfig.addPropNames( names );
			}
		}
		Map<String, Object> nameVals = currentConfig != null ? currentConfig.prop.toMap() : props;
		final ModifyDeviceRequest trans =
				new ModifyDeviceRequest(
						this, devId, params.build(), nameVals
				);
		trans.timestamp = cutUtc;
		final NetworkConfig.DeviceBaseConfig instance = currentConfig;
		// The event is published before the cache write. The merged prop object is then put into
		// params so the stored row includes it.
		this.publishEvent( trans );
		if ( instance != null ){
			params.put( "prop", instance.prop );
		}
		boolean ok = this.config.tagCache.update(devId, params, null );

		// The change notification (code 17) is queued whether or not the cache update succeeded;
		// the method returns that update's result.
		Schedulers.getSerialPool().execute(()->{
			networkDispatcher.notifyDeviceChanged( this, getConfigOrLocal( devId ), 17 );
		});

		return ok;
	}

	boolean saveProperty(UniId devId, String keyName, Object property ){
		ApiRequestHelper.ParamsBuilder builder = new ApiRequestHelper.ParamsBuilder();
		// Wraps one key and value into a params builder and saves it with no extra props.
		builder.set( property, keyName );
		return this.saveWithProps(devId, builder, null );
	}

	/**
	 * remove a scene, its items and the timer entries targeting it
	 * @param sceneId scene's networkId
	 * @return true on success
	 */
	boolean removeScene( UniId sceneId, boolean recordChanged ){
		// The scene and all of its items are dropped from the caches first. recordChanged decides
		// only whether a delete request is submitted.
		NetworkConfig.NetworkStatusConfig removed = this.config.sceneCache.remove( sceneId );
		//remove links
		this.config.sceneItemCache.removeAll( sceneId );

		if ( recordChanged ){
			//record
			DeleteSceneRequest request = new DeleteSceneRequest(
					this, sceneId );
			// As with item deletion, the request is published as an event only when the queue
			// reports a result other than ERROR_NETWORK.
			submitTask(request, ( __, errorCode, result )-> {
				if ( errorCode != TransactionQueue.ERROR_NETWORK ){
					this.publishEvent( request );
				}
			} );
		}

		if ( removed != null ){
			this.networkDispatcher.notifySceneChanged( GlobalNetwork.this, removed, 1 );
		}

		// Timer rows whose targetId is this scene and whose targetType is "scene" are deleted from
		// both create caches. The result is always true.
		OrmManager.EntityMapper.ColumnBuilder where = new OrmManager.EntityMapper.ColumnBuilder();
		where.set( sceneId, "targetId" );
		where.set( (Object)"scene", "targetType" );

		this.config.createRunCache.deleteWhere(where, "" );
		this.config.createCache.deleteWhere(where, "" );

		return true;
	}

	synchronized boolean addGroup( final NetworkConfig.ContentTrans info ){
		// The config lock keeps the free-id choice, the collision check and both index writes
		// atomic with respect to other users of config.
		synchronized ( this.config ){
			NetworkConfig.ContentTrans group = info;
			// A short id of -1 asks for the next free id from 0. Anything outside 0 to 0xFFFF then
			// throws IllegalArgumentException.
			if ( group.shortId == -1 ){
				group.shortId = nextFreeShortId( 0 );
			}
			if ( group.shortId < 0 || group.shortId > 0xFFFF ){
				throw new IllegalArgumentException( "Cannot make group for shortID > 0xFFFF or < 0: " + group );
			}
			group.devId = buildUniId( group.shortId );

			// info.devId has already been set here, even when an existing mapping makes the method
			// return false.
			if ( this.config.indexToNetworkId.get( group.shortId ) != null ){
				return false;
			}

			// A group still carrying the default name gets a suffix from UniId.mapIndex of its
			// short id.
			if ( group.name.equals( ConfigStrings.getName( 1 ) ) ){
				group.name += " " + UniId.mapIndex( group.shortId );
			}
			this.config.networkIdToIndex.put( group.devId, group.shortId );
			this.config.indexToNetworkId.put( group.shortId, group.devId );
			this.config.groupCache.put( group.devId, info );

			this.publishEvent( new GroupAddEvent( GlobalNetwork.this, info,
					System.currentTimeMillis(), null ) );
		}
		// Listeners are notified after the config lock is released.
		this.networkDispatcher.notifyGroupAdded( GlobalNetwork.this, info );
		return true;
	}

	boolean updateGroup( final NetworkConfig.ContentTrans oldGroup, final Map<String, Object> props ){
		// The stored group is found by oldGroup's devId. oldGroup's name, icon and props are the
		// values that get written.
		final NetworkConfig.ContentTrans target = config.groupCache.get( oldGroup.devId );

		if ( target == null ){
			return false;
		}

		long utc = System.currentTimeMillis();
		ModifyGroupRequest trans = new ModifyGroupRequest(
				this,
				target.devId,
				oldGroup.name,
				Long.valueOf( oldGroup.custIcon ),
				System.currentTimeMillis(),
				props
		);
		trans.timestamp = utc;
		publishEvent( trans );

		OrmManager.EntityMapper.ColumnBuilder colMap = new OrmManager.EntityMapper.ColumnBuilder();
		colMap.put( "name", (Object)oldGroup.name );
		putLongAll( colMap, utc );
		if ( props != null ){
			oldGroup.putProps( props );
			colMap.put( "prop", oldGroup.prop );
		}
		// A custIcon of -1 leaves the stored icon column unchanged.
		if ( oldGroup.custIcon != -1L ){
			colMap.put( "custIcon", Long.valueOf( oldGroup.custIcon ) );
		}

		this.config.groupCache.update( target.devId, colMap, null );

		// trigger view
		networkDispatcher.notifyGroupChanged( GlobalNetwork.this, target, 17 );
		return true;
	}

	boolean updateEntry( final NetworkConfig.NetworkLinkConfig info, boolean beforeExist ){
		// Existence is checked before the put, so views get 2 for an update and 0 for a new item.
		// beforeExist is passed to the request separately.
		boolean exist = this.config.sceneItemCache.contains( info.networkID, Long.valueOf( info.itemID ) );
		this.config.sceneItemCache.put( info.networkID, Long.valueOf( info.itemID ), info );
		this.removeCaches( info.networkID );

		NetworkTransaction trans = new NetworkTransLinkRequest
				( this, info, beforeExist );
		// The link request is published only when the queue result is not ERROR_NETWORK.
		submitTask(trans, (___, errorCode, result )-> {
			if ( errorCode != TransactionQueue.ERROR_NETWORK ){
				this.publishEvent( trans );
			}
		} );

		networkDispatcher.notifySceneItemChanged( GlobalNetwork.this, info,
				exist ? 2 : 0 );
		return true;
	}

	boolean saveKey( NetworkConfig.DeviceSnapshot key ){
		// Every key is cached by its type. UAK1 and GLK1 also invalidate their expiring snapshot
		// so the next read rebuilds it from keyCache; other types return right away.
		this.config.keyCache.put( key.keyType, key );
		Util.ExpiringValue<NetworkConfig.DeviceSnapshot> gg;
		if ( "UAK1".equals( key.keyType ) ){
			gg = this.uakConfigCache;
		}else if ( "GLK1".equals( key.keyType ) ){
			gg = this.glkConfigCache;
		}else{
			return true;
		}
		gg.invalidate();
		return true;
	}

	boolean addLan( NetworkConfig.DeviceEntry lan ){
		// maintain cache in current thread
		// so that next call can get adequate result
		synchronized ( this.config.itemCache ){
			// The lan is cached before its event is published, and the lan-added notification is
			// queued on the serial pool.
			this.config.itemCache.put( lan.lanId, lan );
		}
		publishEvent( new LanConfigTrans( this, lan, true ) );
		Schedulers.getSerialPool().execute(()->{
			this.networkDispatcher.notifyLanAdded( this, lan );
		});
		return true;
	}

	boolean removeLan( NetworkConfig.DeviceEntry laneDevice, boolean trans ){
		// The lan entry and its host rows are removed together under the itemCache lock. No view
		// notification follows, and the delete event is published only when trans is true.
		synchronized ( this.config.itemCache ){
			this.config.itemCache.delete( laneDevice.lanId );
			this.config.lanHostCache.removeAll( laneDevice.lanId );
		}

		// 记录
		if ( trans ){
			DeleteLanTrans lanTrans = new DeleteLanTrans( GlobalNetwork.this, laneDevice.lanId );
			publishEvent( lanTrans );
		}
		return true;
	}

	boolean updateTag( final NetworkConfig.NetworkAddressConfig item, final Map<String, Object> props ){

		// Existence is checked before the put, so views get 2 for an update and 0 for a new tag.
		// Props are merged into item after it is cached.
		boolean exists = this.config.tagItemCache.contains( item.tagID );

		this.config.tagItemCache.put( item.tagID, item );
		item.putProps( props );

		TagUpdateRequest trans = new TagUpdateRequest(
				this,
				item
		);
		this.publishEvent( trans );

		//tell views
		networkDispatcher.notifyTagChanged( GlobalNetwork.this, item,
				exists ? 2 : 0 );

		return true;
	}

	boolean addRelation( NetworkConfig.NetworkTripleConfig item ){
		// The relation is keyed by target then tag, and views are always told it was added (code
		// 0).
		this.config.targetTagCache.put( item.targetID, item.tagID, item );
		this.removeCaches( item.tagID );
		TagAddEvent trans = new TagAddEvent(
				this,
				item,
				true
		);
		this.publishEvent( trans );
		//tell views
		networkDispatcher.notifyRelationChanged( GlobalNetwork.this, item, 0 );
		return true;
	}

	boolean setGlobalValue(final String key, final Object value ){
		final UniId ownerDevice = this.getOwnerId();
		// Stores the value through the lan manager, scoped to the owner device and the local id.
		boolean ok = CoreData.getInstance().lanManager.setGlobalValue(ownerDevice, getLocalId(), key, value );
		return ok;
	}

	protected Map<CommAddr, UniId> addrIdMap = new HashMap<>();

	/**
	 * Last-seen time per network id. touchTimestamp writes it under the instance lock and purges
	 * stale entries after every touch.
	 */
	private HashMap<UniId, Long> lastSeen = new HashMap<>();

	protected synchronized void touchTimestamp( UniId netId ){
		lastSeen.put( netId, System.currentTimeMillis() );
		this.purgeStaleEntries();
	}

	/**
	 * Throttles non-on/off actions in dispatchAction.
	 */
	private Util.ElapsedTimer cooldown;

	public boolean isTimeUp(){
		// Equality counts as time up, so the sync is due from the exact nextIncSyncUtc instant.
		return System.currentTimeMillis() >= this.config.nextIncSyncUtc;
	}

	public int getPriority( NetworkConfig.DeviceBaseConfig info ){
		// The priority is the connection wrapper's level for this device.
		return getConnWrapper( info ).getLevel();
	}

	/**
	 * GLK1 snapshot cached for 60 s. It is rebuilt from keyCache, or created fresh when absent,
	 * and its owner is always reset to the local id.
	 */
	private Util.ExpiringValue< NetworkConfig.DeviceSnapshot > glkConfigCache = new Util.ExpiringValue<>( null, 60000L, ignored ->{
		NetworkConfig.DeviceSnapshot key1 = config.keyCache.get( "GLK1" );
		if ( key1 == null ){
			key1 = new NetworkConfig.DeviceSnapshot( getLocalId(), "GLK1", 0 );
		}
		key1.owner = getLocalId();
		return key1;
	} );


	/**
	 * Scene controllers are cached for 30 s per id. A load returns null when there is no scene
	 * record, and otherwise a new controller over that record.
	 */
	private Util.ExpiringMap< UniId, SceneController > sceneCache =
			new Util.ExpiringMap<>( 30000L,
					( key, ignored, n )->{
						NetworkConfig.NetworkStatusConfig info = getDeviceRecord( key );
						if ( info == null ){
							return null;
						}
						return new SceneController( this, info );
					} );
}
