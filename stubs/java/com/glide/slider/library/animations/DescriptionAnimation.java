// Stand-in for GlideSlider's DescriptionAnimation (com.github.firdausmaulan:GlideSlider): slides the description up.
package com.glide.slider.library.animations;

import android.view.View;

import com.glide.slider.library.slidertypes.BaseSliderView;

public class DescriptionAnimation implements BaseAnimationInterface {

    @Override
    public void onNextItemAppear(View view) {
        // The strip is found by tag here, whereas the library looks it up by view id.
        View description = view.findViewWithTag(BaseSliderView.DESCRIPTION_TAG);
        if (description == null) return;
        description.setTranslationY(description.getHeight());
        description.animate().translationY(0).setDuration(400).start();
    }
}
