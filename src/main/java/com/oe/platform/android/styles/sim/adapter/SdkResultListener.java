/*
 * Callback that receives an SdkUtil.StatusMapping result.
 */
package com.oe.platform.android.styles.sim.adapter;

import com.oe.platform.android.util.SdkUtil;

public interface SdkResultListener {
  void onResult(SdkUtil.StatusMapping result);
}
