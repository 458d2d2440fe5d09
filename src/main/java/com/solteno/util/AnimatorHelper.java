package com.solteno.util;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

/**
 * Slide animations for the panel on top of the map: up out of sight, and back down into place.
 */
public class AnimatorHelper {

    public static ObjectAnimator createUpSlideAnimation(View view, Context context) {
        // Moves the view up by its own height. A view not yet laid out has height 0 and does not
        // move.
        return slide(view, context, -view.getHeight());
    }

    public static ObjectAnimator createDownMapAnimation(View view, Context context) {
        return slide(view, context, 0);
    }

    private static ObjectAnimator slide(View view, Context context, float toY) {
        // Starts from the current translation, so a slide begun mid-animation continues from where
        // the view is.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", view.getTranslationY(), toY);
        animator.setDuration(context.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        return animator;
    }
}
