/*
 * Shows a SimAccountPage screen for registering, resetting or changing a password, chosen by the
 * int "mode" argument. createContentView must run first: it builds the page, sets the title text
 * and wires the back button, then returns the page's root view. The other overrides forward view
 * and lifecycle events to that same page. Companion exposes the mode values that callers put in
 * the arguments.
 */
package com.oe.platform.android.styles.sim;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oe.platform.android.base.TitleBarFragment;
import com.oe.platform.android.ViewIds;
import com.oe.platform.android.styles.sim.device.SimAccountPage;
import com.oe.platform.android.white.neutral.R;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class PasswordFragment extends TitleBarFragment {

    private static final int registerMode = 0;
    private static int changeMode = 1;
    private static int resetMode = 2;
    public static final Companion companion = new Companion(null);

    /**
     * Assigned only in createContentView, so createTitleBar, onPaused, onResumed and
     * onViewDestroyedHook throw NullPointerException if called before it.
     */
    private SimAccountPage page;
    private HashMap views;

    @Override
    protected LinearLayout createTitleBar() {
        return page.getRootLayout().findViewById(ViewIds.llTitle);
    }

    // Clears the cached view lookups.
    public void clearFindViewByIdCache() {
        if(views != null)
            views.clear();
    }

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");

        Bundle args = getArguments();
        // With no arguments the mode is registerMode; with arguments but no "mode" key getInt also
        // falls back to 0, so both cases give a register screen.
        final int mode = args != null ? args.getInt("mode", registerMode) : registerMode;
        boolean newRegister = mode == registerMode;
        Context context = inflater.getContext();
        Intrinsics.checkExpressionValueIsNotNull(context, "inflater.context");
        androidx.fragment.app.FragmentManager fm = this.getChildFragmentManager();
        Intrinsics.checkExpressionValueIsNotNull(fm, "childFragmentManager");
        // Callback handed to the page; when run it navigates to SimLoginFragment with null
        // arguments.
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                PasswordFragment.this.navigateToFragmentEx(SimLoginFragment.class, null, false, true);
            }
        };

        // Only mode 0 builds the page in register form; modes 1 and 2 both pass false.
        this.page = new SimAccountPage(context, fm,
                newRegister, runnable, container);
        TextView tvTitle = page.getRootLayout().findViewById(ViewIds.tvTitle);
        // Title choice: 0 gives register, 2 gives reset, and any other value (1, or an unexpected
        // 5) falls through to change_password.
        if(tvTitle != null)
            tvTitle.setText(mode == registerMode ? R.string.register :
                    (mode == resetMode ? R.string.reset : R.string.change_password));

        page.getRootLayout().findViewById(ViewIds.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStackSafely();
            }
        });

        return page.getRootLayout();
    }

    @Override
    public void onViewDestroyedHook() {
        super.onViewDestroyedHook();
        page.stop();
    }

    @Override
    public void onPaused() {
        super.onPaused();
        page.onStop();
    }

    @Override
    public void onResumed() {
        super.onResumed();
        page.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        clearFindViewByIdCache();
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }


    /**
     * Lets callers read the mode constants to build the "mode" argument that createContentView
     * reads.
     */
    public static final class Companion {

        public final int getRegisterMode() {
            return registerMode;
        }

        public final int getChangeMode() {
            return changeMode;
        }

        public final int getResetMode() {
            return resetMode;
        }

        private Companion() { }

        /**
         * Delegates to the private constructor; the static companion field is created through this
         * overload.
         */
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

}
