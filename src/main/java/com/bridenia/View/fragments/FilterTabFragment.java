/*
 * Shows a grid of filter labels whose column count is worked out from the screen width and the
 * widest label. The labels arrive through the fragment arguments, while the click callback is set
 * separately by setOnClickCallback. Clicks from FilterItemAdapter are forwarded to that callback
 * with the adapter's selected count in place of the section. The adapter is kept in a field, so a
 * rebuilt view reuses it and its selection state.
 */
package com.bridenia.View.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.button.MaterialButton;
import com.bridenia.R;
import com.bridenia.Utility.UtilGraphic;
import com.bridenia.View.adapter.FilterItemAdapter;
import com.bridenia.View.misc.OnItemClickListener;

import java.util.ArrayList;

public class FilterTabFragment extends Fragment {

    private static final String ARG_LABELS = "param1";
    private ArrayList<String> labels;
    private OnItemClickListener.OnItemClickCallback onItemClickCallback;

    FilterItemAdapter filterItemAdapter;

    public FilterTabFragment() {
    }

    /**
     * Labels go into the arguments bundle so they are restored when the fragment is recreated.
     */
    public static FilterTabFragment newInstance(ArrayList<String> labels) {
        FilterTabFragment fragment = new FilterTabFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_LABELS, labels);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            labels = getArguments().getStringArrayList(ARG_LABELS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_filter_tab, container, false);
        loadLayout(view);
        return view;
    }

    /**
     * The callback is kept only in this field and not in the arguments, so it must be set again on
     * a recreated fragment before clicks are forwarded.
     */
    void setOnClickCallback(OnItemClickListener.OnItemClickCallback callback) {
        onItemClickCallback = callback;
    }

    private void loadLayout(View view) {
        RecyclerView rvFilters = view.findViewById(R.id.recyclerView_filter_items);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The screen width is converted from pixels to dp before it is compared with the caption
        // widths.
        int screenWidth = UtilGraphic.pxToDp(displayMetrics.widthPixels);
        MaterialButton materialButton = view.findViewById(R.id.filter_item_btn);

        double maxCaptionWidth = 0;
        for (int i = 0; i < labels.size(); i++) {
            Rect bounds = new Rect();
            // Each label is measured with the filter button's paint so the width matches how the
            // button draws its text.
            materialButton.getPaint().getTextBounds(labels.get(i), 0, labels.get(i).length(), bounds);
            if (bounds.width() > maxCaptionWidth)
                maxCaptionWidth = bounds.width();
        }
        // Example: a 360-unit screen and a widest caption of 100 give floor(3.6) = 3 columns; a
        // caption wider than the screen gives 0, raised to 1 below, and no caption at all gives 1.
        int columnNumber = maxCaptionWidth > 0 ? (int) Math.floor(screenWidth / maxCaptionWidth) : 1;
        if (columnNumber < 1)
            columnNumber = 1;
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(columnNumber, StaggeredGridLayoutManager.VERTICAL);
        rvFilters.setLayoutManager(layoutManager);
        rvFilters.setItemAnimator(new DefaultItemAnimator());
        // The adapter is created only once, so its selection survives when onCreateView runs
        // again.
        if (filterItemAdapter == null) {
            filterItemAdapter = new FilterItemAdapter(getContext(), labels, (clickedView, section, position) -> {
                if (onItemClickCallback != null) {
                    // Clicks past position 0 redraw the whole list, presumably to update selection
                    // marks; position 0 is forwarded without a redraw.
                    if (position > 0) {
                        filterItemAdapter.notifyDataSetChanged();
                    }
                    // The second argument carries the adapter's selected count rather than a
                    // section number.
                    onItemClickCallback.onItemClicked(clickedView, filterItemAdapter.getSelectedCount(), position);
                }
            });
        }

        rvFilters.setAdapter(filterItemAdapter);
        filterItemAdapter.notifyDataSetChanged();
    }
}
