/*
 * Common base of the mesh model message classes (requests, states and responses exchanged with
 * the mesh REST interface).
 */
package com.calterex.internal.mesh.client.api.model;

public class CSRModelMessage {
}
