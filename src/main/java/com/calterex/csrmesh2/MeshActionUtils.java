/*
 * Device-side callback object MeshService hands to the mesh core when it creates it.
 */
package com.calterex.csrmesh2;

import com.calterex.internal.mesh_le.DeviceCallback;

class MeshActionUtils implements DeviceCallback {
}
