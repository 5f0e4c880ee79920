/*
 * The Bluetooth side of the mesh core: its own LE scan, the GATT connections to bridges, and the
 * bytes exchanged with them.
 * - Scanning runs while auto-connect wants more bridges, or continuous scanning, advert listening
 *   or the discovery filter is on; every advertisement goes to the client's ScanCallback, which
 *   hands it back through MeshService.processMeshAdvert to MeshApi.parseScanRecord, and from there
 *   to addScanResult (a connectable bridge) or processScanData (mesh data in an advertisement).
 * - Auto-connect (startAutoConnect(n)) connects to bridges until n are ready. A
 *   bridge is ready once its mesh service is found and notifications are on; that posts message 1
 *   to the client handler, and losing one posts message 2, both with the bridge count and address.
 * - Packets go out through the first ready bridge on the mesh data characteristic in fragments of
 *   at most 20 bytes: a header byte (packet type, 0x80 while more fragments follow), then up to 19
 *   bytes. Incoming notifications are put together the same way; MCP packets go to
 *   MessageTransport, MASP packets to AssociationManager. Service data in an advertisement carries
 *   the same type byte followed by one whole packet.
 */
package com.calterex.internal.mesh_le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.UUID;

public final class ConnectionManager {

	/** 16-bit service 0xFEF1, the marker bytes F1 FE that MeshApi looks for in advertisements. */
	public static final UUID MESH_SERVICE = UUID.fromString("0000fef1-0000-1000-8000-00805f9b34fb");
	/** Write and notify characteristic of the mesh service. */
	public static final UUID MESH_DATA = UUID.fromString("c0de0001-fef1-4d65-7368-627269646765");
	static final UUID NOTIFY_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final int TYPE_MCP = 0, TYPE_MASP = 1, MORE_FRAGMENTS = 0x80, FRAGMENT_SIZE = 19;

	private static ConnectionManager instance;

	private Context context;
	private Handler callbackHandler;
	private int scanMode;
	private ScanCallback scanCallback;
	private int wantedBridges;
	private boolean notificationsEnabled = true;
	private boolean scanningEnabled;
	private boolean relayEnabled;
	private boolean monitoring;
	private boolean scanActive;
	private final LinkedHashMap<String, Link> links = new LinkedHashMap<String, Link>();

	/** One bridge connection. */
	private static final class Link {
		final String address;
		BluetoothGatt gatt;
		BluetoothGattCharacteristic data;
		boolean ready;
		boolean writing;
		final ArrayDeque<byte[]> writes = new ArrayDeque<byte[]>();
		final ByteArrayOutputStream received = new ByteArrayOutputStream();

		Link(String address) {
			this.address = address;
		}
	}

	private final android.bluetooth.le.ScanCallback leCallback = new android.bluetooth.le.ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			ScanCallback callback = scanCallback;
			ScanRecord record = result.getScanRecord();
			if (callback != null && record != null)
				callback.onScanResult(new DeviceHandle(result.getDevice()), result.getRssi(), record.getBytes());
		}
	};

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			synchronized (ConnectionManager.this) {
				Link link = links.get(gatt.getDevice().getAddress());
				if (link == null) {
					gatt.close();
					return;
				}
				link.gatt = gatt;
				if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
					gatt.discoverServices();
				else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS)
					drop(link);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			synchronized (ConnectionManager.this) {
				Link link = links.get(gatt.getDevice().getAddress());
				if (link == null)
					return;
				BluetoothGattService service = gatt.getService(MESH_SERVICE);
				link.data = service == null ? null : service.getCharacteristic(MESH_DATA);
				if (link.data == null) {
					drop(link);
					return;
				}
				gatt.setCharacteristicNotification(link.data, notificationsEnabled);
				BluetoothGattDescriptor config = link.data.getDescriptor(NOTIFY_CONFIG);
				if (config != null) {
					config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					if (gatt.writeDescriptor(config))
						return;
				}
				onReady(link);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			synchronized (ConnectionManager.this) {
				Link link = links.get(gatt.getDevice().getAddress());
				if (link != null && !link.ready)
					onReady(link);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			synchronized (ConnectionManager.this) {
				Link link = links.get(gatt.getDevice().getAddress());
				if (link == null)
					return;
				link.writing = false;
				MessageTransport.getInstance().post(() -> writeNext(link));
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] value = characteristic.getValue();
			if (value == null || value.length == 0 || !MESH_DATA.equals(characteristic.getUuid()))
				return;
			synchronized (ConnectionManager.this) {
				Link link = links.get(gatt.getDevice().getAddress());
				if (link == null)
					return;
				link.received.write(value, 1, value.length - 1);
				if ((value[0] & MORE_FRAGMENTS) == 0) {
					deliver(value[0] & 0x7f, link.received.toByteArray(), 0);
					link.received.reset();
				}
			}
		}
	};

	private ConnectionManager() {
	}

	public static synchronized ConnectionManager getInstance() {
		if (instance == null)
			instance = new ConnectionManager();
		return instance;
	}

	synchronized void initialize(Context context, Handler callbackHandler, int scanMode) {
		this.context = context;
		this.callbackHandler = callbackHandler;
		this.scanMode = scanMode;
		updateScan();
	}

	synchronized void setScanCallback(ScanCallback callback) {
		this.scanCallback = callback;
		updateScan();
	}

	/** Starts auto-connect: keeps connecting to advertised bridges until numBridges are connected. */
	synchronized void startAutoConnect(int numBridges) {
		wantedBridges = numBridges;
		updateScan();
	}

	/** Stops auto-connect; bridges already connected stay. */
	synchronized void stopAutoConnect() {
		wantedBridges = 0;
		updateScan();
	}

	/** Whether auto-connect is on. */
	synchronized boolean isAutoConnectEnabled() {
		return wantedBridges > 0;
	}

	/** Continuous scanning for mesh packets in advertisements; returns the new setting. */
	synchronized boolean enableRelay(boolean enable) {
		relayEnabled = enable;
		updateScan();
		return enable;
	}

	synchronized void setNotificationsEnabled(boolean enable) {
		notificationsEnabled = enable;
		for (Link link : links.values())
			if (link.ready)
				link.gatt.setCharacteristicNotification(link.data, enable);
	}

	synchronized void setScanningEnabled(boolean enable) {
		scanningEnabled = enable;
		updateScan();
	}

	synchronized void setMonitoring(boolean enable) {
		monitoring = enable;
		updateScan();
	}

	synchronized ArrayList<String> getDevices() {
		ArrayList<String> bridges = new ArrayList<String>();
		for (Link link : links.values())
			if (link.ready)
				bridges.add(link.address);
		return bridges;
	}

	synchronized void connect(MeshDevice device) {
		BluetoothDevice bluetoothDevice = device.getDevice();
		String address = bluetoothDevice.getAddress();
		if (context == null || links.containsKey(address))
			return;
		Link link = new Link(address);
		links.put(address, link);
		BluetoothGatt gatt = bluetoothDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
		if (gatt == null)
			links.remove(address);
		else if (link.gatt == null)
			link.gatt = gatt;
		updateScan();
	}

	/** A connectable bridge was advertised: auto-connect takes it while it wants more bridges. */
	synchronized void addScanResult(MeshScanResult result) {
		if (links.size() < wantedBridges)
			connect(result.device);
	}

	/** Service data of an advertisement: a type byte and one packet. */
	void processScanData(byte[] data, int rssi) {
		boolean listening;
		synchronized (this) {
			listening = scanningEnabled || relayEnabled;
		}
		if (data.length > 1 && (data[0] == TYPE_MASP || listening))
			deliver(data[0], Arrays.copyOfRange(data, 1, data.length), rssi);
	}

	private void deliver(int type, byte[] packet, int rssi) {
		if (type == TYPE_MCP)
			MessageTransport.getInstance().receive(packet);
		else if (type == TYPE_MASP)
			MessageTransport.getInstance().post(() -> AssociationManager.getInstance().receive(packet, rssi));
	}

	synchronized void removeDevice(String address) {
		Link link = links.get(address);
		if (link != null) {
			if (link.gatt != null)
				link.gatt.disconnect();
			drop(link);
		}
	}

	synchronized void clearDevices() {
		for (Link link : new ArrayList<Link>(links.values()))
			removeDevice(link.address);
	}

	/** Sends one packet through the first ready bridge; false when none is connected. */
	synchronized boolean send(int type, byte[] packet) {
		for (Link link : links.values()) {
			if (!link.ready)
				continue;
			for (int offset = 0; offset < packet.length; offset += FRAGMENT_SIZE) {
				int length = Math.min(FRAGMENT_SIZE, packet.length - offset);
				byte[] fragment = new byte[length + 1];
				fragment[0] = (byte) (type | (offset + length < packet.length ? MORE_FRAGMENTS : 0));
				System.arraycopy(packet, offset, fragment, 1, length);
				link.writes.add(fragment);
			}
			writeNext(link);
			return true;
		}
		return false;
	}

	private synchronized void writeNext(Link link) {
		if (link.writing || !link.ready || link.writes.isEmpty())
			return;
		link.data.setValue(link.writes.poll());
		link.writing = true;
		if (!link.gatt.writeCharacteristic(link.data)) {
			link.writing = false;
			link.writes.clear();
		}
	}

	private void onReady(Link link) {
		link.ready = true;
		post(1, link.address);
		updateScan();
	}

	private void drop(Link link) {
		if (links.get(link.address) != link)
			return;
		links.remove(link.address);
		if (link.gatt != null)
			link.gatt.close();
		if (link.ready)
			post(2, link.address);
		updateScan();
	}

	private void post(int what, String address) {
		if (callbackHandler == null)
			return;
		Bundle data = new Bundle();
		data.putInt("_Number bridges connected", getDevices().size());
		data.putString("_ Device Address", address);
		Message msg = callbackHandler.obtainMessage(what);
		msg.setData(data);
		msg.sendToTarget();
	}

	private void updateScan() {
		boolean wanted = context != null && scanCallback != null
				&& (monitoring || relayEnabled || scanningEnabled || links.size() < wantedBridges);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
		if (wanted == scanActive || scanner == null)
			return;
		try {
			if (wanted)
				scanner.startScan(null, new ScanSettings.Builder().setScanMode(scanMode).build(), leCallback);
			else
				scanner.stopScan(leCallback);
			scanActive = wanted;
		} catch (RuntimeException e) {
			// no permission or the adapter went off: the next change tries again
		}
	}

	synchronized void release() {
		wantedBridges = 0;
		monitoring = relayEnabled = scanningEnabled = false;
		updateScan();
		for (Link link : new ArrayList<Link>(links.values()))
			if (link.gatt != null)
				link.gatt.close();
		links.clear();
		synchronized (ConnectionManager.class) {
			if (instance == this)
				instance = null;
		}
	}
}
