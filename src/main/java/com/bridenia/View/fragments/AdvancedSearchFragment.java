/*
 * Builds an in-memory index of media by speaker, occasion, tag, category, content type, year and
 * album. It then shows the media that match the labels picked in a bottom sheet of filter tabs.
 * The static `fetchData` fills the shared maps from Realm. `createFragment` turns each map's keys
 * into one tab's list. `filterAlbumResult` reads each tab's selection, intersects the id sets tab
 * by tab, and hands the matching media to `sortObject`, which puts the sorted list into the
 * recycler view. The maps must be filled before the tabs are created or a filter run starts,
 * because both read them directly.
 */
package com.bridenia.View.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.DataModel.RealmDTO.AlbumRO;
import com.bridenia.DataModel.RealmDTO.MediaRO;
import com.bridenia.R;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.ISortableObject;
import com.bridenia.Utility.JalaliCalendar;
import com.bridenia.Utility.Util;
import com.bridenia.Utility.UtilGraphic;
import com.bridenia.View.activities.MainActivity;
import com.bridenia.View.adapter.MediaInfoListAdapter;
import com.bridenia.View.misc.TrackClickListener;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Hosts the filter tabs and the result list, and answers the host's back-press hook and the sort
 * hook. Its label maps are static, so every instance and the background fetch share one index.
 */
public class AdvancedSearchFragment extends Fragment implements MainActivity.IOnBackPressed, ISortableObject {
    private static final String TAG = "AdvancedSearchFragment";
    /**
     * Static, so a sort choice made on one instance carries over to later instances and to every
     * filter run.
     */
    private static SortType sortType = SortType.Title;            //sort related list based on this field
    /**
     * Tab labels; the index of each entry must match the switch in `createFragment` and the
     * `getSelectedLabels` index used for the same map in `filterAlbumResult`.
     */
    private final String[] titles = new String[]{"سخنران", "مناسبت", "برچسب", "موضوع", "نوع محتوا", "سال", "آلبوم"};
    private Album albumResult;
    /**
     * Each map goes from a display label to the ids of the media carrying it; a media id appears
     * once per label in every map except `tags`, where one id can sit under several labels.
     */
    static HashMap<String, List<Integer>> speakers, occasions, tags, years, categories, contentTypes, albums;
    /**
     * Media by id; its key set is the starting candidate set for every filter run.
     */
    static HashMap<Integer, Media> media;

    private ConstraintLayout bottom_sheet;
    private BottomSheetBehavior sheetBehavior;
    private ViewPager2 viewPager;
    private TabLayout tabs;
    private ViewPagerFragmentAdapter viewPagerAdapter;
    private RecyclerView recyclerView;
    LinearLayout btnLayout;
    /**
     * Changed only by the bottom sheet callback: true after STATE_COLLAPSED, false after
     * STATE_EXPANDED, and left as is while dragging or settling.
     */
    boolean mIsCollapsed = false;

    public static AdvancedSearchFragment newInstance() {
        return new AdvancedSearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_advanced_search, container, false);
        // Needed so `onCreateOptionsMenu` is called for this fragment.
        setHasOptionsMenu(true);
        loadLayout(rootView);
        ActionLogRO.AddOpenPageLog(Constant.TargetIdFilter, "فیلترها");
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //clear all existed menus (for add new once)
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns true without touching the sheet when it is already collapsed; otherwise it asks for
     * a collapse and returns false, so the boolean reports whether the sheet was already
     * collapsed.
     */
    @Override
    public boolean onBackPressed() {
        //collapse the bottom sheet first if it is not collapsed yet
        if (mIsCollapsed) return true;
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        return false;
    }

    /**
     * Order matters here: the maps are filled before the first filter run, and the first run
     * happens before `viewPagerAdapter` exists, so it takes its `else` branch and lists all media.
     */
    private void loadLayout(View view) {
        recyclerView = view.findViewById(R.id.recyclerView_filter_media_items);
        //layoutManager of recycler view for scrolling direction
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        //init item sections
        fetchData();

        filterAlbumResult();

        FloatingActionButton expandBtn = view.findViewById(R.id.fab_expand_filter);
        // Toggles the sheet using the flag kept by the state callback rather than reading the
        // sheet's current state.
        expandBtn.setOnClickListener(v -> {
            if (mIsCollapsed) sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            else sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });
        btnLayout = view.findViewById(R.id.filter_control_btn_layout);

        //init tab layout
        viewPager = view.findViewById(R.id.filter_view_pager);
        tabs = view.findViewById(R.id.filter_tabs);
        // Picking or re-picking a tab while the sheet is collapsed opens it, so the tab's list
        // becomes visible.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (mIsCollapsed) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (mIsCollapsed) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        //get attached bottom sheet component view
        bottom_sheet = view.findViewById(R.id.bottom_sheet);

        //change main view height when bottom sheet state>expand for support scrolling main view
        sheetBehavior = BottomSheetBehavior.from(bottom_sheet);
        // Registered before the sheet is first expanded below, so that first change also sets the
        // margin and icon.
        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The list's bottom margin follows the sheet: 350dp when expanded and 50dp in any
                // other state, so the last rows are not hidden behind the sheet.
                params.setMargins(0, 0, 0, UtilGraphic.dpToPx(newState == BottomSheetBehavior.STATE_EXPANDED ? 350 : 50));
                recyclerView.setLayoutParams(params);

                switch (newState) {
                    case BottomSheetBehavior.STATE_COLLAPSED -> {
                        // called when the bottom sheet is collapsed
                        mIsCollapsed = true;
                        expandBtn.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_keyboard_arrow_up));
                    }
                    case BottomSheetBehavior.STATE_DRAGGING -> {
                        // called when the bottom sheet is moved
                        expandBtn.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_keyboard_arrow_down));
                    }
                    case BottomSheetBehavior.STATE_EXPANDED -> {
                        mIsCollapsed = false;
                        expandBtn.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_keyboard_arrow_down));
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        // A new adapter starts with an empty fragment cache, so every tab is created fresh from
        // the current maps.
        viewPagerAdapter = new ViewPagerFragmentAdapter(requireActivity());
        viewPager.setAdapter(viewPagerAdapter);

        // Tab text comes from `titles` by position, so `titles.length` must equal the adapter's
        // item count.
        new TabLayoutMediator(tabs, viewPager, (tab, position) -> tab.setText(titles[position])).attach();

        // Opens the sheet on first show; the callback then clears `mIsCollapsed`.
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        MaterialButton btn = view.findViewById(R.id.filter_btn_ok);
        // Recomputes the result from the current selections and collapses the sheet so the list is
        // in view.
        btn.setOnClickListener(v -> {
            filterAlbumResult();

            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });

        btn = view.findViewById(R.id.filter_btn_clear);
        // Clears only the tabs that have been created and have an item adapter; tabs not yet
        // created hold no selection anyway, and `filterAlbumResult` then treats them as
        // unrestricted.
        btn.setOnClickListener(v -> {
            for (int i = 0; i < viewPagerAdapter.fragment.length; i++) {
                if (viewPagerAdapter.fragment[i] == null || viewPagerAdapter.fragment[i].filterItemAdapter == null)
                    continue;
                viewPagerAdapter.fragment[i].filterItemAdapter.clearSelection();
            }
            filterAlbumResult();

            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });
    }

    /**
     * Within one tab the selected labels are combined as a union; across tabs the results are
     * intersected. Any exception is logged and recorded, and the recycler view then keeps whatever
     * adapter it already had.
     */
    private void filterAlbumResult() {
        try {
            // A new album is built on every run, so earlier results never mix with the new ones.
            albumResult = new Album(10000001, "نتایج فیلتر سخنرانی", null);
            //calculate filter result set
            if (viewPagerAdapter != null && viewPagerAdapter.fragment != null) {
                // Starts from every known media id; each filterMedia call can only keep or narrow
                // this set.
                ArrayList<Integer> filterResult = new ArrayList<>(media.keySet());
                ArrayList<String> selected = getSelectedLabels(0);
                filterResult = filterMedia(speakers, filterResult, selected);

                selected = getSelectedLabels(1);
                filterResult = filterMedia(occasions, filterResult, selected);

                selected = getSelectedLabels(2);
                filterResult = filterMedia(tags, filterResult, selected);

                selected = getSelectedLabels(3);
                filterResult = filterMedia(categories, filterResult, selected);

                selected = getSelectedLabels(4);
                filterResult = filterMedia(contentTypes, filterResult, selected);

                selected = getSelectedLabels(5);
                filterResult = filterMedia(years, filterResult, selected);

                selected = getSelectedLabels(6);
                filterResult = filterMedia(albums, filterResult, selected);

                // Looks each id up in `media` again, and drops any id that is not in it.
                for (Integer id : filterResult) {
                    if (media.containsKey(id))
                        albumResult.addMedia(media.get(id));
                }
            } else {
                // Reached on the first call from `loadLayout`, before the tab adapter exists:
                // every media item is listed unfiltered.
                for (Map.Entry<Integer, Media> entry : media.entrySet()) {
                    albumResult.addMedia(entry.getValue());
                }
            }
            // Sorting also rebuilds the list adapter, so this is the step that shows the result.
            sortObject(sortType);
        } catch (Exception ex) {
            Log.e(TAG, "albumResult: ", ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override
    public SortType getSortType() {
        return sortType;
    }

    /**
     * Stores the type in the static field even when there is no result yet, so later filter runs
     * use it.
     */
    @Override
    public void sortObject(SortType sortType) {
        AdvancedSearchFragment.sortType = sortType;
        if (albumResult != null) {
            List<Media> result = Util.sortMediaList(albumResult.getMediaList(), sortType);
            albumResult.setMediaList(result);
            // The list is already sorted here, so the adapter is given SortType.None; a new
            // adapter replaces the old one on each call.
            MediaInfoListAdapter adapter = new MediaInfoListAdapter(getActivity(), albumResult, new TrackClickListener(getActivity()), SortType.None);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps every tab fragment it creates, so the filter code can later reach each tab's selection
     * by index.
     */
    private class ViewPagerFragmentAdapter extends FragmentStateAdapter {
        /**
         * One slot per tab, indexed like `titles`; a slot stays null until its tab is first
         * created.
         */
        public FilterTabFragment[] fragment;

        public ViewPagerFragmentAdapter(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);
            if (fragment == null) fragment = new FilterTabFragment[titles.length];
        }

        @Override
        public int getItemCount() {
            return titles.length;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // A cached fragment is reused, so its selection survives re-creation. A new one is
            // built from the map's keys in natural string order.
            switch (position) {
                case 0:
                    fragment[position] = fragment[position] == null ? FilterTabFragment.newInstance(getSortedArrayList(speakers.keySet())) : fragment[position];
                    break;
                case 1:
                    fragment[position] = fragment[position] == null ? FilterTabFragment.newInstance(getSortedArrayList(occasions.keySet())) : fragment[position];
                    break;
                case 2:
                    fragment[position] = fragment[position] == null ? FilterTabFragment.newInstance(getSortedArrayList(tags.keySet())) : fragment[position];
                    break;
                case 3:
                    fragment[position] = fragment[position] == null ? FilterTabFragment.newInstance(getSortedArrayList(categories.keySet())) : fragment[position];
                    break;
                case 4:
                    fragment[position] = fragment[position] == null ? FilterTabFragment.newInstance(getSortedArrayList(contentTypes.keySet())) : fragment[position];
                    break;
                case 5:
                    fragment[position] = fragment[position] == null ? FilterTabFragment.newInstance(getSortedArrayList(years.keySet())) : fragment[position];
                    break;
                case 6:
                    fragment[position] = fragment[position] == null ? FilterTabFragment.newInstance(getSortedArrayList(albums.keySet())) : fragment[position];
                    break;
                // Only reached if `getItemCount` and the cases here fall out of step; it shows a
                // toast and then throws.
                default:
                    Toast.makeText(getContext(), "تب انتخاب شده وجود ندارد", Toast.LENGTH_SHORT).show();
                    throw new IndexOutOfBoundsException("Filter tab is out of index");
            }

            // Set again on every createFragment call, including when a cached fragment is reused;
            // it keeps the tab badge and the button bar colour in step with the selections.
            fragment[position].setOnClickCallback((view, selectedCount, labelPosition) -> {
                if (tabs.getTabAt(position) != null) {
                    BadgeDrawable badge = Objects.requireNonNull(tabs.getTabAt(position)).getOrCreateBadge();

                    boolean isVisible = false;
                    if (selectedCount > 0) {
                        //set badge on tab layout
                        badge.setVisible(true);
                        badge.setBackgroundColor(getContext().getResources().getColor(R.color.myColorAccent));
                        isVisible = true;
                    } else {
                        //hide badge
                        badge.setVisible(false);
                        Objects.requireNonNull(tabs.getTabAt(position)).removeBadge();
                    }

                    // Stops at the first tab whose badge is visible. For example, if tab 0 was
                    // just cleared but tab 3 still has a selection, the loop finds tab 3 and keeps
                    // the "selected" colour.
                    for (int i = 0; !isVisible && i < tabs.getTabCount(); i++) {
                        isVisible = tabs.getTabAt(i) != null && Objects.requireNonNull(tabs.getTabAt(i)).getBadge() != null && Objects.requireNonNull(Objects.requireNonNull(tabs.getTabAt(i)).getBadge()).isVisible();
                    }
                    btnLayout.setBackgroundColor(Color.parseColor(isVisible ? "#ccff5252" : "#009688"));
                }
            });
            return fragment[position];
        }
    }

    /**
     * Gives an empty list for a tab not yet created or without an item adapter, and `filterMedia`
     * treats an empty list as "no restriction".
     */
    private ArrayList<String> getSelectedLabels(int tabIndex) {
        if (viewPagerAdapter.fragment[tabIndex] == null || viewPagerAdapter.fragment[tabIndex].filterItemAdapter == null)
            return new ArrayList<String>();

        return viewPagerAdapter.fragment[tabIndex].filterItemAdapter.getSelectedLabels();
    }

    /**
     * Example: candidates [1,2,3,4]; the speaker map holds A→[1,3] and B→[4,5]; with A and B
     * selected the result is [1,3,4] (5 is not a candidate). With no selection the candidates come
     * back unchanged. Labels missing from the map are skipped.
     */
    private ArrayList<Integer> filterMedia(HashMap<String, List<Integer>> itemSet, ArrayList<Integer> filteredResult, ArrayList<String> selectedOnes) {
        if (selectedOnes != null && !selectedOnes.isEmpty()) {
            ArrayList<Integer> matchingIds = new ArrayList<>();
            for (String item : selectedOnes) {
                if (itemSet.get(item) == null) continue;
                for (Integer id : Objects.requireNonNull(itemSet.get(item))) {
                    // A null candidate list accepts every id under the selected labels, while an
                    // earlier empty result carries forward, so later tabs find nothing either.
                    if (filteredResult == null || filteredResult.contains(id)) {
                        matchingIds.add(id);
                    }
                }
            }
            return matchingIds;
        } else {
            return filteredResult;
        }
    }

    /**
     * Full fetch of data
     */
    public static void fetchDataAsync() {
        // Runs the same fill on a new single-thread executor, so the caller does not wait on
        // Realm.
        Executors.newSingleThreadExecutor().execute(AdvancedSearchFragment::fetchData);
    }

    /**
     * Replaces all eight maps with new empty ones first, then fills albums and media in two
     * separate Realm blocks, so a failure in the album block still leaves the other maps filled.
     */
    public static void fetchData() {
        speakers = new HashMap<>();
        categories = new HashMap<>();
        occasions = new HashMap<>();
        contentTypes = new HashMap<>();
        years = new HashMap<>();
        tags = new HashMap<>();
        albums = new HashMap<>();
        media = new HashMap<>();

        JalaliCalendar jalaliCalendar = new JalaliCalendar();

        //album related data
        try (Realm realm = Realm.getDefaultInstance()) {
            // Albums are read in title order; two albums with the same title are merged under one
            // label.
            List<AlbumRO> list = realm.where(AlbumRO.class).sort("title", Sort.ASCENDING).findAll();
            for (AlbumRO item : list) {
                Album album = item.getAlbumObject();
                String label = album.getTitle();
                // The contains check keeps an id from being listed twice under one album label,
                // even when several albums share that label.
                if (!albums.containsKey(label)) albums.put(label, new ArrayList<>());
                for (Media m : album.getMediaList()) {
                    if (!albums.get(label).contains(m.getId())) {
                        albums.get(label).add(m.getId());
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "fetchData-getAlbums: ", ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        // Each media row adds its id once to the speaker, category, occasion, content type and
        // year maps, and once per tag to the tag map.
        try (Realm realm = Realm.getDefaultInstance()) {
            List<MediaRO> list = realm.where(MediaRO.class).sort("title", Sort.ASCENDING).findAll();
            for (MediaRO mRO : list) {
                int id = mRO.getId();
                // Every media row is put in `media`, even if a later step for that row throws.
                media.put(id, mRO.getMediaObject());
                //speakers
                String label = mRO.getSpeakerRO() != null ? mRO.getSpeakerRO().getSpeakerName() : "";
                label = label == null || label.isEmpty() ? "نامشخص" : label;
                if (!speakers.containsKey(label)) speakers.put(label, new ArrayList<>());
                speakers.get(label).add(id);
                //category
                String catLabel = mRO.getCategoryRO() != null ? (mRO.getCategoryRO().getMainCatLabel() != null && !mRO.getCategoryRO().getMainCatLabel().isEmpty() ? mRO.getCategoryRO().getMainCatLabel() : "") : "";
                if (mRO.getCategoryRO() != null && mRO.getCategoryRO().getSubject() != null && !mRO.getCategoryRO().getSubject().isEmpty() && !mRO.getCategoryRO().getSubject().equals(catLabel))
                    catLabel += " - " + mRO.getCategoryRO().getSubject();
                //category of media
                catLabel = catLabel == null || catLabel.isEmpty() ? "نامشخص" : catLabel;
                if (!categories.containsKey(catLabel)) categories.put(catLabel, new ArrayList<>());
                categories.get(catLabel).add(id);
                //occasion
                label = mRO.getOccasionRO() != null ? mRO.getOccasionRO().getTitle() : "";
                label = label == null || label.isEmpty() ? "نامشخص" : label;
                if (!occasions.containsKey(label)) occasions.put(label, new ArrayList<>());
                occasions.get(label).add(id);
                //content type
                label = mRO.getContentTypeRO() != null ? mRO.getContentTypeRO().getContentTypeName() : "";
                label = label == null || label.isEmpty() ? "نامشخص" : label;
                if (!contentTypes.containsKey(label)) contentTypes.put(label, new ArrayList<>());
                contentTypes.get(label).add(id);
                //years
                label = "";
                if (mRO.getDate() != null) {
                    try {
                        // The year label is the text before the first "/" of the Jalali date
                        // string. If the conversion fails, the label stays empty and falls back to
                        // the placeholder below.
                        String[] date = jalaliCalendar.getJalaliDate(mRO.getDate()).split("/", 2);
                        label = date[0];
                    } catch (Exception ex) {
                        Log.e(TAG, "fetchData -> convert date to Jalali: ", ex);
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
                label = label == null || label.isEmpty() ? "نامشخص" : label;
                if (!years.containsKey(label)) years.put(label, new ArrayList<>());
                years.get(label).add(id);
                //tags
                if (mRO.getTags() != null && !mRO.getTags().isEmpty()) {
                    // Tags are used as labels exactly as stored, with no fallback for an empty tag
                    // string.
                    for (String tag : mRO.getTags()) {
                        if (!tags.containsKey(tag)) tags.put(tag, new ArrayList<>());
                        tags.get(tag).add(id);
                    }
                } else {
                    // Media with no tags are grouped under one fixed label, so they can still be
                    // picked on the tag tab.
                    if (!tags.containsKey("بدون تگ")) {
                        tags.put("بدون تگ", new ArrayList<>());
                    }
                    tags.get("بدون تگ").add(id);
                }
            }
        } catch (Exception ex) {
            // Logs and records the error; the maps keep whatever was added before the failure.
            Log.e(TAG, "fetchData: ", ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Copies the key set and sorts it by natural string order, so the tab's list order does not
     * depend on the hash map's order.
     */
    private ArrayList<String> getSortedArrayList(Set<String> labels) {
        ArrayList<String> sortedLabels = new ArrayList<>(labels);
        Collections.sort(sortedLabels);
        return sortedLabels;
    }
}
