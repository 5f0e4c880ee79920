/*
 * Handles the add-timer click for a single target and opens TimerEditFragment. The target goes
 * into Global's extras, and a bundle carries a free timer slot from TimerCache plus the target's
 * raw type. Panel targets first get a two-item dialog (sterilization timing or lighting timing),
 * and the choice travels as the boolean "sterilization". Other targets open the editor at once,
 * without that key.
 */
package com.oe.platform.android.styles.sim;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.common.TimerCache;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.util.PanelSceneHelper;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;

final class TargetActionDialogListener implements View.OnClickListener{
    final Target target;
    final BaseFragment fragment;

    TargetActionDialogListener(Target target, BaseFragment fragment) {
        this.target = target;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Only targets that PanelSceneHelper's checker accepts get the choice dialog.
        if (PanelSceneHelper.PanelTargetChecker.INSTANCE.isPanelTarget(target)) {
            // 先选择杀菌定时或照明定时
            Context context = view.getContext();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setItems(new String[]{
                    UiUtils.getStringRes(R.string.sterilization_timing),
                    UiUtils.getStringRes(R.string.lighting_timing)},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // The dialog is closed before navigating, so it does not stay over the
                            // editor.
                            dialog.dismiss();
                            Global.putExtra(TimerEditFragment.Companion.getTargetKey(), target);
                            Bundle bundle = new Bundle();
                            // The free position is looked up at click time, so it reflects the
                            // cache as it is at that moment, not when the dialog was built.
                            bundle.putInt("usablePosition", TimerCache.getInstance().findFreePosition(target.uniId()));
                            bundle.putInt("type", target.rawType());
                            // which is the index of the tapped item. Index 0 is sterilization
                            // timing and gives true, index 1 is lighting timing and gives false.
                            bundle.putBoolean("sterilization", which == 0);
                            fragment.openFragmentWith(TimerEditFragment.class, bundle);
                        }
                    }).create().show();
        } else {
            // Same extras and bundle as the panel path, minus the "sterilization" flag.
            Global.putExtra(TimerEditFragment.Companion.getTargetKey(), target);
            Bundle bundle = new Bundle();
            bundle.putInt("usablePosition", TimerCache.getInstance().findFreePosition(target.uniId()));
            bundle.putInt("type", target.rawType());
            fragment.openFragmentWith(TimerEditFragment.class, bundle);
        }
    }

}
