/*
 * Test-side radio for the stand-in mesh lights: puts a StandInMesh on Robolectric's Bluetooth.
 * Each light gets a BluetoothDevice; connecting GATT to it finds the mesh service, and writes to
 * its mesh data characteristic reach the StandInMesh, whose answers come back as notifications.
 * A daemon thread advertises every light (bridge advert and, while unassociated, its announcement)
 * to the running LE scans every 100 ms until the mesh is closed. bindService(app) makes bindService(MeshService) connect.
 * A later start in the same sandbox (the app's singletons live on there) finds the same lights and service.
 */
package standin.mesh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.calterex.csrmesh2.MeshService;
import com.calterex.internal.mesh_le.ConnectionManager;
import com.ws.up.frame.network.NetworkConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class MeshRadio {

    private static final UUID NOTIFY_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private MeshRadio() {
    }

    /** The lights on the air in this sandbox and the devices that reach them in the current test. */
    private static StandInMesh current;
    private static volatile BluetoothDevice[] devices;
    private static MeshService service;

    /**
     * Puts count stand-in lights on the air and returns them. Like devices, lights already on the
     * air stay there (with their associations) for a later start in the same sandbox, until closed.
     */
    public static StandInMesh install(int count) {
        return install(Collections.nCopies(count, NetworkConfig.DeviceTypes.LightTypes.rgbcw));
    }

    /** Puts one stand-in device of each given type on the air, as install(count) does lights. */
    public static synchronized StandInMesh install(List<Integer> types) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        boolean fresh = current == null || current.isClosed();
        StandInMesh mesh = fresh ? new StandInMesh(types) : current;
        BluetoothDevice[] reach = new BluetoothDevice[mesh.lights.size()];
        for (int i = 0; i < reach.length; i++) {
            StandInLight light = mesh.lights.get(i);
            reach[i] = adapter.getRemoteDevice(light.address);
            shadowOf(reach[i]).setGattConnectionInterceptor(gatt -> connect(mesh, light, gatt));
        }
        devices = reach;
        current = mesh;
        if (!fresh)
            return mesh;
        Thread advertiser = new Thread(() -> {
            while (!mesh.isClosed()) {
                try {
                    Thread.sleep(100);
                    BluetoothDevice[] on = devices;
                    for (int i = 0; i < on.length; i++)
                        for (byte[] record : new byte[][]{mesh.lights.get(i).bridgeAdvert(), mesh.lights.get(i).announceAdvert()})
                            if (record != null)
                                advertise(BluetoothAdapter.getDefaultAdapter(), new ScanResult(on[i], ScanRecord.parseFromBytes(record), -50,
                                        SystemClock.elapsedRealtimeNanos()));
                } catch (InterruptedException e) {
                    return;
                } catch (RuntimeException e) {
                    // a failure while advertising (e.g. in the app's scan callback): try again next round
                }
            }
        }, "MeshRadio");
        advertiser.setDaemon(true);
        advertiser.start();
        return mesh;
    }

    /** Every LE scanner of the sandbox: an app that lives on into a later test still scans on its first one. */
    private static final Set<BluetoothLeScanner> scanners = new LinkedHashSet<>();

    private static void advertise(BluetoothAdapter adapter, ScanResult result) {
        List<BluetoothLeScanner> all;
        synchronized (scanners) {
            if (adapter.getBluetoothLeScanner() != null)
                scanners.add(adapter.getBluetoothLeScanner());
            all = new ArrayList<>(scanners);
        }
        for (BluetoothLeScanner scanner : all)
            for (ScanCallback callback : shadowOf(scanner).getScanCallbacks())
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    /** Makes bindService for MeshService connect to a MeshService created here; returns it. */
    public static synchronized MeshService bindService(Application app) {
        // one service per sandbox, as one per phone: a later start binds the same one again
        if (service == null)
            service = Robolectric.setupService(MeshService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MeshService.class),
                service.onBind(new Intent().putExtra(MeshService.EXTRA_START_NSD_FLAG, false)));
        return service;
    }

    private static void connect(StandInMesh mesh, StandInLight light, BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(ConnectionManager.MESH_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(ConnectionManager.MESH_DATA,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        data.addDescriptor(new BluetoothGattDescriptor(NOTIFY_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(data);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                mesh.write(light.address, characteristic.getValue(), fragment -> {
                    BluetoothGattCharacteristic notification = new BluetoothGattCharacteristic(
                            ConnectionManager.MESH_DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                    notification.setValue(fragment);
                    app.onCharacteristicChanged(g, notification);
                });
                app.onCharacteristicWrite(g, characteristic, status);
            }
        });
        shadow.notifyConnection(light.address);
    }
}
