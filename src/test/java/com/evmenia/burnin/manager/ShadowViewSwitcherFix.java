/*
 * Shadows ViewSwitcher so that getNextView is computed from the shadow's displayed child and not
 * from the real field.
 */
package com.evmenia.burnin.manager;

import android.view.View;
import android.widget.ViewSwitcher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewAnimator;

/**
 * Host fix: Robolectric's ShadowViewAnimator keeps the shown child in its own field, so the real
 * ViewSwitcher.getNextView, which reads mWhichChild, always returns child 1. On a device it
 * returns the child that is not shown.
 */
@Implements(ViewSwitcher.class)
public class ShadowViewSwitcherFix extends ShadowViewAnimator {
    @RealObject private ViewSwitcher real;

    @Implementation
    protected View getNextView() {
        // With two children, displayed 0 gives child 1 and displayed 1 gives child 0; any other
        // index also gives child 0.
        return real.getChildAt(real.getDisplayedChild() == 0 ? 1 : 0);
    }
}
