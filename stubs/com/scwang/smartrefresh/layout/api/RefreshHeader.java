/*
 * Stand-in for SmartRefreshLayout 1.x's header interface (see SmartRefreshLayout): the view shown
 * above the content while pulling, told whether the pull has passed the refresh point and when the
 * refresh has finished.
 */
package com.scwang.smartrefresh.layout.api;

import android.view.View;

public interface RefreshHeader {

    View getView();

    void onPulling(boolean overThreshold);

    void onFinish();
}
