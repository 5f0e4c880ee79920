/*
 * An item that PinyinSortAdapter can sort and group: it gives its name's pinyin spelling.
 */
package com.peldebex.widget.recycler;

public interface PinyinEntity {

    String getPinyin();
}
