/*
 * Builds the home screen from stored layout items: an image slider, a notification card and a
 * vertical list of album and media rows. loadData reads visible items with a non-negative order
 * from Realm, sorted by that order, and sorts them by layout type. refresh asks UtilMedia to
 * refresh base info with a BaseInfoParser that reports back through onLoad, which runs loadData
 * again. It also fetches the user's credit. Slider clicks open the linked album or folder and then
 * any web link, and list clicks are routed by view id suffix, section and position.
 */
package com.bridenia.View.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.request.RequestOptions;
import com.glide.slider.library.SliderLayout;
import com.glide.slider.library.animations.DescriptionAnimation;
import com.glide.slider.library.slidertypes.TextSliderView;
import com.glide.slider.library.tricks.ViewPagerEx;
import com.google.android.material.card.MaterialCardView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.Api.ApiService;
import com.bridenia.Api.BaseInfoParser;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.AppLayoutItem;
import com.bridenia.DataModel.ObjectModel.Folder;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.DataModel.RealmDTO.AppLayoutItemRO;
import com.bridenia.R;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.Tuple3;
import com.bridenia.Utility.Util;
import com.bridenia.Utility.UtilGraphic;
import com.bridenia.Utility.UtilMedia;
import com.bridenia.View.activities.MainActivity;
import com.bridenia.View.adapter.AlbumMediaLayoutAdapter;
import com.bridenia.View.misc.AppLayoutParser;
import com.bridenia.View.misc.OnItemClickListener;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment implements ViewPagerEx.OnPageChangeListener, ApiService.OnInfoProcessed {

    private final static String TAG = "HomeFragment";
    private Context context;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    public AlbumMediaLayoutAdapter mAdapter;
    private SliderLayout imageSlider;
    private TextView mainNotification;
    private MaterialCardView notifCardView;

    /**
     * These lists are rebuilt by each loadData call; click handlers read the fields at click time,
     * so they always see the latest build.
     */
    List<AppLayoutItem> appLayouts = new ArrayList<>();
    List<AppLayoutItem> photoSlider = new ArrayList<>();
    /**
     * Kept index-aligned with photoSlider: entry i describes slide i, with null for a slide that
     * has neither album nor folder.
     */
    List<Tuple3<Integer, Integer, String>> imageAlbum = new ArrayList<>(); // album type: 0= album, 1= folder

    /**
     * Called by the BaseInfoParser created in refresh once base info is processed; the flag is
     * ignored and the screen is rebuilt either way.
     */
    @Override
    public void onLoad(boolean success) {
        loadData();
    }

    public HomeFragment() {
    }

    public static HomeFragment newInstance() {

        return new HomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        context = view.getContext();
        loadLayout(view);
        // The first build comes from stored data, and onLoad rebuilds it again when the refresh
        // begun in loadLayout completes.
        loadData();
        return view;
    }

    private void loadLayout(View view) {
        imageSlider = view.findViewById(R.id.slider);//photo slider
        mainNotification = view.findViewById(R.id.notification_main);
        mainNotification.setTypeface(mainNotification.getTypeface(), Typeface.BOLD);
        notifCardView = view.findViewById(R.id.notif_card_view);

        // -------------- album media ------------------------
        recyclerView = view.findViewById(R.id.recyclerView_albumMediaList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context.getApplicationContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if (recyclerView.getLayoutManager() != null)
            recyclerView.getLayoutManager().setMeasurementCacheEnabled(false);


        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        // Swiping also asks MainActivity to refresh its fragments and starts a media sync before
        // refreshing this screen.
        mSwipeRefreshLayout.setOnRefreshListener(
                () -> {
                    if (MainActivity.getInstance() != null)
                        MainActivity.getInstance().RefreshFragments(true);
                    UtilMedia.syncMediaInfo(context);
                    refresh();
                });
        refresh();
    }

    public void refresh() {
        BaseInfoParser refreshCallback = new BaseInfoParser(this, context);
        // Passing this fragment into the parser makes onLoad the completion hook for the base-info
        // refresh.
        UtilMedia.refreshBaseInfo(MainActivity.getInstance(), refreshCallback);
        // mAdapter stays null until loadData finds at least one list row.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();

        new ApiService(getContext()).getUserCredit((success, response) -> {
            // get user credit from server
            if (success) {
                UserClient.saveUserCredits(getContext(), response);
            }
            // The action bar font is reapplied whether or not the credit request succeeded.
            UtilGraphic.changeActionbarFont(MainActivity.getInstance(), null);
        });
        // The spinner is cleared right after the requests are started, not when they finish.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private void loadData() {
        appLayouts = new ArrayList<>();
        photoSlider = new ArrayList<>();
        imageAlbum = new ArrayList<>();
        // The card stays hidden unless a layout item of type 2 is found below.
        notifCardView.setVisibility(View.GONE);
        notifCardView.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#E0F2F1")));
        try (Realm realm = Realm.getDefaultInstance()) {
            // Only items with order 0 or above are loaded, in ascending order, so that field
            // controls both filtering and position.
            RealmResults<AppLayoutItemRO> results = realm.where(AppLayoutItemRO.class).greaterThanOrEqualTo("order", 0).sort("order").findAll();
            if (!results.isEmpty()) {
                for (AppLayoutItemRO item : results) {
                    Integer layoutType = item.getLayoutType();
                    AppLayoutItem layoutItem = item.getAppLayoutItemObject();
                    if (!layoutItem.isVisible())
                        continue;
                    // Type 3 and above become list rows, type 2 sets the notification text (the
                    // last such item wins), and type 1 becomes a slide.
                    if (layoutType >= 3) {
                        appLayouts.add(layoutItem);
                    } else if (layoutType == 2) {
                        notifCardView.setVisibility(View.VISIBLE);
                        mainNotification.setText(layoutItem.getContentLabel());
                    } else if (layoutType == 1) {
                        photoSlider.add(layoutItem);
                        // A slide links to its album if it has one, otherwise to its first folder;
                        // a null entry still keeps imageAlbum aligned with photoSlider.
                        Album album = AppLayoutParser.getAlbum(layoutItem);
                        if (album != null) {
                            imageAlbum.add(new Tuple3<>(album.getId(), 0, album.getTitle()));
                        } else {
                            List<Folder> folders = AppLayoutParser.getFolderList(layoutItem);
                            if (!folders.isEmpty())
                                imageAlbum.add(new Tuple3<>(folders.get(0).getId(), 1, folders.get(0).getTitle()));
                            else
                                imageAlbum.add(null);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Errors are logged and reported to Crashlytics; items added before the failure are
            // still shown.
            Log.e(TAG, "loadData: ", ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        // homepage image slider
        // Existing slides are removed first so repeated loads do not stack duplicates, and a load
        // without slides leaves none whose clicks would read the new lists.
        imageSlider.removeAllSliders();
        if (!photoSlider.isEmpty()) {
            RequestOptions requestOptions = new RequestOptions().centerCrop();
            TextSliderView textSliderView;
            for (int i = 0; i < photoSlider.size(); i++) {
                //create textSliderView
                textSliderView = new TextSliderView(context);
                String description = "";
                if (imageAlbum.get(i) != null) {
                    description = imageAlbum.get(i).getThird();
                    // Only the part after the first colon is shown: "Summer:Beach" becomes
                    // "Beach", "A:B:C" becomes "B", and "Summer:" becomes empty.
                    if (description.contains(":"))
                        description = description.split(":", -1)[1];
                }
                textSliderView
                        .image(Constant.BASE_URL + photoSlider.get(i).getContentLabel())
                        .description(description)
                        .setRequestOption(requestOptions)
                        .setProgressBarVisible(true)
                        .setOnSliderClickListener(slider -> {
                            // The slide index comes from the bundle set below, so it matches the
                            // slide's position in photoSlider and imageAlbum.
                            int pos = slider.getBundle().getInt("imageIndex");
                            if (imageAlbum.get(pos) != null) { // has album
                                // A type of 0 opens the album screen and 1 the folder screen, each
                                // with the stored id.
                                if (imageAlbum.get(pos).getSecond() == 0) {
                                    UtilMedia.gotoAlbumActivity(getActivity(), imageAlbum.get(pos).getFirst());
                                } else if (imageAlbum.get(pos).getSecond() == 1) {
                                    UtilMedia.gotoFolderActivity(getActivity(), imageAlbum.get(pos).getFirst(), false);
                                }
                            }
                            // Runs after the album or folder check, so a slide with both a target
                            // and a link opens both.
                            if (pos < photoSlider.size()) {
                                String url = photoSlider.get(pos).getLink();
                                if (url != null && !url.isEmpty() && !url.equalsIgnoreCase("null")) {
                                    Util.openUrlInBrowser(getActivity(), url);
                                }
                            }
                        });
                // The bundle is attached after the listener is set; that works because the
                // listener reads it only when the slide is clicked.
                textSliderView.bundle(new Bundle());
                textSliderView.getBundle().putInt("imageIndex", i);
                imageSlider.addSlider(textSliderView);
            }

            imageSlider.setPresetTransformer(SliderLayout.Transformer.Accordion);
            imageSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
            imageSlider.setCustomAnimation(new DescriptionAnimation());
            // Each slide stays for 4000 ms before the slider moves on.
            imageSlider.setDuration(4000);
            imageSlider.addOnPageChangeListener(this);
            imageSlider.stopCyclingWhenTouch(false);
        }

        // The adapter is replaced when rows exist, and also when an earlier load set one, so no
        // earlier row outlives the appLayouts its clicks read; with no rows ever found, mAdapter
        // stays null.
        if (!appLayouts.isEmpty() || mAdapter != null) {
            mAdapter = new AlbumMediaLayoutAdapter(context, appLayouts, onItemClickCallback);
            recyclerView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The page-change callbacks do nothing; the fragment is registered only to satisfy the
     * listener interface.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * The routing matches BookmarkFragment's handler, except that "show more" on an album row
     * builds the folder list from the row at that position in appLayouts.
     */
    private final OnItemClickListener.OnItemClickCallback onItemClickCallback = (view, section, position) -> {
        String clickedID = Util.getId(view);
        if (clickedID.endsWith("tv_album_show_more")) {
            AppLayoutItem layoutItem = appLayouts.get(position);
            List<Folder> folders = AppLayoutParser.getFolderList(layoutItem);
            // go to folder list
            UtilMedia.gotoFolderListActivity(getActivity(), folders, layoutItem.getContentLabel());
        } else if (clickedID.endsWith("tv_media_show_more") || clickedID.endsWith("im_album_cover") ||
                clickedID.endsWith("card_album_item")) {
            // Position 0 opens an album screen and position 1 a folder screen, with section passed
            // as the id.
            if (position == 0) {
                UtilMedia.gotoAlbumActivity(getActivity(), section);
            } else if (position == 1) {
                UtilMedia.gotoFolderActivity(getActivity(), section, false);
            }
        } else if (clickedID.endsWith("card_media_item")) {
            UtilMedia.gotoPlayerActivity(getActivity(), section, position);
        }
    };
}
