/*
 * Runs BLE discovery for the app as a lazily created singleton: it checks for BLE support, obtains
 * and caches the system adapter, and records an availability code from 0 to 3 that listeners hear
 * about on a serial task pool. A scan runs for a bounded time, and scanTimer ends it by calling
 * stopScanning. On API 18–20 results come through a LeScanCallback and on API 21+ through a
 * ScanCallback, and each advertisement is wrapped in a BleScanResult that finds its AD structures
 * in the raw bytes. A receiver registered in the constructor drops the adapter whenever the
 * Bluetooth radio changes state, and rebuilds it and scans for 12 s when the radio comes back on.
 */
package com.ws.up.base.comm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.frame.CoreData;
import com.ws.utils.HexCodec;
import com.ws.utils.ListenerList;
import com.ws.utils.TaskPool;
import com.ws.utils.Util;

import java.util.List;

/** 用于执行基本的BLE工作：
 * - 检查和初始化BLE功能
 * - 扫描BLE设备 */
@SuppressLint("MissingPermission")
public class BleManager 
{
	private static volatile BleManager instance = null;
    private static final Object instanceLock = new Object();
	
	/** 当前BLE状态值：0 不支持BLE，1 蓝牙已关闭，2 适配器不可用，3 可用 */
	private int state = 0;

	/**
	 * Read into a local in each method that uses it, because the broadcast receiver can set this
	 * field to null on another thread at any time.
	 */
	private BluetoothAdapter adapter;

	/** BLE扫描监听集合 */
	public final ListenerList<ScanListener> listeners = new ListenerList<>();

	/** 用于清除和重建{@link #adapter}...表示超过了超时期限，就需要重新创建 */
	private Util.IdleTimer timeoutTimer = new Util.IdleTimer(20000);

	/** API 18～20的LE扫描回调 */
	private BluetoothAdapter.LeScanCallback leScanCallback = null;

	/** API 21及以上的扫描回调 */
	private ScanCallback scanCallback = null;

	/** 每次扫描的持续时间：6秒 */
	private static final long SCAN_PERIOD = 6000;

	private Util.PeriodicTask scanTimer;
	
	private BleManager() 
	{
		new Util.IdleTimer(3000);
		// The timer's task is stopScanning, so every bounded scan ends when this timer fires.
		scanTimer = new Util.PeriodicTask(0, -1, SCAN_PERIOD, this::stopScanning);
		initAdapter();

		// 创建动作广播接收器
		BroadcastReceiver bluetoothState = new BroadcastReceiver() 
	    {
	        @Override
	        public void onReceive(Context context, Intent intent) 
	        {
	            String action = intent.getAction();
	            // 如果是BLE设备状态改变的动作...
	            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) 
	            {
	                final int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
	                // Only the STATE_ON branch rebuilds the adapter; in every other radio state,
	                // getDevice and setScanning see null and return early.
	                adapter = null; //当本地蓝牙状态改变后，都需要重新创建adapter对象
	                cancelTimer();
	                switch(btState)
	                {
	                    // Falls through into STATE_OFF, so turning off and off both set state 1;
	                    // only turning off also cancels the scan timer.
	                    case BluetoothAdapter.STATE_TURNING_OFF:
	                        scanTimer.cancel();
	                    case BluetoothAdapter.STATE_OFF:      // 将蓝牙设备关闭时的逻辑写在此处
	                    	setState(1);
	                    	break;
	                        
	                    case BluetoothAdapter.STATE_ON:       // 将蓝牙设备打开时的逻辑写在此处
	                    	initAdapter();
	                    	// A device without BLE support keeps state 0; every other state is
	                    	// forced to 3 here, even if initAdapter set 2.
	                    	if(state != 0) setState(3);
	                    	// scanFor runs only while state is 3, so when state is 0 no scan
	                    	// starts.
	                    	scanFor(12000);
	                    	break;
	                }
	            }
	        }
	    };
	    // 注册动作接收器
	    CoreData.appContext.registerReceiver(bluetoothState, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}


	/** 改变BLE状态并通知监听者 */
	private void setState(int newState)
	{
		// Listeners hear only real changes, and they are called on the serial pool, not on the
		// thread that changed the state.
		if(newState != state)
		{
			int oldState = state;
			state = newState;
			TaskPool.getSerialPool().post(() -> listeners.forEach((lsn) -> {lsn.onChanged(this, newState, oldState);}));
		}
	}
	
	/** 开始或停止扫描BLE设备 */
	@TargetApi(18)
	private boolean setScanning(boolean enable) 
	{    	
		BluetoothAdapter adapter = this.adapter;
		
		if(enable) 
		{    		
			// With no adapter, a start request fails; stopScanning reacts to a false result by
			// restarting the timer.
			if(adapter == null) return false;
			
			if(Build.VERSION.SDK_INT < 18) return false; // BLE不支持4.3以下版本！
			else
			if(Build.VERSION.SDK_INT >= 18 && Build.VERSION.SDK_INT < 21)
			{
				// Any scan still registered with the same singleton callback is stopped before the
				// new one starts.
				adapter.stopLeScan(getLeCallback());
				if (!adapter.startLeScan(null, getLeCallback())) return false;
			}
			else
			if(Build.VERSION.SDK_INT >= 21) 
			{ 
				/*API 21*/
				ScanSettings.Builder builder = new ScanSettings.Builder();
				builder.setReportDelay(0);
				builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
				if(Build.VERSION.SDK_INT >= 23)
				{
					builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
					builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
					builder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
				}
				ScanSettings settings = builder.build();
				BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
				// getBluetoothLeScanner returns null while Bluetooth is off, and the start then
				// reports failure.
				if(scanner != null) scanner.startScan(null, settings, getScanCallback());
				else return false;
			}
			else
			{
				new Throwable().printStackTrace();
				return false;
			}
		}
		else 
		{
			// With no adapter there is nothing to stop, so a stop request counts as success.
			if(adapter == null) return true;
			
			if(Build.VERSION.SDK_INT < 18) return false;
			else
			if(Build.VERSION.SDK_INT >= 18 && Build.VERSION.SDK_INT < 21)
			{
				adapter.stopLeScan(getLeCallback());
			}
			else
			if(Build.VERSION.SDK_INT >= 21) 
			{ /*API 21*/
				BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
				// stopScan must receive the same callback instance that startScan was given, which
				// is why getScanCallback always returns one shared object.
				if(scanner != null) scanner.stopScan(getScanCallback());
			}
			else
			{
				new Throwable().printStackTrace();
				return false;
			}
		}
		
		return true;
	}
    
    /** BLE是否可用（状态为3）*/
    private boolean isScanning() { return state == 3; }
	
	/** BLE扫描回调：其实返回是一个单例对象 */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private ScanCallback getScanCallback() 
	{
		// Double-checked lazy creation that locks on the listeners list; the same lock guards
		// getLeCallback.
		if(scanCallback == null)
			synchronized(listeners) 
			{
				if(scanCallback == null) 
				{
		        	scanCallback = new ScanCallback() 
		        	{
						@Override
						public void onScanFailed(int arg0) 
						{
						}
						
						@Override
						public void onScanResult(final int callbackType, ScanResult result) 
						{
							// Results without a scan record are dropped; each listener gets its
							// own BleScanResult, parsed separately, on the serial pool.
							final byte[] scanRecord = (result.getScanRecord() != null ? result.getScanRecord().getBytes() : null);
							
							listeners.forEach((lsn) -> {
								if(scanRecord != null) TaskPool.getSerialPool().post(() -> lsn.onResult(new BleScanResult(new BleDevice(result.getDevice()), scanRecord, result.getRssi())));
							});
						}
						
						@Override
						public void onBatchScanResults(List<ScanResult> results) 
						{
							for (ScanResult result : results) 
							{
					            // Batch results are fed one by one through onScanResult, so they
					            // reach listeners the same way as single results.
					            onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
					        }
						}
		    		};
				}
			}

		return scanCallback;
	}
	
	/** API 18～20的BLE扫描回调：返回是一个单例对象 */
	private BluetoothAdapter.LeScanCallback getLeCallback() 
	{
		if(leScanCallback == null)
			synchronized(listeners) 
			{
				if(leScanCallback == null) 
				{
					// Unlike the API 21+ path, listeners are called directly on the callback's
					// thread, and a null scanRecord is passed through unchecked.
					leScanCallback = (device, rssi, scanRecord) ->
					{ listeners.forEach((lsn) -> lsn.onResult(new BleScanResult(new BleDevice(device), scanRecord, rssi))); };
				}
			}
		
		return leScanCallback;
	}
	
	/** 获得BleManager对象的单例*/
	public static BleManager getInstance() 
	{
		// The first call constructs the manager, which registers the state receiver and may post
		// listener notifications.
		if (instance == null) 
		{
			synchronized(instanceLock) 
			{
				if (instance == null) instance = new BleManager();
			}
		}

		return instance;
	}
	
	/** 获取BLE设备对象 */
	public BleDevice getDevice(String addr)
	{
		BluetoothAdapter adapter = this.adapter;
		// Null when the adapter is gone or no address is given; getRemoteDevice throws
		// IllegalArgumentException for a malformed address.
		if(adapter == null || addr == null) return null;
		else return new BleDevice(adapter.getRemoteDevice(addr));
	}
	
	/** 停止扫描定时器 */
	public synchronized void cancelTimer()
	{
		if(scanTimer.isRunning()) 
		{
			scanTimer.cancel(); 
		}
	}

	/** 为true时在当前线程直接开始扫描，否则投递到主线程；每次开始扫描时翻转 */
	private boolean pendingStart = false;
	
	/** 本地BLE扫描（设定时间）*/
	public synchronized void scanFor(long millis)
	{
		// isScanning only checks that state is 3; it does not tell whether a scan is running.
		if(!isScanning()) return;

	    // The duration is clamped: scanFor(0) or scanFor(90000) scans for 60000 ms, and
	    // scanFor(12000) stays at 12000.
	    if(millis <= 0 || millis >= 60000) 
	    	millis = 60000; // 最多扫描1分钟

	    // start is called with the new duration even when the timer is already running, but only a
	    // call that finds it idle starts the radio scan.
	    boolean firstStart = !scanTimer.isRunning();
	    scanTimer.start(millis);
        if(!firstStart) return; // 说明已经在执行

        // 立即开始扫描
        Runnable runner = () ->
        {
        	setScanning(true);
        	TaskPool.getSerialPool().post(() -> listeners.forEach(ScanListener::onStarted));
        };
        // Successive real starts alternate: the first is posted to the main looper, the next runs
        // on the calling thread, and so on.
        if(pendingStart) runner.run(); else new Handler(Looper.getMainLooper()).post(runner);

        pendingStart = !pendingStart;
	}
	
	/** 初始化BLE设备，成功返回是，否则失败（如设备不可用）*/
	@SuppressLint("InlinedApi")
	final synchronized boolean initAdapter()
	{
		// The cached adapter is reused until timeoutTimer reports expiry; after that a new one is
		// fetched from BluetoothManager.
		if(adapter != null && !timeoutTimer.isExpired()) return true;
		
		Context b = CoreData.appContext;
		// Without the BLE feature or the Bluetooth system service, state becomes 0.
		if(!b.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || b.getSystemService(Context.BLUETOOTH_SERVICE) == null)
		{
			setState(0);
			return false;
		}
		
		BluetoothManager bm = (BluetoothManager)b.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = bm.getAdapter();
		// An adapter that is missing or disabled gives state 2, not the 1 set by the radio-off
		// broadcast.
		if (adapter == null || !adapter.isEnabled()) 
		{
			setState(2);
			return false;
		}
		else
		{
			setState(3);
			return true;
		}
	}

	public int getState() {
		return state;
	}
	
	/** 停止扫描 */
	public synchronized void stopScanning()
	{ 
		// A failed stop restarts the timer so that the stop is tried again later; listeners are
		// still told onStopped now, on the calling thread.
		if(!setScanning(false))
		{
			scanTimer.restart();
		}
		// 完成监听者通知
		listeners.forEach(ScanListener::onStopped);
	}

	/** BLE-扫描监听 */
	static public abstract class ScanListener extends CommLan.LanCallback<BleManager>
	{ 
		/**
		 * Called once per advertisement received; the inherited LanCallback methods throw unless
		 * overridden, and this manager calls onStarted, onStopped and onChanged.
		 */
		abstract public void onResult(BleScanResult scanAdv);
	}

	/** 封装{@link android.bluetooth.BluetoothDevice} */
	static public class BleDevice 
	{
		public BluetoothDevice device;

		/**
		 * A null device is rejected, so getAddress, getName, equals and hashCode never have to
		 * check for null.
		 */
		public BleDevice(BluetoothDevice dev) 
		{ 
			if(dev == null)
				throw new IllegalArgumentException("BleDevice must init with a valid dev, not null!");
			device = dev;
		}

		/** 获取设备地址 */
		public String getAddress() { return device.getAddress(); }

		/** 获取设备的名称 */
		public String getName() { return device.getName(); }

		@Override
		public boolean equals(Object obj) 
		{
			// Two wrappers are equal when their BluetoothDevice objects are equal, which for that
			// class means the same hardware address.
			return (obj != null && (obj == this || (obj instanceof BleDevice && device.equals(((BleDevice)obj).device))));
		}

		@Override
		public int hashCode() { return device.hashCode(); }

		@Override
		public String toString() { return device.toString(); }
	}

	static public class BleScanResult
	{
		/** 与BLE设备连接对象 */
		public BleDevice device;
		/** BLE广播包 */
		public byte[] scanBytes;
		/** 信号强度 */
		public double rssi = -10000.0;
		/** -1表示无信息，如果>=0，则是AD类型2的数据段在scanBytes中的起始位置 */
		public int serviceUuidPos = -1;
		/** 如果>=0，表示该数据段的长度字节值，即 scanBytes[serviceUuidPos] */
		public int serviceUuidLen = -1;
		/** -1表示无信息，如果>=0，则是AD类型3的数据段在scanBytes中的起始位置 */
		public int nameDataPos = -1;
		/** 如果>=0，表示该数据段的长度字节值，即 scanBytes[nameDataPos] */
		public int nameDataLen = -1;
		/** -1表示无信息，如果>=0，则是AD类型0xFF（自定义数据）的数据段在scanBytes中的起始位置 */
		public int manufDataPos = -1;
		/** 如果>=0，表示该数据段的长度字节值，即 scanBytes[manufDataPos] */
		public int manufDataLen = -1;

		/** 创建设备的扫描记录 */
		public BleScanResult(BleDevice device, byte[] scanBytes, double rssi)
		{
			this.device = device;
			this.scanBytes = scanBytes;
			this.rssi = rssi;
			// Parsing runs in the constructor, so the position and length fields are ready as soon
			// as the object exists.
			parse();
		}

		/** 解析广播包以填充AD字段标识结果 */
		public void parse()
		{
			if(scanBytes == null) return;
			final int adDataSize = 4;
			int i = 0;
			// 按照 <长度> <数据段> 格式反复解析
			while(i < scanBytes.length)
			{
				// Each AD structure is a length byte L followed by L bytes whose first byte is the
				// type; the mask keeps lengths 128–255 from going negative.
				int len = 0xFF & scanBytes[i]; // 注意优先级
				if(len < 1) break; // 数据结束
				// The structure's last byte is at i + len, so a structure that ends exactly at the
				// end of the buffer is accepted, and a truncated one ends parsing.
				if(i + len >= scanBytes.length) break; // 数据段超出广播包

				int dataType = 0xFF & scanBytes[i + 1];
				switch(dataType)
				{
					case 2:
					{
						// A later structure of the same type overwrites the earlier one, so only
						// the last of each type is kept.
						serviceUuidPos = i; serviceUuidLen = len;
						break;
					}
					case 0xFF:
					{
						manufDataPos = i; manufDataLen = len;
						break;
					}
					case 3:
					{
						nameDataPos = i; nameDataLen = len;
						break;
					}
					default: break;
				}

				// adDataSize - 3 is 1, so the next start is i + len + 1; for example, bytes 02 01
				// 06 03 03 AA FE skip type 1 at 0, record type 3 at 3 with length 3, and stop at
				// 7.
				i += (len + adDataSize - 3); // 找到下一个AD结构的起始位置
			}
		}

		/** 假定服务标识必须是2字节的UUID */
		public boolean hasServiceId(int suuidH)
		{
			// AD types 2 and 3 are the incomplete and complete lists of 16-bit service UUIDs, so
			// both are searched, starting with the one stored in nameDataPos.
			if(!(nameDataPos >= 0 || serviceUuidPos >= 0)) return false;
			// 服务标识可能在类型3或类型2的数据段中（均是2字节的UUID）
			int[] dataPos = { nameDataPos, nameDataLen, serviceUuidPos, serviceUuidLen };
			int i = 0;
			// dataPos holds (position, length) pairs, so the loop visits index 0 and index 2.
			while(i < dataPos.length - 1) // 每2个元素（位置、长度）为一组
			{
				int p = dataPos[i]; int len = dataPos[i+1]; i += 2;
				if(p < 0) continue; // 无效位置
				// p + 2 skips the length and type bytes; a structure of length L holds (L-1)/2
				// UUIDs, so L = 5 means two 16-bit values are read and compared.
				BufProcessor bp = new BufProcessor(scanBytes, p + 2);
				int k = 0;
				while(k++ < (len-1)/2)
					if((0xFFFF & bp.readShort((short)0)) == suuidH) return true;
			}
			return false;
		}

		@Override
		public String toString() { return "{ rssi: " + rssi + ", name: " + device.getName() + ", addr: " + device.getAddress() + ", advt: " + HexCodec.toHex(scanBytes); }
	}
}
