/*
 * Base of the green style's pages. A page builds its content in onCreateContent and binds its
 * annotated views there with bindViews, which hands the page to ButterKnife and so to the page's
 * _ViewBinding class; the returned Unbinder is kept in unbinder. goBack leaves the page, and
 * onRelease runs when the page's view is destroyed and clears the bindings.
 */
package com.oe.platform.android.styles.green;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.oe.platform.android.base.BaseFragment;

public abstract class GreenBaseFragment extends BaseFragment {

    protected Unbinder unbinder;

    public abstract LinearLayout onCreateContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateContent(inflater, container, savedInstanceState);
    }

    protected Unbinder bindViews(Object target, View source) {
        return ButterKnife.bind(target, source);
    }

    protected void goBack() {
        popBackStackSafely();
    }

    public void onRelease() {
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    @Override
    public void onViewDestroyedHook() {
        super.onViewDestroyedHook();
        onRelease();
    }
}
