/*
 * Handles a tap on one direction arrow by animating it and sending the command at its index.
 */
package com.oe.platform.android.styles.sim

import android.view.View
import android.widget.ImageView

import com.oe.platform.android.util.UiUtils

/**
 * 方向控制点击监听器
 * 负责处理左、右、上、下方向控制的点击事件
 * @property view 方向图标视图
 * @property index 方向索引（0:左,1:右,2:上,3:下）
 * @property fragment 父Fragment，用于发送命令
 * @property cmds 各方向对应的命令
 */
class DirectionClickListener(
    private val view: ImageView,
    private val index: Int,
    private val fragment: SimSweeperFragment,
    private val cmds: Array<ByteArray>
) : View.OnClickListener {

    /**
     * Only the animation changes on screen; an index outside cmds throws.
     */
    override fun onClick(v: View) {
        // 缩放动画：对点击视图进行缩放反馈
        UiUtils.zoomView(view)
        // 发送对应方向命令
        fragment.sendCommand(cmds[index])
    }
}
