/*
 * Stand-in for SmartRefreshLayout 1.x's layout interface (not served; the served 2.x is built on the
 * old support library): what a refresh listener may call back on.
 */
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {

    void finishRefresh();
}
