/*
 * Client object handed to the mesh core at creation for its connection-side hooks; MeshSession
 * keeps it for the session.
 */
package com.calterex.internal.mesh_le;

public interface ConnectionCallback {
}
