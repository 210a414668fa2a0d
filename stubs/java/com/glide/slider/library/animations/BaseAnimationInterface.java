// Stand-in for GlideSlider's BaseAnimationInterface (com.github.firdausmaulan:GlideSlider).
package com.glide.slider.library.animations;

import android.view.View;

public interface BaseAnimationInterface {

    void onNextItemAppear(View view);
}
