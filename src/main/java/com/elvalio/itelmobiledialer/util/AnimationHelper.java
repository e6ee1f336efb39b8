/*
 * Animates a view's layout height so its parent reflows on each frame over 200 ms. expand measures
 * the view's natural height, starts it at one pixel and grows it, ending on WRAP_CONTENT; collapse
 * shrinks it from its last measured height and sets it GONE at the end.
 */
package com.elvalio.itelmobiledialer.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens and closes a list row's detail area by animating its height, so a row that grows or
 * shrinks pushes its neighbours smoothly instead of jumping.
 */
public final class AnimationHelper {
    private static final int DURATION_MS = 200;

    private AnimationHelper() {
    }

    /** Shows the view, growing it from 0 to its measured height. */
    public static void expand(final View view) {
        // Only a visible view with no animation running is skipped; one caught mid-collapse is
        // expanded again.
        if (view.getVisibility() == View.VISIBLE && view.getAnimation() == null) {
            return;
        }
        // Measuring at the parent's width gives wrapped content its real height; an unmeasured
        // parent (width 0) leaves the width unspecified.
        int width = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0;
        view.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int target = view.getMeasuredHeight();
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float time, Transformation t) {
                // The last frame restores WRAP_CONTENT so later content changes still resize the
                // view; e.g. target 200 at time 0.5 gives 100 px.
                view.getLayoutParams().height = time == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : Math.max(1, (int) (target * time));
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(DURATION_MS);
        view.startAnimation(animation);
    }

    /** Shrinks the view to 0 and then hides it. */
    public static void collapse(final View view) {
        // Views that are already hidden or gone are left alone.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        final int initial = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float time, Transformation t) {
                if (time == 1) {
                    view.setVisibility(View.GONE);
                    view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    // E.g. initial 200 at time 0.25 gives 200 - 50 = 150 px.
                    view.getLayoutParams().height = initial - (int) (initial * time);
                }
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(DURATION_MS);
        view.startAnimation(animation);
    }
}
