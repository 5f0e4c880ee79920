/*
 * Routes packets, comm lookups and lan lookups to one of five CommManager slots; the constructor
 * fills slot 2 with a NetManager and slot 4 with a MeshHost. Addresses pick a slot through
 * hostIndex by channel type, lan configs pick one by lanType, and lans are found by asking every
 * slot in turn. Events from each slot's manager are relayed upward: state changes reach
 * stateListeners, lan changes reach listeners, and device events reach commEvents. AllNetDetector
 * passes detection calls on to each filled slot's own detector.
 */
package com.ws.up.base.comm;

import com.ws.up.frame.UniId;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkEventDispatcher;
import com.ws.utils.ListenerList;
import com.ws.utils.Util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Dispatches communication to the manager responsible for each address type.
 *
 */
public final class AddrToSvrMapper extends CommManager {

  /**
   * Indexed by slot, not by channel type. Slots 0, 1 and 3 stay null in the code here, so lookups
   * routed to them return null or false.
   */
  private CommManager[] hosts = new CommManager[5];

  // Maps an address channel type to its index in 'hosts'
  private final int[] hostIndex = {
          1,
          4,
          2,
          3,
  };

  /**
   * 对象依赖的所有底层对象变化通知对象
   */
  private final CommManagerListener hostListener = new CommManagerListener() {
    @Override
    public void onChanged(int oldState) {
      // Passes the old state unchanged to every StateListener, without the mapping done in
      // updateState.
      stateListeners.forEach(listener -> {
        listener.onStateChanged(oldState);
      });
    }

    @Override
    public void onLanChanged(CommLan hostLan, int state, int addrType) {
      listeners.forEach(listener -> {
        listener.onLanChanged(hostLan, state, addrType);
      });
    }

    @Override
    public void onManagerChanged(CommManager manager, int oldState, int addrType) {
      for (int i = 0; i < hosts.length; i++) {
        if (hosts[i] != null && hosts[i] == manager) {
          updateState(i);
        }
      }
    }
  };

  public static class StateListener {
    public void onStateChanged(int state) {
      // Executing throw null raises NullPointerException, so registered listeners need to override
      // this method.
      throw null;
    }
  }

  /**
   * Relays device and receive events from every slot's manager into this mapper's own commEvents,
   * so subscribers see one merged stream.
   */
  private final NetListener netListener = new NetListener() {
    @Override
    public void onLowInfoUpdate(BaseLowInfo oldInfo, boolean deviceChanged) {
      commEvents.forEach(listener -> {
        listener.onLowInfoUpdate(oldInfo, deviceChanged);
      });
    }

    @Override
    public void onDeviceChanged(DeviceLowInfo device) {
      commEvents.forEach(listener -> {
        listener.onDeviceChanged(device);
      });
    }

    @Override
    public void onRecvEvent(CommLan.LanInfo lanInfo) {
      lanInfos.put(lanInfo.uniId, lanInfo);
      commEvents.forEach(listener -> {
        listener.onRecvEvent(lanInfo);
      });
    }
  };

  public final ListenerList<StateListener> stateListeners = new ListenerList<>();

  /** The latest info each slot's scanners reported for a lan, by lan id. */
  private final Map<UniId, CommLan.LanInfo> lanInfos = new ConcurrentHashMap<>();

  public CommLan.LanInfo getLanInfo(UniId lanId) {
    return lanId == null ? null : lanInfos.get(lanId);
  }

  public Map<UniId, CommLan.LanInfo> getLanInfoMap() {
    return lanInfos;
  }

  /**
   * Re-enables a known lan when its config changes.
   */
  public final NetworkEventDispatcher.NetworkListener lanConfigListener =
          new NetworkEventDispatcher.NoOpNetworkListener() {
    @Override
    public void onEntryLanChanged(GlobalNetwork network, NetworkConfig.DeviceEntry lanConfig, CommLan.LanInfo lan) {
      // Configs for lans that no slot knows are ignored. The owning slot is found by lanId, so the
      // config's lanType plays no part here.
      if (lanConfig == null) {
        return;
      }
      if (AddrToSvrMapper.this.findLanByUniId(lanConfig.lanId) != null) {
        CommManager mapper = AddrToSvrMapper.this.findMapperByUniId(lanConfig.lanId);
        if (mapper != null) {
          mapper.enable(lanConfig);
        }
      }
    }
  };

  public AddrToSvrMapper(StateListener aspListener, UniId networkId) {
    // Guards that hostIndex has one entry per address type; the literal holds four.
    if (hostIndex.length != 4) {
      throw new IndexOutOfBoundsException("addrToSvrMapper must hava a length same to MAX_ADDR_TYPE!");
    }
    stateListeners.add(aspListener);
    hosts[2] = new NetManager(28168);
    hosts[4] = new MeshHost();

    // Each filled slot gets hostListener, netListener and commListener, and every relay path above
    // starts from this registration.
    for (CommManager mgr : hosts) {
      if (mgr != null) {
        mgr.addListener(hostListener);
        mgr.commEvents.add(netListener);
        mgr.commListeners.add(commListener);
      }
    }
  }

  public final AllNetDetector detector = new AllNetDetector();

  /**
   * Detection over all filled slots. Each call goes to that slot manager's getCommConfig()
   * detector, and the results are ignored except in startDetectFor and checkDeviceReachable.
   */
  public class AllNetDetector extends NetDetector {

    /**
     * Throttles tickDetect: while this timer has not expired, ticks are dropped and false is
     * returned.
     */
    private Util.IdleTimer timer = new Util.IdleTimer(3000);

    @Override
    public boolean startDetect() {
      for (CommManager host : hosts) {
        if (host != null) {
          host.getCommConfig().startDetect();
        }
      }
      return true;
    }

    @Override
    public boolean startDetectDelayed(long delay) {
      for (CommManager host : hosts) {
        if (host != null) {
          host.getCommConfig().startDetectDelayed(delay);
        }
      }
      return true;
    }

    public boolean startDetectFor(long delay, int type) {
      // type is a slot index into hosts, not a channel type. Out-of-range or empty slots give
      // false, and only that one slot's tickDetect runs.
      CommManager one = mapperAt(type);
      return one != null && one.getCommConfig().tickDetect(delay);
    }

    /**
     * Request check protocol(entry).
     *
     * @param info The peer low info.
     */
    @Override
    public boolean checkDeviceReachable(BaseLowInfo info) {
      CommManager one;

      // Picks the slot by low-info class: CommDeviceLowInfo goes to the mesh slot 4 and
      // BinaryLowInfo to the NetManager slot 2. Any other type, including null, returns false.
      if (info instanceof  CommDeviceLowInfo) {
        one = hosts[4];
      } else if (info instanceof BinaryLowInfo) {
        one = hosts[2];
      } else {
        return false;
      }
      return one.getCommConfig().checkDeviceReachable(info);
    }

    @Override
    public boolean stopDetect() {
      for (CommManager host : hosts) {
        if (host != null) {
          host.getCommConfig().stopDetect();
        }
      }
      return true;
    }

    @Override
    public boolean tickDetect(long tick) {
      if (!timer.expired()) {
        return false;
      }

      for (CommManager host : hosts) {
        if (host != null) {
          host.getCommConfig().tickDetect(tick);
        }
      }
      return true;
    }
  }

  /**
   * Maps the state of the manager responsible for the given address type to a
   * channel state and notifies the state listeners.
   *
   * @param hostState address type whose manager changed
   */
  private void updateState(int hostState) {
    // 7 means no mapping, and then nobody is notified. Values 2 and 3 read hosts[2] and then
    // hosts[3], giving 4 for manager state 1 or 5 for states 2 and 3. Values 0, 1 and 4 read
    // hosts[4], hosts[0] and hosts[1], giving 0 or 1. For example, 4 with the mesh manager in
    // state 2 gives 1, while 3 finds hosts[3] null and stays 7.
    int ccState = 7;
    CommManager referObj = null;

    switch (hostState) {
      case 2, 3 -> {
        // Prefer hosts[2], fall back to hosts[3]
        if (hostState == 2) {
          referObj = hosts[2];
        }
        if (referObj == null) {
          referObj = hosts[3];
        }
        if (referObj != null) {
          switch (referObj.getState()) {
            case 1 -> {
              ccState = 4;
            }
            case 2, 3 -> {
              ccState = 5;
            }
            default -> {
            }
          }
        }
      }
      case 0, 1, 4 -> {
        // Fall back through hosts[4], hosts[0] and hosts[1]
        if (hostState == 4) {
          referObj = hosts[4];
        }
        // Value 1 skips hosts[0] and checks hosts[1] directly.
        if (referObj == null && hostState != 1) {
          referObj = hosts[0];
        }
        if (referObj == null) {
          referObj = hosts[1];
        }
        if (referObj != null) {
          switch (referObj.getState()) {
            case 1 -> {
              ccState = 0;
            }
            case 2, 3 -> {
              ccState = 1;
            }
            default -> {
            }
          }
        }
      }
      default -> {
      }
    }

    if (ccState != 7) {
      // Copied to a final local because the lambda cannot capture ccState, which is reassigned.
      final int finalState = ccState;
      stateListeners.forEach(listener -> {
        listener.onStateChanged(finalState);
      });
    }
  }

  /**
   * Get the host responds to spec address type.
   *
   * @param chnType address type
   * @return the responds host, null if not found
   */
  private CommManager mapperAt(int chnType) {
    if (chnType >= 0 && chnType < hosts.length) {
      return hosts[chnType];
    }
    return null;
  }

  /**
   * Get the host responds to address.
   *
   * @param addr address to query
   * @return returns the responds host, null if none
   */
  private CommManager mapperOf(CommAddr addr) {
    // channelType must be 0 to 3 because it indexes hostIndex directly; other values throw
    // ArrayIndexOutOfBoundsException. For example, channel type 1 maps to slot 4, the MeshHost,
    // while type 0 maps to slot 1, which is empty, so the result is null.
    return hosts[hostIndex[addr.channelType]];
  }

  /**
   * 获取地址对应的CommManager对象
   *
   * @param packet 包含地址的数据包
   * @return 返回对应的CommManager对象，未找到时为NULL
   */
  private CommManager findMapper(DataPacket packet) {
    CommAddr addr = null;
    if (packet != null) {
      addr = packet.addr;
    }
    // Null when the packet or its address is null.
    return (addr != null) ? mapperOf(addr) : null;
  }

  @Override
  public Comm getComm(CommAddr addr) {
    if (addr == null) {
      return null;
    }
    CommManager k = mapperOf(addr);
    // Null when the channel maps to an empty slot, as channel types 0 and 3 do.
    return (k != null) ? k.getComm(addr) : null;
  }

  @Override
  public CommLan getLan(UniId lanId) {
    return findLanByUniId(lanId);
  }

  public CommManager findMapperByUniId(UniId lanUniId) {
    if (lanUniId == null) {
      return null;
    }
    // Checks slots in index order and returns the first manager whose getLan knows the id. This is
    // the same scan as findLanByUniId, but it yields the manager.
    for (CommManager host : hosts) {
      if (null != host) {
        CommLan hostLan = host.getLan(lanUniId);
        if (null != hostLan) {
          return host;
        }
      }
    }
    return null;
  }

  public CommLan findLanByUniId(UniId lanUniId) {
    if (lanUniId == null) {
      return null;
    }
    for (CommManager host : hosts) {
      if (null != host) {
        CommLan hostLan = host.getLan(lanUniId);
        if (null != hostLan) {
          return hostLan;
        }
      }
    }
    return null;
  }

  public CommManager mapperForConfig(NetworkConfig.DeviceEntry info) {
    if (info == null) {
      return null;
    }
    int index;
    // lanType 1 maps to the mesh slot 4, 2 to the NetManager slot 2 and 3 to the empty slot 3.
    // Index 5 marks an unknown type and keeps the lookup from going past the array.
    switch (info.lanType) {
      case 1: {
        index = 4;
      }
      break;
      case 2: {
        index = 2;
      }
      break;
      case 3: {
        index = 3;
      }
      break;
      default: {
        index = 5;
      }
      break;
    }
    CommManager host = (index != 5) ? hosts[index] : null;
    return host;
  }

  @Override
  public void deliver(DataPacket packet) {
    // Packets whose address maps to no manager are dropped without notice.
    CommManager k = findMapper(packet);
    if (null != k) {
      k.deliver(packet);
    }
  }

  @Override
  public boolean send(DataPacket packet, Comm.StateListener callback) {
    CommManager k = findMapper(packet);
    return (null != k) && k.send(packet, callback);
  }

  @Override
  public boolean sendRead(DataPacket packet, Comm.StateListener callback) {
    CommManager k = findMapper(packet);
    return (null != k) && k.sendRead(packet, callback);
  }

  @Override
  public boolean isEnabled() {
    // 状态映射
    for (int i=0; i<5; i++) {
      // Re-runs the state mapping for slot indices 0 to 4, so stateListeners get one notification
      // per index that maps; the method reports true regardless.
      updateState(i);
    }
    return true;
  }

  @Override
  public boolean enable(NetworkConfig.DeviceEntry info) {
    // A null config counts as success. A config for a lan that no slot knows yet fails; otherwise
    // the slot chosen by lanType does the enabling.
    if (info == null) {
      return true;
    }

    if (null != findLanByUniId(info.lanId)) {
      CommManager mapper = mapperForConfig(info);
      return null != mapper && mapper.enable(info);
    } else {
      return false;
    }
  }

  public boolean isActive(UniId lanUniId) {
    CommLan hostLan = getLan(lanUniId);
    // Calls enable with the lan's own config, so the answer is whatever that enable returns.
    return hostLan != null && enable(hostLan.config);
  }

  public void removeUniId(UniId id) {

  }

  @Override
  public NetDetector getCommConfig() {
    return detector;
  }

  public void startDetectFor(long delay, int type) {
    detector.startDetectFor(delay, type);
  }

  @Override
  public Comm findComm(CommAddr addr) {
    if (addr != null) {
      CommManager k = mapperOf(addr);
      if (k != null) {
        return k.findComm(addr);
      }
    }
    return null;
  }

  public boolean startDetectDelayed(long delay) {
    return detector.startDetectDelayed(delay);
  }

  public void tickDetect(long tick) {
    detector.tickDetect(tick);
  }

  @Override
  public CommLan getLanByConfig(NetworkConfig.DeviceEntry k) {
    if (k == null) {
      return null;
    }

    // When no slot knows the lan yet, this asks the manager chosen by lanType to produce it and
    // ignores that call's result. The final lookup by lanId finds the lan only if that call
    // registered it.
    if (findLanByUniId(k.lanId) == null) {
      CommManager host = mapperForConfig(k);

      if (host != null) {
        host.getLanByConfig(k);
      }
    }

    return getLan(k.lanId);
  }

}
