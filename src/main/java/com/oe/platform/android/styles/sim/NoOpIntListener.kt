/*
 * Provides a shared IntCallback whose onValue ignores every value.
 */
package com.oe.platform.android.styles.sim

import com.oe.platform.android.w.IntCallback

/**
 * 空实现的Int回调监听器
 * 用于占位或默认情况下的空回调
 */
object NoOpIntListener : IntCallback {
    override fun onValue(value: Int) = Unit // 空实现
}
