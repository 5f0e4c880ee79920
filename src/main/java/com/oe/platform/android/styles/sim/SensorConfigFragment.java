/*
 * The "device configure" tab DeviceControlFragment gives the configurable sensors (its only caller,
 * which builds the page by reflection and hands it isGroup, shortId, devType and showTitle). What a
 * sensor is configured to do is what its slots are bound to, so the page is SensorBindFragment's:
 * the sensor's slots, each opening SimBindTargetFragment.
 */
package com.oe.platform.android.styles.sim;

public class SensorConfigFragment extends SensorBindFragment {
}
