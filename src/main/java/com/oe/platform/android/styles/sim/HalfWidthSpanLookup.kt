/*
 * Lets header rows fill two grid columns, while every other item takes a single column.
 */
package com.oe.platform.android.styles.sim

import androidx.recyclerview.widget.GridLayoutManager

class HalfWidthSpanLookup(private val adapter: TargetAdapter) : GridLayoutManager.SpanSizeLookup() {

  override fun getSpanSize(position: Int): Int {

    // header 占两格，其余占一格
    return if (adapter.isTitle(position)) 2 else 1
  }
}
