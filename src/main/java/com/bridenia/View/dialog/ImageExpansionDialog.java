/*
 * Shows a full-screen dialog with an image loaded by Glide, sized to the screen once the bitmap
 * arrives. Opening, tapping the image and pressing back all run revealShow, which animates a
 * circular reveal centred on the cover view that was tapped. On close, the dialog is dismissed
 * only after the shrinking animation ends.
 */
package com.bridenia.View.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bridenia.R;

import java.util.Objects;

public class ImageExpansionDialog {
    private static final String TAG = "ImageExpansionDialog";

    public static void showImageDialog(final Activity context, final ImageView mediaCoverView, final String imageUrl) {
        View dialogView = View.inflate(context, R.layout.dialog_image_expansion, null);
        final Dialog dialog = new Dialog(context, R.style.MyAlertDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        final ImageView imageView = dialog.findViewById(R.id.IVcon);
        // Loaded as a Bitmap into a SimpleTarget so its pixel size is known before the view is
        // sized; the track placeholder shows until then.
        Glide.with(context).asBitmap().load(imageUrl)
                .placeholder(R.drawable.track)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        int w = resource.getWidth();
                        int h = resource.getHeight();
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        // Portrait images are first tried at 75% of the screen height.
                        int defaultMinHeight = (int) (displayMetrics.heightPixels * 0.75);
                        int screenWidth = displayMetrics.widthPixels;
                        LinearLayout.LayoutParams params;
                        // Example for a portrait image on a 1080×2000 screen with a 600×1200
                        // image: defaultMinHeight is 1500 and the scale is 1.25. Because 1.25 <
                        // 1080/600 = 1.8, the view becomes 750×1500 with a start margin of
                        // (1080−750)/2 = 165 to centre it.
                        if (w < h) {
                            double scaleFactor = (double) defaultMinHeight / h;
                            if (scaleFactor < (double) screenWidth / w) {                                //resize linear layout
                                params = new LinearLayout.LayoutParams((int) (scaleFactor * w), defaultMinHeight);
                                params.setMarginStart((screenWidth - (int) (scaleFactor * w)) / 2);
                                imageView.setLayoutParams(params);
                                imageView.setImageBitmap(resource);
                                return;
                            }
                        }
                        // Landscape and square images, and portrait images too wide at 75% height,
                        // fill the screen width instead; e.g. a 1200×800 image at width 1080
                        // scales by 0.9 to 1080×720.
                        double scaleFactor = (double) screenWidth / w;
                        params = new LinearLayout.LayoutParams(screenWidth, (int) (scaleFactor * h));
                        imageView.setLayoutParams(params);
                        imageView.setImageBitmap(resource);
                    }
                });

        // Tapping the image closes it with the shrinking reveal, passing the dialog so it can be
        // dismissed at the end.
        imageView.setOnClickListener(v -> revealShow(dialogView, false, dialog, mediaCoverView));

        // The opening reveal starts from the show listener because a circular reveal needs a view
        // already attached to a window. null is passed because opening never dismisses.
        dialog.setOnShowListener(dialog1 -> revealShow(dialogView, true, null, mediaCoverView));

        // Back is consumed by returning true and routed through the animated close; other keys
        // keep their default handling.
        dialog.setOnKeyListener((arg0, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                revealShow(dialogView, false, dialog, mediaCoverView);
                return true;
            }
            return false;
        });

        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * opening true grows the image from the cover's centre and false shrinks it and then dismisses;
     * dialog is only read when opening is false, so it may be null when opening.
     */
    private static void revealShow(View dialogView, boolean opening, final Dialog dialog, final ImageView mediaCoverView) {

        final View view = dialogView.findViewById(R.id.IVcon);
        int w = view.getWidth();
        int h = view.getHeight();
        // The end radius is the image view's diagonal, so the circle covers the whole view; e.g.
        // 1080×720 gives 1297.
        int endRadius = (int) Math.hypot(w, h);
        // The cast requires the cover view to have LinearLayout parameters; any other parent type
        // throws ClassCastException here.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mediaCoverView.getLayoutParams();
        // The reveal centre is the cover view's midpoint, shifted by its start and top margins,
        // and used as a point in the expanded image's coordinates.
        int cx = (int) (mediaCoverView.getX() + (mediaCoverView.getWidth() / 2) - params.getMarginStart());
        int cy = (int) (mediaCoverView.getY() + (mediaCoverView.getHeight() / 2) + params.topMargin);
        if (opening) {
            Animator revealAnimator = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, endRadius);
            view.setVisibility(View.VISIBLE);
            revealAnimator.setDuration(700);
            revealAnimator.start();
        } else {
            Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, endRadius, 0);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Dismissal waits for the animation to end, and the view is left INVISIBLE
                    // afterwards.
                    dialog.dismiss();
                    view.setVisibility(View.INVISIBLE);
                }
            });
            anim.setDuration(700);
            anim.start();
        }
    }
}
