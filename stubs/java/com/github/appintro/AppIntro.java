// Stand-in for AppIntro's AppIntro activity (com.github.AppIntro:AppIntro 6.x): slides in a ViewPager2 with Skip/Next/Done.
package com.github.appintro;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends AppCompatActivity {

    private final List<Fragment> slides = new ArrayList<>();
    private ViewPager2 pager;
    private FragmentStateAdapter adapter;
    private Button skipButton, nextButton, doneButton;
    private boolean wizardMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pager = new ViewPager2(this);
        adapter = new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                return slides.get(position);
            }

            @Override
            public int getItemCount() {
                return slides.size();
            }
        };
        pager.setAdapter(adapter);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateButtons();
            }
        });

        // The three button labels are fixed text here, whereas AppIntro takes them from its own
        // string resources.
        skipButton = button("رد کردن", v -> onSkipPressed(currentSlide()));
        nextButton = button("بعدی", v -> goToNextSlide());
        doneButton = button("پایان", v -> onDonePressed(currentSlide()));
        LinearLayout bar = new LinearLayout(this);
        bar.addView(skipButton);
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
        bar.addView(nextButton);
        bar.addView(doneButton);

        FrameLayout root = new FrameLayout(this);
        root.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        updateButtons();
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(listener);
        return button;
    }

    private Fragment currentSlide() {
        return slides.isEmpty() ? null : slides.get(pager.getCurrentItem());
    }

    private void goToNextSlide() {
        Fragment current = currentSlide();
        // Only the Next button checks the slide policy in this stub, so a forward swipe still
        // moves on, while AppIntro blocks that swipe too.
        if (current instanceof SlidePolicy && !((SlidePolicy) current).isPolicyRespected())
            ((SlidePolicy) current).onUserIllegallyRequestedNextPage();
        else
            pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    private void updateButtons() {
        boolean last = pager.getCurrentItem() >= slides.size() - 1;
        // Wizard mode only hides Skip in this stub, whereas AppIntro shows a Back button in its
        // place.
        skipButton.setVisibility(!wizardMode && !last ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(last ? View.VISIBLE : View.GONE);
    }

    protected final void addSlide(@NonNull Fragment fragment) {
        slides.add(fragment);
        adapter.notifyItemInserted(slides.size() - 1);
        updateButtons();
    }

    protected void setWizardMode(boolean wizardMode) {
        this.wizardMode = wizardMode;
        updateButtons();
    }

    protected final void setTransformer(AppIntroPageTransformerType transformer) {
        pager.setPageTransformer(transformer::transformPage);
    }

    protected void onSkipPressed(Fragment currentFragment) {
    }

    protected void onDonePressed(Fragment currentFragment) {
    }
}
