/*
 * Test-side stand-in for the phone's Bluetooth LE scanner service, which takes scan starts and stops
 * one at a time: Robolectric's scanner keeps its scans in a plain list, and the app starts and stops
 * scans from several threads (BleManager, ConnectionManager) while MeshRadio reads the list.
 * robolectric.properties registers it.
 */
package standin.mesh;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;
import java.util.Set;

@Implements(BluetoothLeScanner.class)
public class LeScannerShadow extends ShadowBluetoothLeScanner {
    @Implementation
    @Override
    protected synchronized void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
    }

    @Implementation
    @Override
    protected synchronized void stopScan(ScanCallback callback) {
        super.stopScan(callback);
    }

    @Override
    public synchronized Set<ScanCallback> getScanCallbacks() {
        return super.getScanCallbacks();
    }
}
