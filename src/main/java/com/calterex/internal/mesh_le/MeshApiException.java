/*
 * Thrown by the mesh core when a call cannot be carried out in its current state.
 */
package com.calterex.internal.mesh_le;

public class MeshApiException extends RuntimeException {
	public MeshApiException(String message) {
		super(message);
	}
}
