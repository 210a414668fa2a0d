/*
 * Gives screens a mini-player bar for the currently playing media above their own layout.
 * setContentView wraps the subclass layout in a vertical LinearLayout with the inflated bar first,
 * and onResume refreshes that bar through showTopFloatingPlayerView every time the screen returns.
 * topView and isTopViewVisible are shared with subclasses. AlbumActivity's back and sort images
 * get top margins matched to the bar's visibility.
 */
package com.bridenia.View.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.R;
import com.bridenia.Utility.Util;
import com.bridenia.Utility.UtilGraphic;
import com.bridenia.Utility.UtilMedia;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Base activity that adds a top floating player above the content.
 */
public class BaseActivity extends AppCompatActivity {
    //region Fields
    private static final String TAG = "BaseActivity";
    /**
     * Looked up once, the first time the bar is shown with playing media; until then it stays null
     * and updateSeekBar does nothing.
     */
    private SeekBar seekBar;

    protected View topView;
    /**
     * Mirrors topView's visibility so subclasses and the AlbumActivity margin code can tell
     * whether the bar takes space at the top.
     */
    protected boolean isTopViewVisible;
    //endregion

    public void updateSeekBar(int percent) {
        // Values outside 0..100 hide the bar; e.g. 45 sets both progress and secondary progress to
        // 45 and reveals a hidden bar, whereas 0 updates the value but never reveals a hidden bar.
        if (seekBar != null && percent >= 0 && percent <= 100) {
            seekBar.setProgress(percent);
            seekBar.setSecondaryProgress(percent);

            if (seekBar.getVisibility() != View.VISIBLE && percent > 0)
                seekBar.setVisibility(View.VISIBLE);
        } else if (seekBar != null)
            seekBar.setVisibility(View.GONE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(Util.SetLanguage(newBase)));
    }

    LinearLayout screenRootView;

    //region SetContentView

    /**
     * Sets the activity content view based on layout resource id and add top floating player.
     *
     * @param layoutResID Layout file resource ID
     */
    @Override
    public void setContentView(int layoutResID) {
        // Root Float Top
        screenRootView = new LinearLayout(this);
        screenRootView.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        screenRootView.setOrientation(LinearLayout.VERTICAL);
        // Weight sum 10 paired with the content weight of 10 gives the content all leftover height
        // below the wrap-content player bar.
        screenRootView.setWeightSum(10);

        // Top Float View
        topView = View.inflate(this, R.layout.view_floating_active_player2, null);
        ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(lParams);
        layoutParams.gravity = Gravity.TOP;
        topView.setLayoutParams(layoutParams);

        // Main Content
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If the inflater service is unavailable neither view is added, and the screen shows an
        // empty root.
        if (vi != null) {
            // Inflating with a null parent drops the layout root's own params, which are replaced
            // just below.
            View mainContent = vi.inflate(layoutResID, null);
            LinearLayout.LayoutParams mainLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mainLp.weight = 10f;
            mainContent.setLayoutParams(mainLp);

            screenRootView.addView(topView);
            screenRootView.addView(mainContent);
        }

        UtilGraphic.changeActionbarFont(this, null);
        Util.SetLanguage(this);
        super.setContentView(screenRootView);
    }
    //endregion

    //region ActionBar
    public void setActionBarTitle(String title) {
        if (title == null || title.length() <= 0) return;

        // Keeps only the part after the first colon, e.g. "Series:Part 2" becomes "Part 2"; with
        // more colons, as in "A:B:C", only "B" is kept, and "Series:" leaves an empty title.
        if (title.contains(":"))
            title = title.split(":", -1)[1];

        if (getSupportActionBar() != null)
            UtilGraphic.changeActionbarFont(this, title);
    }
    //endregion

    //region Event Handling
    @Override
    public void onResume() {
        // Refreshing before super.onResume means every return to the screen re-reads the playing
        // media, so the bar appears or vanishes after playback changed on another screen.
        showTopFloatingPlayerView();
        super.onResume();
    }
    //endregion

    //region MiniPlayer
    protected void showTopFloatingPlayerView() {
        // The bar is hidden first and shown again only when playing media exists and the activity
        // is not destroyed, so a bar from an earlier resume is cleared when nothing plays.
        topView.setVisibility(View.GONE);
        isTopViewVisible = false;
        Media playingMedia = UtilMedia.getPlayingMedia(this);
        if (playingMedia != null && topView != null && !isDestroyed()) {

            topView.setVisibility(View.VISIBLE);
            isTopViewVisible = true;
            // Tapping the bar reopens the player for the stored media and album with a slide-up
            // transition.
            topView.setOnClickListener(v -> {
                UtilMedia.play(this, playingMedia, UtilMedia.getPlayingAlbum(this));
                overridePendingTransition(R.anim.slide_up, R.anim.no_animation);
            });

            View dummyTV = topView.findViewById(R.id.dummy_tv);
            if (this instanceof AlbumActivity)
                dummyTV.setVisibility(View.VISIBLE);
            else
                dummyTV.setVisibility(View.GONE);

            // Cover image
            try {
                ImageView mediaCoverImg = topView.findViewById(R.id.floating_panel_media_cover);
                // Glide shows default_speaker while loading; exceptions thrown while building the
                // request are logged and reported, and the rest of the bar is still filled in.
                String mediaImage = UtilMedia.getMediaImage(playingMedia);
                Glide.with(this)
                        .load(mediaImage)
                        .centerCrop()
                        .placeholder(R.drawable.default_speaker)
                        .into(mediaCoverImg);
            } catch (Exception ex) {
                Log.e(TAG, "showTopFloatingPlayerView: ", ex);
                FirebaseCrashlytics.getInstance().recordException(ex);
            }

            // Title
            TextView mediaTitleTV = topView.findViewById(R.id.floating_panel_media_title);
            mediaTitleTV.setText(playingMedia.getTitle());
            mediaTitleTV.setHorizontallyScrolling(true);
            mediaTitleTV.setSelected(true);

            // Speaker Name
            TextView speakerNameTV = topView.findViewById(R.id.floating_panel_media_speaker);
            // The speaker line is hidden when either the speaker or its name is missing.
            if (playingMedia.getSpeaker() == null || playingMedia.getSpeaker().getSpeakerName() == null)
                speakerNameTV.setVisibility(View.GONE);
            else {
                speakerNameTV.setText(playingMedia.getSpeaker().getSpeakerName() + " -");
                speakerNameTV.setTypeface(speakerNameTV.getTypeface(), Typeface.BOLD);
                speakerNameTV.setVisibility(View.VISIBLE);
            }

            // Close
            ImageButton ibClose = topView.findViewById(R.id.floating_panel_ib_close);
            ibClose.setOnClickListener(v -> {
                // stop if playing
                if (PlayerBase.getInstance() != null)
                    PlayerBase.getInstance().stop();

                topView.setVisibility(View.GONE);
                isTopViewVisible = false;
                // Stores -1 values as the playing media, then resets AlbumActivity margins to the
                // 24dp top used when no bar is shown.
                UtilMedia.setPlayingMedia(this, -1, -1);

                // back image margin
                if (this instanceof AlbumActivity) {
                    // back image
                    UtilGraphic.setMargins(((AlbumActivity) this).backImg, 0, UtilGraphic.dpToPx(24), UtilGraphic.dpToPx(8), 0);
                    // sort image
                    UtilGraphic.setMargins(((AlbumActivity) this).sortImg, UtilGraphic.dpToPx(8), UtilGraphic.dpToPx(24), 0, 0);
                }
            });

            // Play/Pause
            final ImageButton playImgBtn = topView.findViewById(R.id.floating_panel_ib_play_pause);
            // image
            if (PlayerBase.getInstance() != null)
                playImgBtn.setImageResource(PlayerBase.getInstance().isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play_arrow);
            // click listener
            playImgBtn.setOnClickListener(v -> {
                // With a player instance, play() is called and the icon is re-read from isPlaying
                // afterwards; without one, playback starts through UtilMedia.play for the stored
                // media and album.
                if (PlayerBase.getInstance() != null) {
                    PlayerBase.getInstance().play();
                    playImgBtn.setImageResource(PlayerBase.getInstance().isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play_arrow);
                } else
                    UtilMedia.play(this, playingMedia, UtilMedia.getPlayingAlbum(this));
            });

            // Time Progress (SeekBar)
            if (seekBar == null) {
                seekBar = topView.findViewById(R.id.floating_panel_seekbar);
                // Starts hidden; updateSeekBar reveals it on the first positive percent.
                seekBar.setVisibility(View.GONE);
            }
        }

        // Runs whether or not the bar was shown: the back and sort images in AlbumActivity get an
        // 8dp top margin under the bar and 24dp without it.
        if (this instanceof AlbumActivity) {
            // back image margin
            // back image
            UtilGraphic.setMargins(((AlbumActivity) this).backImg, 0, UtilGraphic.dpToPx(isTopViewVisible ? 8 : 24), UtilGraphic.dpToPx(8), 0);
            // sort image
            UtilGraphic.setMargins(((AlbumActivity) this).sortImg, UtilGraphic.dpToPx(8), UtilGraphic.dpToPx(isTopViewVisible ? 8 : 24), 0, 0);
        }
    }
    //endregion
}
