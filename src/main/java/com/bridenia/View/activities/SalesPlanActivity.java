/*
 * Shows three tabs (a plan list, a download history and a payment history) in a ViewPager2
 * labelled from titles, and asks the API for the plan list every time the screen resumes.
 */
package com.bridenia.View.activities;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.bridenia.Api.ApiService;
import com.bridenia.Api.SalesPlanInfoParser;
import com.bridenia.R;
import com.bridenia.View.fragments.DownloadHistoryFragment;
import com.bridenia.View.fragments.SalesPlanListFragment;
import com.bridenia.View.fragments.SoldPlansHistoryFragment;

import java.util.Objects;

public class SalesPlanActivity extends BaseActivity {
    /**
     * The order here must match the positions that createFragment maps to fragments; the array
     * length is the page count.
     */
    private String[] titles = new String[]{"بسته اشتراک", "دانلودهای اعتباری", "پرداخت‌های من"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle("اطلاعات بسته‌های اشتراک نرم‌افزار");
        setContentView(R.layout.activity_sales_plan);

        ViewPager2 viewPager2 = findViewById(R.id.view_pager);
        TabLayout tabLayout = findViewById(R.id.tabs);
        Objects.requireNonNull(getSupportActionBar()).setElevation(0f);

        viewPager2.setAdapter(new ViewPagerFragmentAdapter(this));
        new TabLayoutMediator(tabLayout, viewPager2, (tab, position) -> tab.setText(titles[position])).attach();
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the plan list is fetched again each time the screen comes back;
        // the response goes to SalesPlanInfoParser.
        new ApiService(SalesPlanActivity.this).getPlanList(new SalesPlanInfoParser(SalesPlanActivity.this), null);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The slide-out animation runs only when the activity is closing, not when another screen
        // covers it.
        if (isFinishing())
            overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    private class ViewPagerFragmentAdapter extends FragmentStateAdapter {
        public ViewPagerFragmentAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Positions outside 1 and 2 fall back to the plan list.
            switch (position) {
                case 1:
                    return new DownloadHistoryFragment();
                case 2:
                    return new SoldPlansHistoryFragment();
                case 0:
                default:
                    return new SalesPlanListFragment();
            }
        }

        @Override
        public int getItemCount() {
            return titles.length;
        }
    }
}
