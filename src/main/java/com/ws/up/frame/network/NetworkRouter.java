/*
 * Finds how the local device reaches another device. findRoute passes the local id to
 * findRouteBetween. That method gets the destination's candidate links from listRoutes and checks
 * each against the source's own route on the same lan via resolveRoute. It prefers a non-relay
 * lan, then a relay lan, then a role-2 gateway found by a bounded recursive search, and finally
 * the relay address held in localAddrCache. When the GlobalNetwork table has no usable route,
 * sharedRoute, ownerRoute and proxyRoute build one from the first suitable lan. Four short-lived
 * caches hold intermediate results and are emptied together by clearCache. When nothing is found,
 * a background scan is queued.
 */
package com.ws.up.frame.network;

import com.ws.up.base.comm.Comm;
import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.comm.CommLan;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.utils.Pair2;
import com.ws.utils.TaskPool;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class NetworkRouter {

    /**
     * scheduleRefresh queues a scan only when checkAndReset on this timer returns true, so failed
     * lookups arriving in a burst do not each start a scan.
     */
    private Util.IdleTimer retryTimer = new Util.IdleTimer(60_000L);

    /**
     * Passed as the second argument to every cache below and as the argument to the scanner's scan
     * call.
     */
    private long refreshIntervalMs = 3_000;

    /**
     * 本地中转地址的缓存. 连接建立成功时保存该地址, 否则为 null.
     */
    Util.CachedValue<CommAddr> localAddrCache = new Util.CachedValue<>(null, 30_000, refreshIntervalMs, prev -> {
        // Loader for localAddrCache. It produces the relay address only if a Comm to it can be
        // opened, and null otherwise, so cachedAddr returning null means the last attempt failed.
        NetworkConfig.DeviceEventList localRoute = this.network.getRoute(UniId.EMPTY_ID, SysConfig.appId);
        CommAddr last = localRoute != null ? localRoute.hostAddr : null;

        CommAddr result = null;
        CommAddr commAddr;
        try {
            // The address is built from SysConfig.apiHost, a fixed port and channel 2. If building
            // it or setting its ids throws, the loader yields null instead of propagating the
            // error.
            commAddr = new CommAddr(new CommAddr.IpAddr(SysConfig.apiHost, 28108), 2);
            commAddr.setShortIdAndIds(36352, UniId.EMPTY_ID, SysConfig.appId);
        } catch (Throwable ignore) {
            return result;
        }

        // Only a non-null Comm makes the address the cached result.
        Comm c = CoreData.getInstance().comms.getComm(commAddr);
        // 注册监听, 保证连接对象存活.
        if (c != null) {
            c.addListener(new CommStateListener(this, c));
            result = commAddr;
        }

        return result;
    });

    /**
     * 目标设备的路由列表缓存, 见 {@link #listRoutes}.
     */
    Util.TimedCache<UniId, List<NetworkConfig.DeviceEventList>> routeListCache = new Util.TimedCache<>(5_000, refreshIntervalMs, 128, (devId, routes, timeMs) -> null);

    /** Key -  devId + lanId */
    Util.TimedCache<String, NetworkConfig.DeviceEventList> routeCache = new Util.TimedCache<>(5_000, refreshIntervalMs, 128, (uniKey, route, timeMs) -> null);

    /**
     * Holds countRoutes results, including 0. An unreachable source therefore stays unreachable
     * until its entry expires or clearCache runs.
     */
    Util.TimedCache<UniId, Integer> hopCountCache = new Util.TimedCache<>(5_000, refreshIntervalMs, 128, (devId, hopCount, timeMs) -> null);

    /**
     * When false, scheduleRefresh never queues a scan.
     */
    boolean enabledTimer = true;
    public GlobalNetwork network;

    public NetworkRouter(GlobalNetwork network) {
        this.network = network;
    }

    /**
     * 创建设备的自动地址, 基于一个可用的局域网.
     * @param srcLan     本地连接目的设备的局域网.
     * @param other      目的设备的信息.
     * @param targetLink 目的设备已知可用的网络.
     * @return null - 不可达.
     */
    private CommAddr buildDirectAddr(NetworkConfig.DeviceEntry srcLan, NetworkConfig.ContentTrans other, NetworkConfig.DeviceEventList targetLink) {
        CommAddr directAddr = null;
        // Only linkType 1 and 2 produce an address. linkType 1 gives a channel-4 address for
        // other.shortId. linkType 2 broadcasts on the same port as targetLink's IP over channel 2,
        // so targetLink must be non-null there. Any other type, or a host without an IP, returns
        // null.
        switch (srcLan.linkType) {
            case 1:
                directAddr = new CommAddr(4, null, 1, other.shortId);
                break;
            case 2:
                CommAddr.IpAddr ip = targetLink.hostAddr.getIpAddr();
                if (ip != null) {
                    directAddr = new CommAddr(ip.broadcastSamePort(), 2);
                }
                break;

        }
        // The target's shortId and groupId are stamped together with the lan it is reached
        // through.
        if (directAddr != null) {
            directAddr.setShortIdAndIds(other.shortId, other.groupId, srcLan.lanId);
        }
        return directAddr;
    }

    /**
     * 找目标设备经由指定的局域网可用的路由.<br>
     *
     * @param srcNetwork 源设备路由表.
     * @param destConfig 目标设备.
     * @param srcLan     源设备经由这个局域网，与目标设备通信.
     */
    private NetworkConfig.DeviceEventList resolveRoute(GlobalNetwork srcNetwork, NetworkConfig.DeviceBaseConfig destConfig, NetworkConfig.DeviceEntry srcLan) {
        // The key is the plain concatenation of the device id and lan id strings, matching
        // routeCache's key rule.
        String uniKey = destConfig.devId.toString() + srcLan.lanId.toString();
        NetworkConfig.DeviceEventList route = routeCache.get(uniKey);
        if (route != null) {
            return route;
        }
        UniId srcLanId = srcLan.lanId;
        route = srcNetwork.getRoute(destConfig.devId, srcLanId);
        // Fallbacks are tried in order, and each assigns route inside its condition. First comes a
        // fresh table route. Next, on lanType 1, sharedRoute. Next, for the local device (role 0)
        // on lanType 2, ownerRoute. Last, on the lan whose id equals SysConfig.appId, proxyRoute.
        // A stale table route that no fallback replaces becomes null.
        if (route != null && route.isFresh()) { // 已有可用的路由.
        } else if (srcLan.lanType == 1
                && (route = sharedRoute(srcNetwork, destConfig)) != null) {
        } else if (destConfig.role == 0 && destConfig.devId.equals(srcNetwork.getLocalDeviceId()) && srcLan.lanType == 2
                && (route = ownerRoute(srcNetwork, destConfig)) != null) {
        } else if (SysConfig.appId.equals(srcLanId)
                && (route = proxyRoute(srcNetwork, destConfig)) != null) {
        } else {
            route = null;
        }

        if (route != null) {
            // Only non-null results are cached, so a miss is recomputed on every call.
            routeCache.put(uniKey, route);
        }

        return route;
    }

    /**
     * 将 目标设备的一个可用路由 转化为当前设备的路由.
     * @param destId 目标设备，路由到这个目标.
     * @param other 目标设备的信息.
     * @param srcLan 本地连接目标设备的局域网.
     * @return 没有可用的路由时返回空.
     */
    private RouteResult buildRouteResult(UniId destId, NetworkConfig.ContentTrans other, NetworkConfig.DeviceEntry srcLan) {
        // Returns a result only when the lan of the resolved route has linkType 1.
        NetworkConfig.DeviceBaseConfig destConfig = network.getConfigOrLocal(destId);
        NetworkConfig.DeviceEventList route = destConfig == null ? null : resolveRoute(network, destConfig, srcLan);
        NetworkConfig.DeviceEntry lan = route == null ? null : network.getLanConfig(route.lanId);
        RouteResult directRoute = null;

        if (lan != null && lan.linkType == 1) {
            CommAddr commAddr = buildDirectAddr(lan, other, route);
            // For a remote destination, the destination itself is tried first and then its group
            // members, each through a full findRoute. The first reachable one supplies directAddr;
            // the 3-argument constructor gives routeType 33.
            if (!destId.equals(network.getLocalDeviceId())) {
                // 依次尝试目标设备及其组成员, 取第一个可达的路由.
                List<UniId> targetRoutes = new ArrayList<>(network.getGroupMembers(destId));
                targetRoutes.add(0, destId);
                for (UniId targetId : targetRoutes) {
                    RouteResult targetRoute = findRoute(targetId);
                    if (targetRoute != null) {
                        directRoute = new RouteResult(commAddr, targetRoute.directAddr, route.hostAddr);
                        break;
                    }
                }
            } else {
                // The local device is its own destination, so the type is forced to 0, which
                // isDeliverable accepts.
                directRoute = new RouteResult(true, commAddr, commAddr);
                directRoute.routeType = 0;
            }
        }
        return directRoute;
    }

    /**
     * 寻找当前设备到目标设备的所有可用路由. 并过滤掉无效项. <br>
     * 缺少的直连/中转/本地路由, 尝试由本地生成并追加.
     *
     * @param srcNetwork 当前设备的路由表.
     * @param destConfig 目标设备信息
     */
    private List<NetworkConfig.DeviceEventList> listRoutes(GlobalNetwork srcNetwork, NetworkConfig.DeviceBaseConfig destConfig) {
        // A null config yields a fresh empty list that is not cached.
        if (destConfig == null) {
            return new ArrayList<>();
        }

        List<NetworkConfig.DeviceEventList> routes = routeListCache.get(destConfig.devId);
        if (routes != null) {
            return routes;
        }
        // The list from getActiveLinks is filtered and extended in place, then stored in
        // routeListCache under the destination id.
        routes = srcNetwork.getPeerLinks(destConfig.devId);

        {// 过滤掉无效的路由.
            // Decrementing ix after a removal re-checks the element that shifted into the slot.
            // For example, [fresh, stale, stale] removes index 1 twice and leaves [fresh].
            for (int ix = 0; ix < routes.size(); ix++) {
                if (routes.get(ix) == null || !routes.get(ix).isFresh()) {
                    routes.remove(ix--);
                }
            }
        }

        // 合并本地能用的路由
        boolean direct = false, relay = false, local = false;
        // These flags mark which route kinds the destination is eligible for. The local device is
        // eligible for all three.
        local = destConfig.role == 0 && destConfig.devId.equals(srcNetwork.getLocalDeviceId());
        direct = (destConfig.role == 3 && destConfig.linkType == 1) || local;
        relay = destConfig.role == 2 || local;

        if (direct || relay || local) {
            // After inversion, true means "present or not needed". An ineligible kind starts true
            // and is never synthesised. For example, a role-2 remote device ends with only relay
            // false, so only proxyRoute can be added.
            direct = !direct;
            relay = !relay;
            local = !local;
            for (NetworkConfig.DeviceEventList route : routes) {
                // Scanning happens only while direct, relay or local is still missing. Channel index 1
                // marks direct, channel index 2 marks local, and a lanId equal to SysConfig.appId
                // marks relay.
                if ((!direct || !relay || !local) && route.hostAddr != null && route.isFresh()) {
                    if (route.hostAddr.getChannelIndex() == 1) {
                        direct = true;
                    }
                    if (route.hostAddr.getChannelIndex() == 2) {
                        local = true;
                    }
                    if (SysConfig.appId.equals(route.lanId)) {
                        relay = true;
                    }
                }
                if (direct && relay && local) {
                    break;
                }
            }

            // Each synthesised route is inserted at index 0. The final order is therefore shared,
            // owner, proxy, then the table routes.
            if (!relay) { // 本地中转路由
                NetworkConfig.DeviceEventList proxyRoute = proxyRoute(srcNetwork, destConfig);
                if (proxyRoute != null) {
                    routes.add(0, proxyRoute);
                }
            }

            if (!local) { // 本地局域网路由
                NetworkConfig.DeviceEventList localRoute = ownerRoute(srcNetwork, destConfig);
                if (localRoute != null) {
                    routes.add(0, localRoute);
                }

            }

            if (!direct) { // 本地公共网路由
                NetworkConfig.DeviceEventList directRoute = sharedRoute(srcNetwork, destConfig);
                if (directRoute != null) {
                    routes.add(0, directRoute);
                }
            }
        }
        // Empty lists are cached too, so a destination with no routes is not re-queried until the
        // entry expires.
        routeListCache.put(destConfig.devId, routes);
        return routes;
    }

    private int countRoutes(GlobalNetwork network, NetworkConfig.DeviceBaseConfig destConfig) {
        // The table count is used when non-zero. Otherwise the result is 1 if a shared or proxy
        // route can be built; ownerRoute is not considered. Any result, including 0, is cached.
        Integer hopCount = hopCountCache.get(destConfig.devId);
        if (hopCount != null) {
            return hopCount;
        }

        hopCount = network.getLinkCount(destConfig.devId);
        if (hopCount == 0) {
            if (sharedRoute(network, destConfig) != null) {
                ++hopCount;
            } else if (proxyRoute(network, destConfig) != null) {
                ++hopCount;
            }
        }

        hopCountCache.put(destConfig.devId, hopCount);
        return hopCount;

    }

    /**
     * 目标是当前设备时, 经由已启用的局域网生成路由.
     *
     * @return null-没有可用的局域网。
     */
    private NetworkConfig.DeviceEventList ownerRoute(GlobalNetwork network, NetworkConfig.DeviceBaseConfig config) {
        NetworkConfig.DeviceEventList localRoute = null;
        // Applies only when config is the local device with role 0, using the first enabled lan.
        boolean direct = config.role == 0 && config.devId.equals(network.getLocalDeviceId());
        if (direct) {
            CommAddr addr = ownerAddr(network, config);
            if (addr != null) {
                localRoute = network.createAddrConfig(addr, config.devId);
            }
        }
        return localRoute;
    }

    private void scheduleRefresh() {
        // The scan runs on the pool from TaskPool.getSerialPool rather than on the caller's
        // thread.
        if (enabledTimer && retryTimer.checkAndReset()) {
            TaskPool.getSerialPool().execute(() -> {
                CoreData.getInstance().comms.detector.startDetect();
            });
        }

    }

    private CommAddr cachedAddr() {
        // Returns null when the relay connection could not be opened.
        return localAddrCache.get();
    }

    /**
     * 经由活动的局域网生成到目标设备的路由.
     *
     * @return null-目标不符合条件或没有可用的局域网.
     */
    private NetworkConfig.DeviceEventList sharedRoute(GlobalNetwork srcNetwork, NetworkConfig.DeviceBaseConfig destConfig) {
        boolean direct = false;
        // Eligible targets are role 3 with linkType 1, or the local device with role 0. The first
        // active config supplies the address.
        direct = (destConfig.role == 3 && destConfig.linkType == 1)
                || (destConfig.role == 0 && destConfig.devId.equals(srcNetwork.getLocalDeviceId()))
        ;

        NetworkConfig.DeviceEventList directRoute = null;
        if (direct) {
            CommAddr addr = sharedAddr(srcNetwork, destConfig);
            if (addr != null) {
                directRoute = srcNetwork.createAddrConfig(addr, destConfig.devId);
            }
        }
        return directRoute;
    }

    /**
     * 经由中转局域网生成到目标设备的路由.
     *
     * @return null-目标不符合条件或没有可用的局域网.
     */
    private NetworkConfig.DeviceEventList proxyRoute(GlobalNetwork network, NetworkConfig.DeviceBaseConfig config) {
        // No route is built unless the network reports an active owner. Eligible targets are role
        // 2 with linkType 2, or the local device.
        if (!network.hasActiveOwner()) {
            return null;
        }

        NetworkConfig.DeviceEventList proxyRoute = null;
        boolean direct = false;
        direct = (config.role == 2 && config.linkType == 2)
                || (config.role == 0 && config.devId.equals(network.getLocalDeviceId()));
        if (direct) {
            CommAddr addr = proxyAddr(network, config);
            if (addr != null) {
                proxyRoute = network.createAddrConfig(addr, config.devId);
            }
        }
        return proxyRoute;
    }

    private CommAddr ownerAddr(GlobalNetwork network, NetworkConfig.DeviceBaseConfig config) {
        // ownerAddr, sharedAddr and proxyAddr differ only in the list they read (enabled, active
        // configs, active lan confs). Each uses the first entry's address clone stamped with the
        // target's shortId, devId and that lan's id, and each returns null on an empty list.
        List<GlobalNetwork.SimpleLan> lanConfs = network.getEnabledConfigs();
        if (lanConfs.size() > 0) {
            CommLan lan = lanConfs.get(0).realLan;
            CommAddr clone = lan.getAddr().clone();
            clone.setShortIdAndIds(config.shortId, config.devId, lan.getUniId());
            return clone;
        }
        return null;
    }

    private CommAddr sharedAddr(GlobalNetwork network, NetworkConfig.DeviceBaseConfig config) {
        List<GlobalNetwork.SimpleLan> lanConfs = network.getActiveConfigs();
        if (lanConfs.size() > 0) {
            CommLan lan = lanConfs.get(0).realLan;
            CommAddr clone = lan.getAddr().clone();
            clone.setShortIdAndIds(config.shortId, config.devId, lan.getUniId());
            return clone;
        }
        return null;
    }

    private CommAddr proxyAddr(GlobalNetwork network, NetworkConfig.DeviceBaseConfig config) {
        List<GlobalNetwork.SimpleLan> lanConfs = network.getLanConfigs(1, true);
        if (lanConfs.size() > 0) {
            CommLan lan = lanConfs.get(0).realLan;
            CommAddr clone = lan.getAddr().clone();
            clone.setShortIdAndIds(config.shortId, config.devId, lan.getUniId());
            return clone;
        }
        return null;
    }

    /**
     * 找到当前设备到目标设备的路由.<br>
     *
     * @param destId
     * @return null - destId 不可达.
     */
    public RouteResult findRoute(UniId destId) {
        // Same as findRoute(destId, false): full search, including gateways and the cached relay
        // address.
        long stamp = System.currentTimeMillis();
        RouteResult route = findRoute(destId, false);

        return route;
    }

    public RouteResult findRoute(UniId destId, boolean onlyForward) {
        // The source is always the local device.
        UniId localId = network.getLocalDeviceId();

        RouteResult result = null;

        result = findRouteBetween(localId, destId, onlyForward);

        return result;
    }

    /**
     * @param sourceId
     * @param destId
     * @param forwardOnly
     * @return null - sourceId 不可达.
     */
    public List<RouteResult> listRoutesTo(UniId sourceId, UniId destId, boolean forwardOnly) {
        // Returns null when the source is unknown or countRoutes gives 0. Returns an empty list
        // when the destination has no links.
        NetworkConfig.DeviceBaseConfig sourceConfig = network.getConfigOrLocal(sourceId);
        if (sourceConfig == null) {
            return null;
        }

        if (countRoutes(network, sourceConfig) == 0) {
            return null;
        }

        List<RouteResult> results = new ArrayList<>();

        List<NetworkConfig.ColorRecord> allLinks;
        // With more than 8 links, per-link entries are replaced by one synthetic record per
        // distinct host of a type-3 config across all lans. The TreeSet deduplicates hosts. Each
        // record has groupIdx -1, the destination's shortId and lastUpdateUtc 0.
        if (network.countLinksOf(destId) > 8) {
            allLinks = new ArrayList<>();
            int shortId = network.getShortId(destId);
            List<NetworkConfig.DeviceEntry> lanConfigs = network.getAllLanConfigs();
            Set<UniId> proxyIds = new TreeSet<>();
            for (NetworkConfig.DeviceEntry lan : lanConfigs) {
                List<NetworkConfig.DeviceEventList> lanRoutes = network.getLanRoutes(lan.lanId);
                NetworkConfig.DeviceEventList proxyRoute = lanRoutes == null || lanRoutes.isEmpty() ? null : lanRoutes.get(0);
                if (proxyRoute != null && !proxyIds.contains(proxyRoute.hostId)) {
                    proxyIds.add(proxyRoute.hostId);
                    NetworkConfig.ColorRecord cr = new NetworkConfig.ColorRecord(network.getLocalId());
                    cr.devId = proxyRoute.hostId;
                    cr.groupIdx = -1;
                    cr.shortId = shortId;
                    cr.lastUpdateUtc = 0;
                    allLinks.add(cr);
                }
            }
        } else {
            allLinks = new ArrayList<>(network.getRouteEntries(destId));
        }

        if (allLinks.size() == 0) {
            return results;
        }

        // 没有有效路由的相邻设备, 由设备自身的路由处理.
        List<NetworkConfig.ColorRecord> proxyLinks = new ArrayList<>();

        Map<UniId, NetworkConfig.DeviceEntry> lanConfMap = new HashMap<>();
        NetworkConfig.ContentTrans coloredOther = network.getNodeConfig(destId);
        // Devices with no routes are skipped. Stale routes are handed to applyLink. The first
        // fresh route records its lan once in lanConfMap. A device with only stale routes goes to
        // proxyLinks.
        for (NetworkConfig.ColorRecord link : allLinks) {
            List<NetworkConfig.DeviceEventList> decLinks = listRoutes(network, network.getConfigOrLocal(link.devId));
            if (decLinks.size() == 0) {
                continue;
            } {
                boolean noValidRoute = true;
                for (NetworkConfig.DeviceEventList decLink : decLinks) {
                    if (!decLink.isFresh()) {
                        network.applyLink(decLink);
                        continue;
                    }
                    if (!lanConfMap.containsKey(decLink.lanId)) {
                        NetworkConfig.DeviceEntry record = network.getLanConfig(decLink.lanId);
                        if (record != null) {
                            lanConfMap.put(decLink.lanId, network.getLanConfig(decLink.lanId));
                        }
                    }
                    noValidRoute = false;
                    break;
                }
                if (noValidRoute) {
                    proxyLinks.add(link);
                }
            }
        }

        for (NetworkConfig.DeviceEntry lan : lanConfMap.values()) {
            RouteResult routeResult = null;

            // For each distinct lan, the first hop is the local device's resolved route there, or
            // else the first role link on that lan. buildRouteResult then routes to that hop's
            // host.
            NetworkConfig.DeviceEventList route = resolveRoute(network, network.getLocalDevice(), lan);
            NetworkConfig.DeviceEventList firstHop = null;
            if (route != null) {
                firstHop = route;
            } else {
                List<NetworkConfig.DeviceEventList> proxyRoutes = network.getRoleLinks(lan.lanId);
                if (proxyRoutes.size() > 0) {
                    firstHop = proxyRoutes.get(0);
                }
            }

            if (firstHop != null) {
                routeResult = buildRouteResult(firstHop.hostId, coloredOther, lan);
            }

            if (routeResult != null) {
                results.add(routeResult);
            }
        }

        for (NetworkConfig.ColorRecord proxyLink : proxyLinks) {
            // Devices without a fresh route contribute whatever route result their own device
            // object already holds.
            RouteResult linkRoute = network.getDeviceOf(proxyLink.devId).getSession();
            if (linkRoute != null) {
                results.add(linkRoute);
            }
        }
        return results;
    }

    /** 清空缓存 */
    public void clearCache() {
        // All four caches are emptied together, so the next lookups are recomputed rather than
        // mixing old and new results.
        routeCache.clear();
        hopCountCache.clear();
        routeListCache.clear();
        localAddrCache.clear();
    }

    /**
     * 查找发起方到目的地的路由.<br>
     *
     * @param useId        发起方
     * @param destId       目的地
     * @param forwardRoute true-不使用本地缓存地址, 也不经由其他网关查找.
     * @return null - destId 不可达.
     */
    public RouteResult findRouteBetween(UniId useId, UniId destId, boolean forwardRoute) {
        NetworkConfig.DeviceBaseConfig srcConfig = network.getConfigOrLocal(useId);
        NetworkConfig.DeviceBaseConfig destConfig = network.getConfigOrLocal(destId);

        if (srcConfig == null) { // 孤立的设备
            return null;
        }
        if (destConfig == null) {
            return null;
        }

        // The zero count is cached by countRoutes, so repeated calls return null cheaply until
        // expiry.
        if (countRoutes(network, srcConfig) == 0) { // 不可达
            return null;
        }

        // A lan where the source has a fresh route goes to usefulLans. A lan where it has no route
        // goes to mayFoundLans. A lan where its route is stale is dropped.
        List<Pair2<NetworkConfig.DeviceEntry, NetworkConfig.DeviceEventList>> usefulLans = new LinkedList<>(); // 可直达的局域网
        List<Pair2<NetworkConfig.DeviceEntry, NetworkConfig.DeviceEventList>> mayFoundLans = new LinkedList<>(); // 需要经由其他设备的局域网

        for (NetworkConfig.DeviceEventList link : listRoutes(network, destConfig)) {
            NetworkConfig.DeviceEntry lan = network.getLanConfig(link.lanId);
            if (lan == null) {
                continue;
            }
            NetworkConfig.DeviceEventList route = resolveRoute(network, srcConfig, lan);
            if (route == null) {
                mayFoundLans.add(new Pair2<>(lan, link));
                continue;
            }
            if (!route.isFresh()) {
                continue;
            }
            network.isRelayLan(link.lanId);
            usefulLans.add(new Pair2<>(lan, link));
        }
        if (mayFoundLans.size() == 0 && usefulLans.size() == 0) {
            return null;
        }

        RouteResult appsRoute = null,
                sharedRoute = null;
        // A later entry overwrites an earlier one of the same kind. A non-relay lan gives type 0
        // and a relay lan gives type 1, before the overrides below.
        for (Pair2<NetworkConfig.DeviceEntry, NetworkConfig.DeviceEventList> lan2 : usefulLans) {
            NetworkConfig.DeviceEventList linkToDest = lan2.second;

            boolean relay = network.isRelayLan(lan2.first.lanId);

            RouteResult route = new RouteResult(!relay, linkToDest.hostAddr);
            if (relay) {
                sharedRoute = route;
                continue;
            }
            appsRoute = route;
        }

        if (appsRoute != null) {
            appsRoute.routeType = 16;
            return appsRoute;
        }

        CommAddr localAddr = cachedAddr();

        if (sharedRoute != null) {
            // The relay route is redirected through the cached relay address as type 18, unless
            // forwardRoute is set or no relay connection exists. In those cases it stays type 1 on
            // the destination's host address.
            if (!forwardRoute && localAddr != null) {
                sharedRoute.directAddr = localAddr;
                sharedRoute.routeType = 18;
            }
            return sharedRoute;
        }
        // Nested gateway lookups pass true, so they stop here and never re-enter the gateway
        // search. This bounds the recursion to one level.
        if (forwardRoute) {
            return null;
        }

        // 经由与目标设备同在一个局域网的网关设备.
        for (Pair2<NetworkConfig.DeviceEntry, NetworkConfig.DeviceEventList> lan2 : mayFoundLans) {
            NetworkConfig.DeviceEntry originLan = lan2.first;
            NetworkConfig.DeviceEventList proxyInfo = lan2.second;

            for (NetworkConfig.DeviceEventList possibleRoute : network.getLanRoutes(originLan.lanId)) {
                // Candidate gateways are hosts on the destination's lan whose shortId is at least
                // 34816 (or which have no address), with a known config, role 2, and not the
                // source itself.
                if (possibleRoute.hostAddr != null
                        && possibleRoute.hostAddr.getShortId() < 34816) {
                    continue;
                }
                NetworkConfig.DeviceBaseConfig config = network.getConfigOrLocal(possibleRoute.hostId);
                if (config == null
                        || possibleRoute.hostId.equals(useId)
                        || config.role != 2) {
                    continue;
                }
                // If the gateway itself is unreachable, its group members are tried in order and
                // the first reachable one is used.
                RouteResult route = findRouteBetween(useId, possibleRoute.hostId, true);
                if (route == null) {
                    for (UniId relayId : network.getGroupMembers(possibleRoute.hostId)) {
                        route = findRouteBetween(useId, relayId, true);
                        if (route != null) {
                            break;
                        }
                    }
                }

                if (route == null) {
                    continue;
                }

                // Relay is decided by the lan of the route's first hop. The result has type 16 or
                // 17, with destAddr set to the destination's host address and directAddr and
                // routeAddr set to the gateway route's directAddr.
                boolean relay = network.isRelayLan(route.directAddr.getLanId());
                route = new RouteResult(!relay, proxyInfo.hostAddr, route.directAddr);

                if (relay) {
                    sharedRoute = route;
                    continue;
                }
                appsRoute = route;
            }
        }
        if (appsRoute != null) {
            appsRoute.routeType = 16;
            return appsRoute;
        }

        for (CommLan.LanInfo info : network.getLanMap().values()) {
        }
        // When only the relay connection is available, a route is still produced. For example,
        // with no lan routes but a connected relay, the result has type 33 and directAddr set to
        // localAddr.
        if (localAddr != null && sharedRoute == null) {
            sharedRoute = new RouteResult(false, localAddr);
        }
        if (sharedRoute != null && localAddr != null) {
            sharedRoute.routeType = 33;
            sharedRoute.directAddr = localAddr;
            return sharedRoute;
        }

        scheduleRefresh(); // 没有找到路由, 触发刷新.
        return null;
    }

    /** 路由结果. */
    public static class RouteResult {
        /** 直接发送的地址. */
        public CommAddr directAddr;

        /** 中转地址. */
        public CommAddr routeAddr;

        /** 目的地址. */
        public CommAddr destAddr;

        /** 路由类型. */
        public int routeType;

        /**
         * routeType is 16 when usePublic, otherwise 17. toHost becomes destAddr, and the third
         * argument becomes both routeAddr and directAddr.
         */
        public RouteResult(boolean usePublic, CommAddr toHost, CommAddr destAddr) {
            this.routeType = usePublic ? 16 : 17;
            this.routeAddr = destAddr;
            this.destAddr = toHost;
            this.directAddr = destAddr;
        }

        /**
         * All three addresses share one object; routeType is 0 or 1.
         */
        public RouteResult(boolean usePublic, CommAddr addr) {
            this.routeType = usePublic ? 0 : 1;
            this.directAddr = addr;
            this.routeAddr = addr;
            this.destAddr = addr;
        }

        /**
         * Always type 33, with three distinct addresses.
         */
        public RouteResult(CommAddr destAddr, CommAddr directAddr, CommAddr routeAddr) {
            this.routeType = 33;
            this.routeAddr = routeAddr;
            this.destAddr = destAddr;
            this.directAddr = directAddr;
        }

        @Override
        public String toString() {
            return "{ routeType:" + routeType + ", directAddr:" + directAddr + ", routeAddr:" + routeAddr + ", destAddr:" + destAddr + "}";
        }

        public void appendHop(int shortId, UniId host) {
            // destAddr is cloned before it is changed, so an address shared with other results
            // stays intact. If directAddr was the same object, it is repointed to the clone so the
            // two remain one object.
            boolean sameAddr = directAddr == destAddr;
            destAddr = destAddr.clone();
            if (sameAddr) {
                directAddr = destAddr;
            }
            destAddr.setShortIdAndHost(shortId, host);
        }

        /* 是否可以直接送达目的地 */
        public boolean isDeliverable() {
            // Of the types set in this file, 0 and 16 count as deliverable and 1, 17, 18 and 33 as
            // relayed. Each type falls into exactly one group.
            return this.routeType == 0 || this.routeType == 16;
        }

        /* 是否不能直接送达目的地 */
        public boolean isRelayed() {
            return this.routeType == 1
                    || this.routeType == 17
                    || this.routeType == 18
                    || this.routeType == 33;
        }
    }

}
