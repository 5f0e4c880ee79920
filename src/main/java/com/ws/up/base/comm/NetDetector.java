package com.ws.up.base.comm;

import com.ws.utils.ListenerList;

/**
 * Network detector interface.
 *
 */
public abstract class NetDetector {

  /**
   * Start detection.
   */
  abstract public boolean startDetect();

  /**
   * Start detection within the given delay.
   *
   * @param delay Maximum delay.
   */
  abstract public boolean startDetectDelayed(long delay);

  /**
   * Check whether the firmware is reachable actively.
   *
   * @param info device low info to check
   * @return whethere the firmware is reachable
   */
  abstract public boolean checkDeviceReachable(BaseLowInfo info);

  /**
   * Stop detection.
   */
  abstract public boolean stopDetect();

  /**
   * Tick detection.
   *
   * @param tick tick interval
   */
  abstract public boolean tickDetect(long tick);

  /**
   * List of NetListener.
   */
  public final ListenerList<NetListener> listeners = new ListenerList<>();
}
