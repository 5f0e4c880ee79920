/*
 * Callback contract that hands a single ServiceInfo to its implementer.
 */
package com.oe.platform.android.base;

import com.oe.platform.android.entity.ServiceInfo;

public interface ServiceInfoListener {

    void onServiceInfo(ServiceInfo info);
}
