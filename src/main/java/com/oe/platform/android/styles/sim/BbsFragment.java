/*
 * A browser screen fixed to one address that shows a one-off tip dialog the first time it resumes,
 * and records in preferences that it has done so.
 */
package com.oe.platform.android.styles.sim;

import androidx.fragment.app.FragmentActivity;

import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.peldebex.widget.dialog.MessageDialog;

import java.util.HashMap;

/**
 * This is to display the Bbs.
 */
public final class BbsFragment extends SimBrowserFragment {
    private HashMap viewCache;

    /**
     * Overrides the base hook with a fixed address string instead of one passed in.
     */
    @Override
    protected String buildMallUrl() {
        return "http://bbs.vendor.example/forum.php?forumlist=1";
    }

    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    @Override
    public void onResumed() {
        super.onResumed();
        boolean firstClick = UiUtils.getPrefBoolean("config", "firstClickBbs", true);
        if (!firstClick) return;

        // The flag is cleared before the activity check, so if no activity is attached at this
        // point the tip is skipped and is not shown later.
        UiUtils.putPrefBoolean("config", "firstClickBbs", false);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            MessageDialog dialog = new MessageDialog(activity);
            dialog.setCancelVisible(false);
            // With the cancel button hidden, the single remaining button just dismisses the
            // dialog.
            dialog.setButtonListener(DismissListener.INSTANCE);
            String text = getString(R.string.cozy_tips);
            dialog.setTitle(text);
            text = getString(R.string.bbs_tips);
            dialog.setMessage(text);
            dialog.show();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearViewCache();
    }
}
