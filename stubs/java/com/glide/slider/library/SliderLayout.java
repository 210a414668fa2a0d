// Stand-in for GlideSlider's SliderLayout (com.github.firdausmaulan:GlideSlider): auto-cycling pager of slides with dot indicator.
package com.glide.slider.library;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.glide.slider.library.animations.BaseAnimationInterface;
import com.glide.slider.library.slidertypes.BaseSliderView;
import com.glide.slider.library.tricks.ViewPagerEx;

import java.util.ArrayList;
import java.util.List;

public class SliderLayout extends RelativeLayout {

    /**
     * Only Accordion is defined in this stub, while the library also has Default, CubeIn,
     * DepthPage, Fade, FlipHorizontal, Stack, ZoomOut and more.
     */
    public enum Transformer {
        Accordion {
            @Override
            void transformPage(View view, float position) {
                if (position < -1 || position > 1) return;
                view.setPivotX(position < 0 ? 0 : view.getWidth());
                view.setScaleX(position < 0 ? 1f + position : 1f - position);
            }
        };

        abstract void transformPage(View view, float position);
    }

    /**
     * Only Center_Bottom exists here, while the library also offers left, right and top
     * placements.
     */
    public enum PresetIndicators {
        Center_Bottom
    }

    private final List<BaseSliderView> sliders = new ArrayList<>();
    private final ViewPagerEx pager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            // Swiping stops at the first and last slide in this stub, and only this timer wraps
            // from the last slide back to 0, while the library's pager loops in both directions.
            if (sliders.size() > 1)
                pager.setCurrentItem((pager.getCurrentItem() + 1) % sliders.size(), true);
            handler.postDelayed(this, duration);
        }
    };
    private LinearLayout indicator;
    private BaseAnimationInterface animation;
    private long duration = 4000;
    private boolean cycling = true;
    private boolean stopCyclingWhenTouch;

    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPagerEx(context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return sliders.size();
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                return POSITION_NONE;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View view = sliders.get(position).getView();
                view.setTag(sliders.get(position));
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicator();
                if (animation == null) return;
                View page = pager.findViewWithTag(sliders.get(position));
                // This stub's interface has only onNextItemAppear, while the library's also has
                // prepare and disappear callbacks run around each page change.
                if (page != null) animation.onNextItemAppear(page);
            }
        });
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public <T extends BaseSliderView> void addSlider(T slider) {
        sliders.add(slider);
        dataChanged();
    }

    public void removeAllSliders() {
        sliders.clear();
        dataChanged();
    }

    private void dataChanged() {
        pager.getAdapter().notifyDataSetChanged();
        if (indicator == null) return;
        indicator.removeAllViews();
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < sliders.size(); i++) {
            View dot = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            dot.setBackground(shape);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, size, size / 2, size);
            indicator.addView(dot, params);
        }
        updateIndicator();
    }

    private void updateIndicator() {
        if (indicator == null) return;
        for (int i = 0; i < indicator.getChildCount(); i++)
            ((GradientDrawable) indicator.getChildAt(i).getBackground())
                    .setColor(i == pager.getCurrentItem() ? Color.WHITE : 0x66FFFFFF);
    }

    public void setPresetTransformer(Transformer transformer) {
        pager.setPageTransformer(false, transformer::transformPage);
    }

    public void setPresetIndicator(PresetIndicators presetIndicator) {
        if (indicator == null) {
            indicator = new LinearLayout(getContext());
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(CENTER_HORIZONTAL);
            params.addRule(ALIGN_PARENT_BOTTOM);
            addView(indicator, params);
        }
        dataChanged();
    }

    public void setCustomAnimation(BaseAnimationInterface animation) {
        this.animation = animation;
    }

    public void setDuration(long duration) {
        this.duration = duration;
        if (cycling) restartCycling();
    }

    public void addOnPageChangeListener(ViewPagerEx.OnPageChangeListener listener) {
        pager.addOnPageChangeListener(listener);
    }

    public void stopCyclingWhenTouch(boolean stop) {
        stopCyclingWhenTouch = stop;
    }

    private void restartCycling() {
        handler.removeCallbacks(cycle);
        if (isAttachedToWindow()) handler.postDelayed(cycle, duration);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && cycling) {
            if (stopCyclingWhenTouch) {
                cycling = false;
                handler.removeCallbacks(cycle);
            } else {
                restartCycling();
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (cycling) restartCycling();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(cycle);
        super.onDetachedFromWindow();
    }
}
