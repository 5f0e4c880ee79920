/*
 * Holds reachability state for one network. It keeps timestamps and a status code, three
 * ReachabilityState links (server to gateway, phone to gateway, phone to server) that all start as
 * DETECTING, and flags for gateway presence and LAN and WAN availability. The package-private
 * fields are set by code in this package, while callers elsewhere read them through hasGateway,
 * isDetecting, isReachable and toString. isReachable combines the gateway flags with two of the
 * link states to give one answer.
 */
package com.ws.up.frame.network;

/**
 * 网络状态信息
 */
public class NetworkStatus implements Cloneable {
    /**
     * 上一次可见的时间
     */
   public long lastSeenTime = 0;
    /**
     * 上一次检查的时间
     */
   public long lastCheckTime = 0;
    /**
     * 上一次手机到服务器反映状态的响应码
     */
    public int phoneToServerStatusCode = -1;

   /**
    * Object.clone makes a shallow copy; every field is a primitive or an enum constant, so the
    * copy shares no mutable state with the original.
    */
   @Override
    protected NetworkStatus clone() throws CloneNotSupportedException {
        return (NetworkStatus) super.clone();
    }

    /**
     * 可达性状态
     */
   public enum ReachabilityState {
        /**
         * 正在探测
         */
       DETECTING,
        /**
         * 不可达
         */
       UNREACHABLE,
        /**
         * 可达
         */
       REACHABLE
   }

    /**
     * Creates a status.
     */
    public NetworkStatus() {
    }

   /**
    * 该网络下手机到服务器的可达性状态
    * @return ReachabilityState
    */
   public ReachabilityState getPhoneToServer() {
       return phoneToServer;
   }

    /**
     * 服务器到网关的可到达状态
     */
    ReachabilityState serverToGateway = ReachabilityState.DETECTING;

    /**
     * 手机到网关的可到达状态
     */
    ReachabilityState phoneToGateway = ReachabilityState.DETECTING;

    /**
     * 手机到服务器的可到达状态
     */
    ReachabilityState phoneToServer =ReachabilityState.DETECTING;

    /**
     * 网关准备就绪状态
     */
    boolean readyGateway = false;

    /**
     * 局域网网关状态
     */
    boolean lanGateway = false;

    /**
     * 广域网网关状态
     */
    boolean wanGateway = false;

    /**
     * 局域网可达
     */
    boolean hasLan = false;

    /**
     * 广域网可达
     */
    boolean hasWan = false;

    /**
     * 是否存在网关
     * @return boolean
     */
    public boolean hasGateway() {
        return lanGateway || wanGateway;
    }

    /**
     * 是否正在检测
     * @return boolean
     */
    public boolean isDetecting(){
        // Only the two gateway links count here; phoneToServer still at DETECTING does not make
        // this return true.
        return  (serverToGateway == ReachabilityState.DETECTING)
                || (phoneToGateway == ReachabilityState.DETECTING);
    }

    /**
     * 网络状态是否可达
     * @return boolean
     */
    public boolean isReachable(){

        // 没有网关则不可达
        if (!lanGateway && !wanGateway){
            // With both lanGateway and wanGateway false, the result is false whatever the link
            // states are.
            return false;
        }

        // 服务器到网关未确定不可达则可达
        if (serverToGateway != ReachabilityState.UNREACHABLE){
            // DETECTING also counts as reachable here. A new status with a gateway flag set
            // therefore reports reachable before any probe finishes.
            return true;
        }

        // 其次，局域网网关存在且手机到网关未确定不可达则可达
        if (lanGateway && (phoneToGateway != ReachabilityState.UNREACHABLE)) {
            // This is reached only when serverToGateway is UNREACHABLE. A WAN-only gateway is then
            // unreachable, while a LAN gateway with phoneToGateway REACHABLE or DETECTING is
            // reachable.
            return  true;
        }

        return false;
    }

    @Override
    public String toString(){
        // The reachable and detecting values are derived, so each call works them out again from
        // the current fields.
        return "{ "
                + "reachable: " + isReachable()
                + ", detecting: " + isDetecting()
                + ", readyGateway: "+readyGateway
                + ", wanGateway: " + wanGateway
                + ", lanGateway: " + lanGateway
                + ", hasLan: " + hasLan
                + ", hasWan: " + hasWan
                + ", serverToGateway: " + serverToGateway
                + ", phoneToServerStatusCode: " + phoneToServerStatusCode
                + ", phoneToServer: " + phoneToServer
                + ", phoneToGateway: " + phoneToGateway
                + " }";
    }
}
