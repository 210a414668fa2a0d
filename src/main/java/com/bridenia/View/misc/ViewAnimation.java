/*
 * Slides views vertically by their own height while fading them, and enables clicks on floating
 * action buttons only while they are shown.
 */
package com.bridenia.View.misc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ViewAnimation {
    public static void showIn(final View... views) {
        for (final View v: views) {
            v.setVisibility(View.VISIBLE);
            v.setAlpha(0f);
            // The view starts one height below its place. A view that has not been laid out has
            // height 0, so it only fades.
            v.setTranslationY(v.getHeight());
            v.animate()
                    .setDuration(200)
                    .translationY(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    })
                    .alpha(1f)
                    .start();

            // The exact class is compared, so subclasses of FloatingActionButton keep their
            // clickable state.
            if (v.getClass()== FloatingActionButton.class) {
                v.setClickable(true);
            }
        }
    }

    public static void showOut(final View... views) {
        for (final View v: views) {
            v.setVisibility(View.VISIBLE);
            v.setAlpha(1f);
            v.setTranslationY(0);
            v.animate()
                    .setDuration(200)
                    .translationY(v.getHeight())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The view becomes GONE only after the slide finishes, so it stays
                            // visible while it slides out.
                            v.setVisibility(View.GONE);
                            super.onAnimationEnd(animation);
                        }
                    }).alpha(0f)
                    .start();

            if (v.getClass()== FloatingActionButton.class) {
                v.setClickable(false);
            }
        }
    }

    /**
     * Puts views in the hidden start state that showIn expects, without animating.
     */
    public static void init(final View... views) {
        for (final View v: views) {
            v.setVisibility(View.GONE);
            v.setTranslationY(v.getHeight());
            v.setAlpha(0f);
        }
    }
}
