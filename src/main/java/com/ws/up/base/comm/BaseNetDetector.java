/*
 * Abstract QueuedComm subtype that declares no members of its own.
 */
package com.ws.up.base.comm;

public abstract class BaseNetDetector extends QueuedComm {

}
