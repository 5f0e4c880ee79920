/*
 * Handles a tap on one cleaning-mode button by animating the layout, sending that mode's command,
 * selecting its icon and showing its label, all looked up by index.
 */
package com.oe.platform.android.styles.sim

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.oe.platform.android.ViewIds
import com.oe.platform.android.util.UiUtils

/**
 * 模式点击监听器
 * 负责处理自动、局扫、沿边等清扫模式的点击事件
 * @property layout 模式容器布局
 * @property index 模式索引（0:自动,1:局扫,2:沿边）
 * @property fragment 父Fragment，用于发送命令
 * @property cmds 各模式对应的命令
 * @property labels 各模式对应的字符串资源ID
 */
class ModeClickListener(
    private val layout:LinearLayout,
    private val index:Int,
    private val fragment: SimSweeperFragment,
    private val cmds:Array<ByteArray>,
    private val labels:Array<Int>
) : View.OnClickListener {

    /**
     * Passing the same array instance lets updateModeSelection's reference check select this
     * mode's icon.
     */
    override fun onClick(v: View) {
        // 缩放动画：对点击视图进行缩放反馈
        UiUtils.zoomView(layout)
        // 发送对应模式命令
        fragment.sendCommand(cmds[index])
        // 更新模式选中状态
        fragment.updateModeSelection(cmds[index])
        // 更新状态文本
        val tvStatus = fragment.requireView().findViewById<TextView>(ViewIds.tvStatus)
        tvStatus.setText(labels[index])
    }
}
