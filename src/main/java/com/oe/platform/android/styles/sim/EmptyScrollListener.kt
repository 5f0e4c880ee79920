/*
 * Scroll listener with no overrides, used when the list has no adapter.
 */
package com.oe.platform.android.styles.sim

import androidx.recyclerview.widget.RecyclerView

class EmptyScrollListener : RecyclerView.OnScrollListener()
