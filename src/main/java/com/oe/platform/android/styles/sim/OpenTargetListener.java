/*
 * Click handler that puts the target into Global's extras under the timer editor's key and then
 * opens TimerEditFragment from the given fragment, with no argument bundle.
 */
package com.oe.platform.android.styles.sim;

import android.view.View;

import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.entity.Target;

final class OpenTargetListener implements View.OnClickListener{
    final Target target;
    final BaseFragment fragment;

    OpenTargetListener(Target target, BaseFragment fragment) {
        this.target = target;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        Global.putExtra(TimerEditFragment.Companion.getTargetKey(), target);
        fragment.openFragment(TimerEditFragment.class);
    }

}
