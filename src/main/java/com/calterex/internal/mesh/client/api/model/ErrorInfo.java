/*
 * One entry of the error list in an ErrorResponse or a NewDeviceBroadCastStatusResponse.
 */
package com.calterex.internal.mesh.client.api.model;

public class ErrorInfo {
}
