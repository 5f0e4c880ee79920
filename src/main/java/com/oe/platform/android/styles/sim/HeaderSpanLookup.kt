/*
 * Makes header rows span the whole grid row in the network-style list, while every other item
 * takes a single cell.
 */
package com.oe.platform.android.styles.sim

import androidx.recyclerview.widget.GridLayoutManager

class HeaderSpanLookup(private val adapter: NetworkTargetAdapter, private val spanCount: Int) : GridLayoutManager.SpanSizeLookup() {

  override fun getSpanSize(position: Int): Int {

    // header 占满整行，其余占一格
    return if (adapter.isTitle(position)) spanCount else 1
  }
}
