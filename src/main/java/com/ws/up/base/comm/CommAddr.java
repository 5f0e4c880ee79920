/*
 * Describes one end of a communication link as a tagged address. The integer addrType, an index
 * into ADDR_TYPE_NAMES, picks which AddrImp subclass holds the value, and channelType indexes
 * LINK_TYPE_NAMES. Each AddrImp turns its value into a fixed byte layout and back
 * (toBytes/readBytes), and also saves and restores itself through a string-keyed map. CommAddr
 * adds a shortId and host/LAN UniIds. It writes everything to JSON with addr as hex of toBytes().
 * When reading back, it first rebuilds a zero-valued subclass chosen by addrType, then fills it.
 */
package com.ws.up.base.comm;

import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.frame.UniId;
import com.ws.utils.OrmManager.ValueWrapper;
import com.ws.utils.Beans.CopyableBean;
import com.ws.utils.HexCodec;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;
import com.ws.utils.UnsignedConversions;
import com.ws.utils.Util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class CommAddr extends CopyableBean<CommAddr> implements ISaveRestore, ValueWrapper<String, CommAddr> {
	/**
	 * Indexed by addrType: 0 and 1 are the IP versions held in IpAddr, 2 is MacAddr, 3 UuidAddr, 4
	 * ShortIdAddr, and 5 is the default for an address never set; toString indexes this directly,
	 * so addrType must stay within 0..5.
	 */
	public final static String[] ADDR_TYPE_NAMES = {"IPv4", "IPv6", "MAC", "UUID", "ShortId", "unknown"};

	/**
	 * Indexed by channelType, whose default 4 maps to the last entry; toString indexes it
	 * directly, so a channel outside 0..4 throws there.
	 */
	public final static String[] LINK_TYPE_NAMES = {"BLE", "MESH", "UDP", "TCP", "unknown"};
	static {
		// Fails class initialisation if either table changes length, keeping the tables aligned
		// with the 0..5 and 0..4 ranges the rest of the class assumes.
		if (6 != ADDR_TYPE_NAMES.length  ||  5 != LINK_TYPE_NAMES.length)
			throw new IllegalArgumentException("Please ensure MAX_ADDR_TYPE == addrDesc.length, MAX_LINK_TYPE == linkDesc.length");
	}
	
	/**
	 * The private constructor means only the classes nested in CommAddr can extend this, which
	 * lets the AddrImp constructor of CommAddr derive addrType with instanceof; every subclass
	 * must have readBytes accept exactly what its toBytes produces.
	 */
	public static abstract class AddrImp extends CopyableBean<AddrImp> implements ISaveRestore {
		private AddrImp() {}

		public abstract void readBytes(byte[] data);
		public abstract byte[] toBytes();
		@Override
		public abstract boolean equals(Object obj);
		@Override
		public abstract int hashCode();
		@Override
		public abstract String toString();
	}
	public final static class ShortIdAddr extends AddrImp implements ISaveRestore {
		/**
		 * Holds a full long, although the CommAddr constructors only ever pass an int.
		 */
		long shortId;
		
		@Deprecated
		public ShortIdAddr() {}
		public ShortIdAddr(long shortId) {
			this.shortId = shortId;
		}

		@Override
		public Object restore(Map<String, Object> info) {
			shortId = ISRUtil.restore(shortId, "shortId", info);
			return this;
		}
		@Override
		public void readBytes(byte[] data) {
			// Reads back the 8 bytes that toBytes writes, starting at offset 0; the current
			// shortId is handed to readLong as its argument.
			shortId = new BufProcessor(data, 0).readLong(shortId); 
		}
		@Override
		public void save(Map<String, Object> info) {
			ISRUtil.save(shortId, "shortId", info);
		}

		@Override
		public boolean equals(Object obj) {
			return (obj == this) || (obj != null) && (obj instanceof ShortIdAddr) && (shortId == ((ShortIdAddr)obj).shortId);
		}

		@Override
		public byte[] toBytes() {
			byte[] ret = new byte[8];
			new BufProcessor(ret, 0).writeLong(shortId);
			return ret;
		}

		public long getShortId() {
			return shortId;
		}

		@Override
		public int hashCode() {
			// Folds the high word onto the low word before truncating to int; e.g. shortId
			// 0x100000002 gives 2 ^ 1 = 3.
			return (int)(shortId ^ (shortId >> 32));
		}

		@Override
		public String toString() {
			return "" + shortId;
		}
	}
	public final static class MacAddr extends AddrImp implements ISaveRestore {
		/**
		 * Kept as text in the XX:XX:XX:XX:XX:XX form; toBytes parses it by fixed character
		 * positions, so any other layout breaks toBytes, equals and hashCode.
		 */
		String macText = "00:00:00:00:00:00";
		
		@Deprecated
		public MacAddr() {}
		public MacAddr(String macText) {
			this.macText = macText;
		}
		
		public MacAddr(byte[] macBytes) {
			// Only the first six bytes are used: a shorter array throws
			// ArrayIndexOutOfBoundsException and extra bytes are ignored; %02X prints a byte as
			// its unsigned value, so (byte)-1 becomes FF.
			this.macText = String.format("%02X:%02X:%02X:%02X:%02X:%02X", macBytes[0], macBytes[1], macBytes[2], macBytes[3], macBytes[4], macBytes[5]);
		}

		@Override
		public Object restore(Map<String, Object> info) {
			macText = ISRUtil.restore(macText, "addr", info);
			return this;
		}
		@Override
		public void readBytes(byte[] data) {
			// Same six-byte formatting as the byte[] constructor, so data must hold at least six
			// bytes.
			this.macText = String.format("%02X:%02X:%02X:%02X:%02X:%02X", data[0], data[1], data[2], data[3], data[4], data[5]);
		}
		@Override
		public void save(Map<String, Object> info) {
			ISRUtil.save(macText, "addr", info);
		}

		@Override
		public boolean equals(Object obj) {
			// Compares the numeric value rather than the text, so lower- and upper-case spellings
			// of the same MAC are equal.
			return (obj == this) || (obj != null) && (obj instanceof MacAddr) && (getMacValue() == ((MacAddr)obj).getMacValue());
		}

		@Override
		public byte[] toBytes() {
			byte[] ret = new byte[6];
			for (int i = 0;  i < ret.length;  ++i)
				ret[i] = (byte)Integer.parseInt(macText.substring(i*3, (i+1)*3-1), 16);
			return ret;
		}
		
		/** The most significant byte of macValue is 0. */
		public long getMacValue() {
			byte[] macBytes = toBytes();
			// The 0xFFL mask stops sign extension, and six bytes fill only 48 bits, so the result
			// is never negative; e.g. FF:00:00:00:00:01 gives 0xFF0000000001.
			long macValue = macBytes[0] & 0xFFL;
			for (int i = 1;  i < macBytes.length;  ++i)
				macValue = (macValue << 8) | (macBytes[i] & 0xFF);
			return macValue;
		}

		@Override
		public int hashCode() {
			// Keeps only the low 32 bits, that is, the last four MAC bytes.
			return (int)getMacValue();
		}

		@Override
		public String toString() {
			return macText;
		}
	}
	
	public final static class IpAddr extends AddrImp {
		/**
		 * Shared default array; isValid tests for this exact object by reference, so an IpAddr
		 * still pointing at it is invalid, while a separately allocated all-zero array is not.
		 */
		final static byte[] ZERO_IP = new byte[16];
		int port = 0;
		byte[] ip = ZERO_IP;
		
		@Deprecated
		public IpAddr() {}
		
		public IpAddr(int port, byte[] ip) {
			// Masks the port into 0..65535 and keeps a 4- or 16-byte IP array as given, without
			// copying it; any other length falls back to ZERO_IP, which is 16 bytes long and
			// therefore reads as IPv6.
			this.port = port & 0xffff;
			this.ip = (ip.length == 4 || ip.length == 16) ? ip : ZERO_IP;
		}
		
		public IpAddr(String ipString, int port) {
			// An out-of-range port leaves both defaults in place: port 0 and ZERO_IP.
			if (port < 0 || port > 65535)
				return;
			try {
				this.port = port;
				// getByName may do a DNS lookup when given a host name; if it fails, port is
				// already set but ip stays ZERO_IP.
				this.ip = InetAddress.getByName(ipString).getAddress();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public Object restore(Map<String, Object> info) {
			port = ISRUtil.restore(port, "port", info);
			// ip passes through the map as hex text, matching save, so it is encoded before the
			// call and decoded after.
			ip = HexCodec.decode(ISRUtil.restore(HexCodec.encode(ip), "ip", info).toCharArray());
			return this;
		}
		
		@Override
		public void readBytes(byte[] data) {
			BufProcessor bp = new BufProcessor(data, 0);
			// Same layout as toBytes: one version byte, a 2-byte port, then the address bytes; any
			// version byte other than 4 is treated as IPv6 with 16 address bytes.
			ip = new byte[(bp.readByte((byte)0) != 4) ? 16 : 4];
			// toUnsignedInt maps a negative short back into 0..65535; e.g. (short)0xC350 becomes
			// 50000.
			port = UnsignedConversions.toUnsignedInt(bp.readShort((short)(port & 0xffff)));
			bp.readBytes(ip);
		}

		@Override
		public void save(Map<String, Object> info) {
			ISRUtil.save(port, "port", info);
			ISRUtil.save(HexCodec.encode(ip), "ip", info);
		}

		@Override
		public AddrImp clone() {
			IpAddr addr = (IpAddr)super.clone();
			// Copies the ip array so that the clone and the original never share mutable bytes.
			if (addr != null && ip != null)
				addr.ip = ip.clone();
			return addr;
		}

		@Override
		public boolean equals(Object obj) {
			return (obj == this) || (obj != null) && (obj instanceof IpAddr) && (port == ((IpAddr)obj).port) && Util.arrayEquals(ip, ((IpAddr)obj).ip);
		}

		@Override
		public byte[] toBytes() {
			boolean ipv4 = getIpVersion() == 0;
			// Three header bytes come before the address; e.g. an IPv4 address gives 7 bytes: the
			// marker 4, two port bytes, then the four octets.
			byte[] ret = new byte[(ipv4 ?  4 : 16) + 3];
			BufProcessor bp = new BufProcessor(ret, 0);
			bp.writeByte((byte)(ipv4 ? 4 : 6));
			bp.writeShort((short)port);
			bp.writeBytes(ip);
			return ret;
		}
		
		/** 生成同端口、IP 全零的地址 */
		public IpAddr withZeroIp() {
			return new IpAddr(port, new byte[ip.length]);
		}
		/**
		 * Returns null whenever broadcastWithPort does, i.e. for class D and class E addresses and
		 * for IPv6 addresses.
		 */
		public IpAddr broadcastSamePort() {
			return broadcastWithPort(port);
		}
		
		@Override
		public int hashCode() {
			int hash = 0;
			for (int i = 0;  i < ip.length;  i += 4)
				hash += (ip[i+0] << 24) + (ip[i+0] << 16) + (ip[i+0] << 8) + ip[i+0];
			return hash + port;
		}

		/**
		 * Applies the classful mask that ipClass chooses; class D and E, and IPv6 addresses,
		 * return null instead of an address.
		 */
		public IpAddr networkAddr() {
			byte[] networkMask;
			switch (getIpVersion() != 0 ? -1 : ipClass()) {
			case 0:
				networkMask = new byte[]{(byte)0xFF, (byte)0,    (byte)0x00, (byte)0x00};
				break;
			case 1:
				networkMask = new byte[]{(byte)0xFF, (byte)0xFF, (byte)0x00, (byte)0x00};
				break;
			case 2:
				networkMask = new byte[]{(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0};
				break;
			default:
				return null;
			}
			byte[] bytes = new byte[ip.length];
			for (int i = 0;  i < ip.length;  ++i)
				bytes[i] = (byte)(ip[i] & networkMask[i]);
			return new IpAddr(port, bytes);
		}
		public IpAddr broadcastWithPort(int bdPort) {
			byte[] bdMask;
			switch (getIpVersion() != 0 ? -1 : ipClass()) {
			case 0:
				bdMask = new byte[]{(byte)0x00, (byte)0xFF, (byte)0xFF, (byte)0xFF};
				break;
			case 1:
				bdMask = new byte[]{(byte)0x00, (byte)0x00, (byte)0xFF, (byte)0xFF};
				break;
			case 2:
				bdMask = new byte[]{(byte)0x00, (byte)0x00, (byte)0x00, (byte)0xFF};
				break;
			default:
				return null;
			}
			byte[] bytes = new byte[ip.length];
			for (int i = 0;  i < ip.length;  ++i)
				bytes[i] = (byte)(ip[i] | bdMask[i]);
			return new IpAddr(bdPort, bytes);
		}

		/**
		 * 网段标识：
		 * <li> 0: A 类地址 0-126, 网络掩码 255.0.0.0
		 * <li> 1: B 类地址 127-191, 网络掩码 255.255.0.0
		 * <li> 2: C 类地址 192-223, 网络掩码 255.255.255.0
		 * <li> 3: D 类地址 224-239, 组播
		 * <li> 4: E 类地址 240-255, 未定义
		 * @return  0.. 4, 如果是 IPv6 则返回 0
		 */
		public int ipClass() {
			// IPv6 addresses return 0 before any octet test; the & 0xFF below keeps octets
			// 128..255 from turning negative and all landing in class 0.
			if (getIpVersion() != 0)
				return 0;
			else if ((ip[0] & 0xFF) < 127)
				return 0;
			else if ((ip[0] & 0xFF) < 192)
				return 1;
			else if ((ip[0] & 0xFF) < 224)
				return 2;
			else if ((ip[0] & 0xFF) < 240)
				return 3;
			else
				return 4;
		}

		public int getPort() {
			return port;
		}
		
		public byte[] getIpBytes() {
			// Returns a copy so that callers cannot change this address's bytes.
			return ip.clone();
		}

		/**
		 * IP 版本
		 * <li> 0: IPv4
		 * <li> 1: IPv6
		 */
		public int getIpVersion() {
			// Any length other than 4 counts as IPv6; the constructors allow only 4 or 16, but
			// readBytes and restore assign ip directly.
			return ip.length == 4 ? 0 : 1;
		}

		@Override
		public String toString() {
			if (ip.length == 4)
				return String.format(Locale.getDefault(), "%d.%d.%d.%d:%d", ip[0] & 0xFF, ip[1] & 0xFF, ip[2] & 0xFF, ip[3] & 0xFF, port);
			else
				return String.format(Locale.getDefault(), "[%02X%02X:%02X%02X:%02X%02X:%02X%02X:%02X%02X:%02X%02X:%02X%02X:%02X%02X]:%d", ip[0], ip[1], ip[2], ip[3], ip[4], ip[5], ip[6], ip[7], ip[8], ip[9], ip[10], ip[11], ip[12], ip[13], ip[14], ip[15], port);
		}

		/**
		 * 测试当前 IP 是否为全 0 IP
		 * @return true 为 全'0'
		 */
		public boolean isAllZero() {
			for (byte b : ip)
				if (b != 0)
					return false;
			return true;
		}
		/** Whether the IP is a loopback address (127.x.x.x or ::1). */
		public boolean isLoopback() {
			try {
				return InetAddress.getByAddress(ip).isLoopbackAddress();
			} catch (UnknownHostException e) {
				return false;
			}
		}
		/**
		 * 测试当前地址是否有效，有效是指端口有效, 且 IP 不是默认的零地址
		 * @return true: 端口有效，IP 不是默认的零地址
		 */
		public boolean isValid() {
			return port >= 0 && port <= 65535
			    && ip != ZERO_IP;
		}
	}
	
	public static class UuidAddr extends AddrImp {
		/**
		 * Stays UniId(0, 0) when a constructor gets null, unparsable text or an array whose length
		 * is not 16.
		 */
		UniId uniId = new UniId(0, 0);
		
		@Deprecated
		public UuidAddr() {}
		public UuidAddr(String uuidText) {
			if (uuidText == null)
				return;
			UUID uuid;
			try {
				// Any parse failure, including IllegalArgumentException for malformed text, leaves
				// the zero id in place instead of propagating.
				uuid = UUID.fromString(uuidText);
			} catch (Throwable t) {
				return;
			}
			long msb = uuid.getMostSignificantBits(), lsb = uuid.getLeastSignificantBits();
			this.uniId = new UniId(msb, lsb);
		}
		
		public UuidAddr(byte[] uuidBytes) {
			if (uuidBytes == null || uuidBytes.length != 16)
				return;
			uniId = new UniId(uuidBytes);
		}

		@Override
		public Object restore(Map<String, Object> info) {
			uniId = ISRUtil.restore(uniId, "uuid", info);
			return this;
		}
		
		@Override
		public void readBytes(byte[] data) {
			// Overwrites the existing UniId in place, which is why clone gives each copy its own
			// UniId.
			uniId.decodeLength(data, 0);
		}

		@Override
		public void save(Map<String, Object> info) {
			ISRUtil.save(uniId, "uuid", info);
		}

		@Override
		public AddrImp clone() {
			UuidAddr addr = (UuidAddr)super.clone();
			if (addr != null && uniId != null)
				addr.uniId = (UniId)uniId.clone();
			return addr;
		}

		@Override
		public boolean equals(Object obj) {
			return (obj == this) || (obj != null) && (obj instanceof UuidAddr) && uniId.equals(((UuidAddr)obj).uniId);
		}

		@Override
		public byte[] toBytes() {
			return uniId.toBytes();
		}

		@Override
		public int hashCode() {
			return uniId.hashCode();
		}

		@Override
		public String toString() {
			return uniId.toString();
		}
	}
	
	/**
	 * Defaults 5 and 4 are the last entries of the two name tables.
	 */
	int addrType = 5, channelType = 4, shortId;
	/**
	 * Null until a constructor, setValue or restore sets it; getValue, hashCode and toString
	 * dereference it without checking.
	 */
	AddrImp addr;
	UniId hostId = new UniId(0, 0), lanId = new UniId(0, 0);
	
	@Deprecated
	public CommAddr() {	}
	
	public CommAddr(int shortId, int channelType) {
		// Delegates with addrType 4 and no text, so the value ends up wrapped in a ShortIdAddr.
		this(4, null, channelType, shortId);
	}
	/**
	 * @param addrType  0/1 (IP), 2 (MAC Addr), 3 (UUID), 4 (ShortId)
	 * @param ipStr  addrType = 0/1, IP string;  addrType = 2 (MAC Addr), hexText string;  addrType = 3 (UUID), string format
	 * @param channelType
	 * @param shortId  addrType = 4 时为 shortId, addrType = 0/1 时为端口
	 */
	public CommAddr(int addrType, String ipStr, int channelType, int shortId) {
		this.channelType = channelType;
		// An unlisted addrType leaves addr null and addrType at its default of 5.
		switch (addrType) {
		case 4:
			this.addrType = 4;
			addr = new ShortIdAddr(shortId);
			break;
		case 2:
			this.addrType = 2;
			addr = new MacAddr(ipStr);
			break;
		case 3:
			this.addrType = 3;
			addr = new UuidAddr(ipStr);
			break;
		case 0:
		case 1:
			this.addrType = addrType;
			// For IP types the shortId argument is used as the port; the version comes from
			// addrType, not from what ipStr resolves to.
			addr = new IpAddr(ipStr, shortId);
			break;
		default:
		}
	}
	public CommAddr(int port, byte[] bytes, int channelType) {
		// The version is taken from the raw length before IpAddr can substitute ZERO_IP, so e.g. a
		// 6-byte array gives addrType 1.
		this.addrType = ipVersionOf(bytes);
		this.addr = new IpAddr(port, bytes);
		this.channelType = channelType;
	}
	private static int ipVersionOf(byte[] bytes) {
		return bytes.length == 4 ? 0 : 1;
	}
	
	public CommAddr(AddrImp addr, int channelType) {
		if (addr == null)
			throw new IllegalArgumentException("CommAddr must init with a non-null AddrImp.");
		this.addr = addr;
		// Maps the concrete class to its ADDR_TYPE_NAMES index; for IpAddr, the byte length
		// decides between 0 and 1.
		if (addr instanceof MacAddr)
			this.addrType = 2;
		else if (addr instanceof UuidAddr)
			this.addrType = 3;
		else if (addr instanceof ShortIdAddr)
			this.addrType = 4;
		else if (addr instanceof IpAddr)
			this.addrType = ((IpAddr)addr).getIpVersion() == 0 ? 0 : 1;
		this.channelType = channelType;
	}
	public CommAddr(IpAddr addr, int channelType) {
		addrType = addr.getIpVersion() == 0 ? 0 : 1;
		this.addr = addr;
		this.channelType = channelType;
	}

	@Override
	public CommAddr setValue(String text) {
		try {
			JSONObject obj = new JSONObject(text);
			// Each optX call falls back to the current field, so any key missing from the text
			// keeps the earlier value.
			addrType = obj.optInt("addrType", addrType);
			channelType = obj.optInt("channelType", channelType);
			// Reads both the ID spelling that getValue writes and the Id spelling; when both are
			// present, the later read wins.
			shortId = obj.optInt("shortID", shortId);
			shortId = obj.optInt("shortId", shortId);
			// lanId and hostId accept the same two spellings and are updated in place.
			lanId.setValue(obj.optString("lanID", lanId.getValue()));
			lanId.setValue(obj.optString("lanId", lanId.getValue()));
			hostId.setValue(obj.optString("hostID", hostId.getValue()));
			hostId.setValue(obj.optString("hostId", hostId.getValue()));

			// Builds a zero-valued instance for addrType, then overwrites it from the hex "addr"
			// string. The default string is the hex of that zero value, so a missing key leaves a
			// zero address. A type outside 0..4 leaves addr null.
			addr = null;
			switch (addrType) {
			default:
				break;
			case 0:
				addr = new IpAddr(0, new byte[4]);
				break;
			case 1:
				addr = new IpAddr(0, new byte[16]);
				break;
			case 2:
				// The byte[] constructor reads only the first six bytes, so this starts as
				// 00:00:00:00:00:00.
				addr = new MacAddr(new byte[6+2]);
				break;
			case 3:
				addr = new UuidAddr(new byte[16]);
				break;
			case 4:
				addr = new ShortIdAddr(0);
				break;
			}
			if (addr != null)
				addr.readBytes(HexCodec.decode(obj.optString("addr", HexCodec.encode(addr.toBytes())).toCharArray()));
		} catch (JSONException e) {
			// Malformed JSON is only logged; fields assigned before the failure keep their new
			// values, and this is returned either way.
			e.printStackTrace();
		}
		return this;
	}

	public UniId resolveHostId(UniId oldHostId) {
		// hostId is returned unless it equals UniId.MAC_ID, in which case the caller's id is
		// returned.
		return !UniId.MAC_ID.equals(hostId) ? hostId : oldHostId;
	}
	
	@Override
	public Object restore(Map<String, Object> info) {
		addrType = ISRUtil.restore(addrType, "addrType", info);
		channelType = ISRUtil.restore(channelType, "channelType", info);
		shortId = ISRUtil.restore(shortId, "shortId", info);
		
		// Same zero-valued template per addrType as fromJson, given to ISRUtil.restore as the
		// starting object; for an unlisted addrType, addr keeps its previous value.
		switch (addrType) {
		default:
			break;
		case 0:
			addr = new IpAddr(0, new byte[4]);
			break;
		case 1:
			addr = new IpAddr(0, new byte[16]);
			break;
		case 2:
			addr = new MacAddr(new byte[6+2]);
			break;
		case 3:
			addr = new UuidAddr(new byte[16]);
			break;
		case 4:
			addr = new ShortIdAddr(0);
			break;
		}
		addr = ISRUtil.restore(addr, "addr", info);
		
		// Neither save nor restore handles hostId, so it keeps whatever value this object already
		// had.
		this.lanId = ISRUtil.restore(lanId, "lanId", info);
		return this;
	}
	
	/**
	 * Stores the id objects as given, nulls included, and copies shortId into a wrapped
	 * ShortIdAddr so both values stay equal.
	 */
	public void setShortIdAndIds(int shortId, UniId hostId, UniId lanId) {
		this.shortId = shortId;
		this.lanId = lanId;
		if (addr != null  &&  addr instanceof ShortIdAddr)
			((ShortIdAddr)addr).shortId = shortId;
		this.hostId = hostId;
	}
	public void setIds(UniId hostId, UniId lanId) {
		// Uses -1 as shortId, which also overwrites the value of a wrapped ShortIdAddr.
		setShortIdAndIds(-1, hostId, lanId);
	}
	/**
	 * Unlike setShortIdAndIds, a null hostId keeps the current one, and lanId is never touched.
	 */
	public void setShortIdAndHost(int shortId, UniId hostId) {
		this.shortId = shortId;
		if (hostId != null)
			this.hostId = hostId;
		ShortIdAddr an = getShortIdAddr();
		if (an != null)
			an.shortId = shortId;
	}
	
	@Override
	public void save(Map<String, Object> info) {
		ISRUtil.save(addrType, "addrType", info);
		ISRUtil.save(channelType, "channelType", info);
		ISRUtil.save(shortId, "shortId", info);
		ISRUtil.save(addr, "addr", info);
		ISRUtil.save(lanId, "lanId", info);
	}

	@Override
	public CommAddr clone() {
		// Deep-copies addr and both UniIds so the clone can be changed through setters or
		// readBytes without affecting the original.
		CommAddr na = (CommAddr)super.clone();
		
		if (na != null) {
			if (addr != null)
				na.addr = (AddrImp)addr.clone();
			if (hostId != null)
				na.hostId = (UniId)hostId.clone();
			if (lanId != null)
				na.lanId = (UniId)lanId.clone();
		}
		
		return na;
	}

	@Override
	public String getValue() {
		try {
			// addr becomes hex of its toBytes form; e.g. a ShortIdAddr gives 16 hex digits.
			return new JSONObject()
					.put("addrType", addrType)
					.put("channelType", channelType)
					.put("shortID", shortId)
					.put("hostID", hostId.getValue())
					.put("lanID", lanId.getValue())
					.put("addr", HexCodec.encode(addr.toBytes()))
					.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only when building the JSON throws JSONException.
		return "{}";
	}

	@Override
	public boolean equals(Object obj) {
		// A null id on either side acts as a wildcard, so objects with different ids can still be
		// equal; hashCode leaves the ids out for that reason.
		if (obj == this)
			return true;
		else if (obj instanceof CommAddr) {
			// ID 不冲突、地址类型、channel 和 Addr 都相同即为相同
			return (hostId == null || ((CommAddr)obj).hostId == null || hostId.equals(((CommAddr)obj).hostId))
				&& (lanId == null || ((CommAddr)obj).lanId == null || lanId.equals(((CommAddr)obj).lanId))
				&& addrType == ((CommAddr)obj).addrType  &&  channelType == ((CommAddr)obj).channelType 
				&& addr != null  &&  addr.equals(((CommAddr)obj).addr);
		} else
			return false;
	}
	public AddrImp getAddrImp() {
		return addr;
	}
	public int getAddrType() {
		return addrType;
	}
	
	public int getChannelType() {
		return channelType;
	}
	@Override
	public int hashCode() {
		// Leaves out hostId and lanId, which can differ between objects that equals treats as
		// equal.
		return addrType + channelType + addr.hashCode();
	}
	public IpAddr getIpAddr() {
		return (addr instanceof IpAddr) ? (IpAddr)addr : null;
	}
	public UniId getLanId() {
		return lanId;
	}
	public int getChannelIndex() {
		// Returns channelType, the same value as getChannelType.
		return channelType;
	}
	public int getShortId() {
		return shortId;
	}
	
	@Override
	public String toString() {
		// %4X pads shortId in hex to width 4, e.g. 26 prints as "  1A"; lanId and hostId are
		// concatenated into the format string itself.
		return String.format("{%s+%s: [%4X]%s, lanId:" + lanId + ", hostId:" + hostId + "}", ADDR_TYPE_NAMES[addrType], LINK_TYPE_NAMES[channelType], shortId, addr.toString());
	}
	public ShortIdAddr getShortIdAddr() {
		return (addr instanceof ShortIdAddr) ? (ShortIdAddr)addr : null;
	}
}
