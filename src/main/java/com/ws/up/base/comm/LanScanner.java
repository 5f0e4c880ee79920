/*
 * Finds the local network that the device's Wi-Fi is joined to and reports it to registered
 * listeners. Every result goes through forwarder, which rebroadcasts each event to every
 * NetListener in listeners. WifiLanScanner.scan builds at most one ScanInfo from the current
 * connection with scanWifi and feeds it to forwarder, so subclasses share the same fan-out path.
 */
package com.ws.up.base.comm;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.utils.HexCodec;
import com.ws.utils.ListenerList;
import com.ws.utils.Util;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**局域网扫描器
 */
public class LanScanner {
    /**监听者列表
     */
    final public ListenerList<NetListener> listeners = new ListenerList<>();

    /**广播内部监听器
     */
    protected final NetListener forwarder = new NetListener() {
        // Fans each event out to every registered listener; scanners report through this object
        // rather than calling the listeners directly.
        @Override
        public void onRecvEvent(final CommLan.LanInfo lanInfo) {
            listeners.broadcast(listener -> {
                listener.onRecvEvent(lanInfo);
            });
        }
    };

    /**开始扫描
     */
    public void onStart() {
    }

    /**Wifi扫描器
     */
    static public class WifiLanScanner extends LanScanner {
        /**扫描局域网Wifi
         * @param hostPort 主机Port，扫描到之后用于填写到Wifi的主机地址中。
         * @return 返回（空的非空）信息列表。
         */
        public static List<CommLan.LanInfo> scanWifi(int hostPort) {
            List<CommLan.LanInfo> wifiInfo2List = new LinkedList<CommLan.LanInfo>();
            try {
                // Any failure in this block, such as a null context, is caught below and leaves
                // the list empty.
                WifiManager wifiManager = (WifiManager) CoreData.appContext.getSystemService(Context.WIFI_SERVICE);
                if (null != wifiManager && wifiManager.isWifiEnabled()) {
                    WifiInfo info = wifiManager.getConnectionInfo();
                    String shuchu_connectinfo = "\n获取BSSID属性（所连接的WIFI设备的MAC地址）：" + info.getBSSID()
                            + "\ngetDetailedStateOf()  获取客户端的连通性：" + "\n获取SSID 是否被隐藏：" + info.getHiddenSSID()
                            + "\n获取wifi IP 地址：" + HexCodec.format(Util.intToBytes(info.getIpAddress()))
                            + "\n获取连接的速度：" + info.getLinkSpeed() + "\n获取Mac 地址（手机本身网卡的MAC地址）：" + info.getMacAddress()
                            + "\n获取802.11n 网络的信号：" + info.getRssi() + "\n获取SSID（所连接的WIFI的网络名称）：" + info.getSSID()
                            + "\n获取具体客户端状态的信息：" + info.getSupplicantState();
                    // The BSSID is accepted only as six colon-separated hex pairs after
                    // lowercasing, such as 00:1a:2b:3c:4d:5e. A null SSID, the "<unknown ssid>"
                    // placeholder or a malformed BSSID adds nothing.
                    Pattern p = Pattern.compile("([0-9a-f]{2}:){5}[0-9a-f]{2}");
                    String unknown_ssid = "<unknown ssid>";
                    if (null != info.getSSID() && !info.getSSID().equals(unknown_ssid)
                        && null != info.getBSSID() && p.matcher(info.getBSSID().toLowerCase()).matches())
                    {
                        CommLan.ApInfo wi = new CommLan.ApInfo();
                        wi.ssid = info.getSSID();
                        wi.bssid = new CommAddr.MacAddr(info.getBSSID());
                        // The LAN id is derived from the access point's MAC, so the same access
                        // point always yields the same uniId.
                        wi.uniId = new UniId.ShrunkUniId(wi.bssid.getMacValue()).toUniId();

                        // The host IP bytes are the key for finding the matching interface address
                        // below.
                        byte[] hostIp = Util.intToBytes(info.getIpAddress());
                        try {
                            // Walks the interfaces that have a hardware address and picks the
                            // address whose bytes equal hostIp. Its broadcast address, combined
                            // with hostPort, becomes broadcastAddr. If nothing matches,
                            // broadcastAddr is not assigned here, and interface errors are logged
                            // without dropping the entry.
                            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
                            while (nis.hasMoreElements()) {
                                NetworkInterface ni = nis.nextElement();
                                if (null != ni.getHardwareAddress()) {
                                    for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                                        InetAddress ip = ia.getAddress();
                                        if (null != ip && null != ip.getAddress()) {
                                            byte[] ipb = ip.getAddress();
                                            if (Arrays.equals(ipb, hostIp)) {
                                                byte[] broadcastIp = ia.getBroadcast().getAddress();

                                                CommAddr.IpAddr ipAddr = new CommAddr.IpAddr(hostPort, broadcastIp);
                                                wi.broadcastAddr = new CommAddr(ipAddr, 2);
                                                wi.broadcastAddr.setIds(UniId.MAC_ID, wi.uniId);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                        // The host address is always set, from the connection's IP and hostPort.
                        CommAddr.IpAddr ipAddr = new CommAddr.IpAddr(hostPort, hostIp);
                        wi.hostAddr = new CommAddr(ipAddr, 2);
                        wi.hostAddr.setIds(UniId.MAC_ID, wi.uniId);
                        ipAddr.isAllZero();
                        wi.lanState = 3;

                        wifiInfo2List.add(wi);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Empty when Wi-Fi is off, the connection checks fail or an exception occurs;
            // otherwise it holds one entry.
            return wifiInfo2List;
        }

        public void scan(long timeout) {
            // timeout is not used. The scan is a single synchronous read of the current connection
            // with a fixed host port, and each result is passed to forwarder. The setting standin.lan.port gives
            // the app another port, so that apps run side by side on one machine don't share it.
            List<CommLan.LanInfo> list = scanWifi(Integer.getInteger("standin.lan.port", 28168));
            for (CommLan.LanInfo info : list) {
                forwarder.onRecvEvent(info);
            }
        }
    }
}
