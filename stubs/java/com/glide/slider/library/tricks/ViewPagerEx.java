// Stand-in for GlideSlider's ViewPagerEx (com.github.firdausmaulan:GlideSlider).
package com.glide.slider.library.tricks;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

/**
 * This stub extends ViewPager, whereas the library's ViewPagerEx is a standalone copy of it.
 */
public class ViewPagerEx extends ViewPager {

    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }

    public ViewPagerEx(Context context) {
        super(context);
    }
}
