/*
 * Fades a view in or out by animating its alpha and switching its visibility at the matching end
 * of the animation.
 */
package com.brinovik.app.android.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class AnimationHelper {

    private AnimationHelper() {
    }

    /**
     * VISIBLE is set when the fade starts so the rising alpha can be seen; a view that stayed GONE
     * would remain hidden.
     */
    public static void showView(final View view) {
        view.animate().alpha(1f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * GONE is set only after the fade ends, so the view stays visible while it fades and then
     * gives up its layout space.
     */
    public static void hideView(final View view) {
        view.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });
    }
}
