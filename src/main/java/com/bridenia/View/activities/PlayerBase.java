/*
 * Runs the shared audio player screen: it shows the current media with its album neighbours and
 * related items, handles like, follow, share and playlist actions, and publishes a media-style
 * system notification whose buttons send intents to MediaNotifService. onCreate reads the "media"
 * and "album" extras, resolves the album, requests audio focus and binds views. Subclasses must
 * then call loadObjEvent to wire listeners and fill the screen. Loading the cover starts a
 * background 128x128 bitmap fetch that calls sendOnChannel again to refresh the notification icon.
 * Playback itself (isPlaying, play, pause, prevPlay and so on) comes from the IPlayer methods that
 * subclasses implement. The instance, curMediaId, settingsDto and notification fields are static,
 * so all player instances share them.
 */
package com.bridenia.View.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.Api.BaseInfoParser;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.Category;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.DataModel.ObjectModel.Occasion;
import com.bridenia.DataModel.ObjectModel.SettingsDto;
import com.bridenia.DataModel.ObjectModel.Speaker;
import com.bridenia.DataModel.RealmDTO.MediaRO;
import com.bridenia.DataModel.RealmDTO.TrackListRO;
import com.bridenia.Notification.MediaNotifService;
import com.bridenia.R;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.UtilGraphic;
import com.bridenia.Utility.UtilMedia;
import com.bridenia.Utility.UtilPermission;
import com.bridenia.View.adapter.MediaAdapter;
import com.bridenia.View.dialog.AdjustAudioDialog;
import com.bridenia.View.dialog.ImageExpansionDialog;
import com.bridenia.View.dialog.SendFeedbackDialog;
import com.bridenia.View.dialog.TrackListDialog;
import com.bridenia.View.misc.ViewAnimation;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.wasabeef.blurry.Blurry;

/**
 * Abstract base that subclasses complete with the IPlayer playback methods; it also receives
 * audio-focus callbacks directly, because onCreate registers this object with the AudioManager.
 */
public abstract class PlayerBase extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener, IPlayer {
    private static final String TAG = "PlayerBase";

    /**
     * Holds the last notification built by sendOnChannel; each call replaces it.
     */
    public static Notification notification;
    /**
     * Small cover bitmap filled by fetchBitmapFromURLAsync; getImageBitmap prefers it over the
     * ImageView drawable, so the notification keeps a real bitmap even when the view holds
     * something else.
     */
    private Bitmap bitmapImg;
    protected CoordinatorLayout parentLayout;
    protected TextView mediaTitle, speakerName, categoryName, occasionName, totTime, curTime, dlCnt, playCnt, likeCnt;
    protected TextView notif;
    protected LinearLayout notifLayout;
    protected LinearLayout usrFeedBtnLayout;
    protected LinearLayout mediaInfoBtnLayout;
    protected ProgressBar downloadProgressBar;
    protected ProgressBar downloadProgressBar2;
    private AudioManager mAudioManager;
    /**
     * Set only when a transient focus loss paused a track that was playing, so that regaining
     * focus resumes only playback that the focus loss stopped and never a pause the user chose.
     */
    private boolean isPauseByAudioManager = false;
    protected SeekBar mSeekBar;
    protected ImageView pause, prev, next, fastForward, fastRewind, adjustAudioBtn, descBtn, shareBtn, imgDlCnt, likeBtn, playListBtn, settingsBtn, moreInfoBtn;
    protected TextView fab_lbl_occFollow, fab_lbl_speakerFollow, fab_lbl_catFollow;
    protected FloatingActionButton fab_occFollow, fab_speakerFollow, fab_catFollow;
    /**
     * Tracks whether the follow buttons are expanded; closeFab, onBackPressed and the bookmark
     * toggle all read it so the open and close animations stay paired.
     */
    protected Boolean isFabOpen = false;
    protected Media media;
    public Album album;
    private RecyclerView rvAlbum;
    private MediaAdapter albumMediasAdapter;
    protected ImageView imageView;
    protected ImageView blurCover;
    /**
     * Id of the media opened from an intent; stays -1 until a media extra arrives and is shared by
     * every player instance.
     */
    protected static int curMediaId = -1;
    /**
     * Returns the static instance field; nothing in this class assigns it, so it is null until a
     * subclass sets it.
     */
    public static PlayerBase getInstance() {
        return instance;
    }
    protected static PlayerBase instance;
    /**
     * Cached settings shared across instances; onResume compares freshly loaded settings against
     * it so that UI and notification updates happen only when something changed.
     */
    protected static SettingsDto settingsDto;
    protected ImageView bookmarkBtn;
    /**
     * Created in onCreate; its session token ties the MediaStyle notification to this player.
     */
    private MediaSessionCompat mediaSession;
    private NotificationManagerCompat notificationManager;
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
    private final Handler mHideHandler = new Handler();

    /**
     * Hides the support action bar; posted from onPostCreate so it runs after the first layout.
     */
    private final Runnable mHideRunnable = () -> {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }
    };

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Removing any pending copy first stops repeated onPostCreate calls from queueing several
        // hide runs; the 100 ms delay lets the window finish its first pass.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        // Obtains the compat notification manager; if that throws, it falls back to the system
        // service on API 23 and above, which leaves it null on older devices.
        try{
            notificationManager = NotificationManagerCompat.from(this);
        }catch(Exception e){
            if (notificationManager == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    notificationManager = getSystemService(NotificationManagerCompat.class);
                }
            }
        }

        mediaSession  = new MediaSessionCompat(this,"tag");
        // The media may be absent, and a null media shortens loadObjEvent and makes sendOnChannel
        // a no-op.
        media = (Media) getIntent().getSerializableExtra("media");
        if (media != null) {
            curMediaId = media.getId();
            // A negative album id from the media lookup means the media is not in any album, so
            // only a non-negative id is resolved.
            int idAlbum = MediaRO.GetAlbumIdByMediaId(media.getId());
            if (idAlbum >= 0)
                album = UtilMedia.GetAlbumById(idAlbum);
        }
        // Falls back to the "album" int extra, defaulting to 0, when the media did not resolve to
        // an album.
        if (album == null) {
            album = UtilMedia.GetAlbumById(getIntent().getIntExtra("album", 0));
        }

        mAudioManager = (AudioManager) getSystemService(
                Context.AUDIO_SERVICE);
        // The focus request result is ignored; later focus changes arrive at onAudioFocusChange.
        if (mAudioManager != null)
            mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        parentLayout = findViewById(R.id.player_root_layout);
        mediaTitle = findViewById(R.id.song_name);
        speakerName = findViewById(R.id.media_speaker_name);
        categoryName = findViewById(R.id.media_subject_label);
        occasionName = findViewById(R.id.media_occasion_label);
        imageView = findViewById(R.id.imageplayer);
        blurCover = findViewById(R.id.blur);
        mSeekBar = findViewById(R.id.seek);
        totTime = findViewById(R.id.total_time);
        pause = findViewById(R.id.pause);
        prev = findViewById(R.id.previous);
        next = findViewById(R.id.next);
        fastForward = findViewById(R.id.fast_forward);
        fastRewind = findViewById(R.id.fast_rewind);
        curTime = findViewById(R.id.current_time);
        imgDlCnt = findViewById(R.id.dlCntImg);
        dlCnt = findViewById(R.id.dlCnt);
        playCnt = findViewById(R.id.playCnt);
        likeCnt = findViewById(R.id.likeCnt);
        downloadProgressBar = findViewById(R.id.media_download_progress);
        downloadProgressBar2 = findViewById(R.id.media_download_progress2);
        notif = findViewById(R.id.media_notif);
        notifLayout = findViewById(R.id.media_notif_layout);
        usrFeedBtnLayout = findViewById(R.id.usrFeedBtnLayout);
        mediaInfoBtnLayout = findViewById(R.id.mediaInfoBtnLayout);
        header_Arrow_Image = findViewById(R.id.bottom_sheet_arrow);

        // The behavior is looked up from the sheet's parent view; loadObjEvent later reads its
        // state and attaches the slide callback.
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet_parent));
    }

    /**
     * Declared here but assigned in onCreate, so both are null until onCreate runs.
     */
    private BottomSheetBehavior bottomSheetBehavior;
    private ImageView header_Arrow_Image;

    @Override
    public void onResume() {
        // Reloads the settings on every resume, but applies them only when they differ from the
        // static cache. Rebuilding the notification then picks up a changed prev/next versus
        // seek-button choice. All of this runs before super.onResume.
        SettingsDto setting = SettingsDto.getSetting(this);
        if (setting != null && !setting.isEqual(settingsDto)) {
            settingsDto = setting;
            //region showSeekingBtnInPlayer
            fastRewind.setVisibility(setting.isShowSeekingBtnInPlayer() ? View.VISIBLE : View.GONE);
            fastForward.setVisibility(settingsDto.isShowSeekingBtnInPlayer() ? View.VISIBLE : View.GONE);
            //endregion showSeekingBtnInPlayer

            sendOnChannel(media);
        }
        super.onResume();
    }

    /**
     * Must run after onCreate has bound the views. It always wires the transport buttons and the
     * seek layout; everything after the null-media return needs a media.
     */
    protected void loadObjEvent() {
        if (settingsDto == null) {
            settingsDto = SettingsDto.getSetting(this);
        }
        prev.setOnClickListener(view -> prevPlay());

        next.setOnClickListener(view -> nextPlay());

        fastRewind.setOnClickListener(view -> fastRewindPlay());
        fastForward.setOnClickListener(view -> fastForwardPlay());

        mSeekBar.setProgress(0);
        mSeekBar.setSecondaryProgress(0);
        // Seek buttons follow the cached setting; onResume later toggles them again if the setting
        // changes.
        if (settingsDto.isShowSeekingBtnInPlayer()) {
            fastRewind.setVisibility(View.VISIBLE);
            fastForward.setVisibility(View.VISIBLE);
        } else {
            fastRewind.setVisibility(View.GONE);
            fastForward.setVisibility(View.GONE);
        }

        // Without an album there is no previous or next item, so those buttons are hidden and the
        // seek buttons get a 50 dp margin instead of 20 dp to fill the gap.
        prev.setVisibility(album == null ? View.GONE : View.VISIBLE);
        next.setVisibility(album == null ? View.GONE : View.VISIBLE);
        ConstraintLayout.LayoutParams fastForwardLayoutParams = (ConstraintLayout.LayoutParams) fastForward.getLayoutParams();
        fastForwardLayoutParams.setMarginEnd(UtilGraphic.dpToPx(album == null ? 50 : 20));
        fastForward.setLayoutParams(fastForwardLayoutParams);
        ConstraintLayout.LayoutParams fastRewindLayoutParams = (ConstraintLayout.LayoutParams) fastRewind.getLayoutParams();
        fastRewindLayoutParams.setMarginStart(UtilGraphic.dpToPx(album == null ? 50 : 20));
        fastRewind.setLayoutParams(fastRewindLayoutParams);

        if (media == null)
            return;

        mediaTitle.setText(media.getTitle());
        mediaTitle.setHorizontallyScrolling(true);
        mediaTitle.setSelected(true);
        downloadProgressBar.setVisibility(View.GONE);
        downloadProgressBar2.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the layout space; the banner is shown only for a
        // non-empty notification text.
        notifLayout.setVisibility(View.INVISIBLE);
        if (media.getNotification() != null && !media.getNotification().isEmpty()) {
            notifLayout.setVisibility(View.VISIBLE);
            notif.setText(media.getNotification());
            notif.setMovementMethod(new ScrollingMovementMethod());
        }

        if (media.getSpeaker() != null) {
            SpannableString content = new SpannableString(media.getSpeaker().getSpeakerName());
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            speakerName.setText(content);
            speakerName.setOnClickListener(v -> {
                // Speaker albums live in an id range offset by speakerAlbumsBaseId, so speaker id
                // 7 opens folder speakerAlbumsBaseId + 7.
                int speakerId = BaseInfoParser.speakerAlbumsBaseId + media.getSpeaker().getId();
                UtilMedia.gotoFolderActivity(this, speakerId, true);
            });
        }

        // The occasion label is always shown and underlined, with a dash when there is no
        // occasion; click handlers are added only below when an occasion exists.
        SpannableString content = new SpannableString("مناسبت: " + (media.getOccasion() != null ? media.getOccasion().getTitle() : " - "));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        occasionName.setText(content);
        occasionName.setHorizontallyScrolling(true);
        occasionName.setSelected(true);

        if (media.getOccasion() != null) {
            ImageView occasionIcon = findViewById(R.id.occasionIcon);
            occasionIcon.setOnClickListener(v -> {
                int occasionId = BaseInfoParser.occasionAlbumsBaseId + media.getOccasion().getId();
                UtilMedia.gotoFolderActivity(this, occasionId, true);
            });
            occasionName.setOnClickListener(v -> {
                int occasionId = BaseInfoParser.occasionAlbumsBaseId + media.getOccasion().getId();
                UtilMedia.gotoFolderActivity(this, occasionId, true);
            });
            // Gaining focus also navigates, so reaching the label with a D-pad or keyboard opens
            // the occasion folder just as a tap does.
            occasionName.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    int occasionId = BaseInfoParser.occasionAlbumsBaseId + media.getOccasion().getId();
                    UtilMedia.gotoFolderActivity(this, occasionId, true);
                }
            });
        }

        // The category label uses the full title and follows the same pattern as the occasion
        // label, with ids offset by categoryAlbumsBaseId.
        content = new SpannableString("موضوع: " + (media.getCategory() != null ? media.getCategory().getFullTitle() : "-"));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        categoryName.setText(content);
        categoryName.setHorizontallyScrolling(true);
        categoryName.setSelected(true);

        if (media.getCategory() != null) {
            ImageView categoryIcon = findViewById(R.id.subjectIcon);
            categoryIcon.setOnClickListener(v -> {
                int categoryId = BaseInfoParser.categoryAlbumsBaseId + media.getCategory().getId();
                UtilMedia.gotoFolderActivity(this, categoryId, true);
            });
            categoryName.setOnClickListener(v -> {
                int categoryId = BaseInfoParser.categoryAlbumsBaseId + media.getCategory().getId();
                UtilMedia.gotoFolderActivity(this, categoryId, true);
            });
            categoryName.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    int categoryId = BaseInfoParser.categoryAlbumsBaseId + media.getCategory().getId();
                    UtilMedia.gotoFolderActivity(this, categoryId, true);
                }
            });
        }

        dlCnt.setText(media.getDownloadCount() + " دانلود");
        playCnt.setText(media.getPlayCount() + " پخش");
        likeCnt.setText(media.getFavoriteCount() + " مورد پسند");

        descBtn = findViewById(R.id.descBtn);
        descBtn.setOnClickListener(v -> SendFeedbackDialog.show(this, media));

        shareBtn = findViewById(R.id.shareBtn);
        shareBtn.setOnClickListener(v -> {
            // The share text includes the speaker name only when it is non-null and non-empty,
            // always includes the title, and adds the album title only when an album is set.
            String share = (media.getSpeaker() != null && media.getSpeaker().getSpeakerName() != null && !media.getSpeaker().getSpeakerName().isEmpty() ?
                    "پیشنهاد می‌کنم نرم‌افزار «گالری رسانه» را از طریق لینک زیر نصب نموده و سخنرانی «" + media.getSpeaker().getSpeakerName() + "»" :
                    "پیشنهاد می‌کنم نرم‌افزار «گالری رسانه» را از طریق لینک زیر نصب نموده و سخنرانی")
                    + " با عنوان «" + media.getTitle() + "»" +
                    (album != null ? " در آلبوم «" + album.getTitle() + "»" : "") + " را گوش کنید:"
                    + "\n\nhttp://mediagallery.example/app/mediagallery.apk";

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "اشتراک‌گذاری سخنرانی");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, share);
            startActivity(Intent.createChooser(intent, "پیشنهاد سخنرانی به دیگران"));
        });

        likeBtn = findViewById(R.id.likeBtn);
        // The initial icon comes from the stored like flag; on click MediaRO.like decides the new
        // state, and its true result shows the filled icon.
        likeBtn.setImageResource(media.isLikeByCurrentUser() ? R.drawable.ic_favorite : R.drawable.ic_favorite_off);
        likeBtn.setOnClickListener(v -> {
            if (MediaRO.like(media)) {
                likeBtn.setImageResource(R.drawable.ic_favorite);
            } else {
                likeBtn.setImageResource(R.drawable.ic_favorite_off);
            }
        });

        playListBtn = findViewById(R.id.playListBtn);
        // The icon shows the "added" variant when at least one track list already contains this
        // media.
        playListBtn.setImageResource(TrackListRO.GetTrackListContainMedia(this.media.getId()).isEmpty() ? R.drawable.ic_playlist_add : R.drawable.ic_playlist_add_check);

        playListBtn.setOnClickListener(v -> {
            TrackListDialog.selectTrackListDialog(this, media.getId(), playListBtn);
        });

        adjustAudioBtn = findViewById(R.id.adjustAudioBtn);
        // The audio adjustment button is offered only on API 23 and above.
        adjustAudioBtn.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? View.VISIBLE : View.GONE);
        adjustAudioBtn.setOnClickListener(v -> {
            AdjustAudioDialog.show(this);
        });

        moreInfoBtn = findViewById(R.id.moreInfoBtn);
        // Shown only when there is a summary or at least one tag.
        moreInfoBtn.setVisibility((media.getSummary() != null && !media.getSummary().isEmpty()) || (media.getTags() != null && !media.getTags().isEmpty()) ? View.VISIBLE : View.GONE);
        moreInfoBtn.setOnClickListener(v -> {
            StringBuilder dialogMessage = new StringBuilder();
            if (media.getSummary() != null && !media.getSummary().isEmpty()) {
                dialogMessage.append(media.getSummary());
                dialogMessage.append("\n\n");
            }
            if (media.getTags() != null && !media.getTags().isEmpty()) {
                // Each tag gets a leading '#' if it lacks one and has spaces replaced by
                // underscores, so "night talk" becomes "#night_talk". Tags are joined with two
                // spaces, and trim drops the trailing separator.
                for (String tag : media.getTags()) {
                    if (!tag.startsWith("#")) {
                        dialogMessage.append('#');
                    }
                    dialogMessage.append(tag.replace(' ', '_'));
                    dialogMessage.append("  ");
                }
            }
            if (dialogMessage.length() > 0) {
                new MaterialAlertDialogBuilder(this)
                        .setMessage(dialogMessage.toString().trim())
                        .setPositiveButton("دیدم", null)
                        .show();
            } else {
                Toast.makeText(this, "اطلاعات بیشتری درباره این سخنرانی درج نشده است", Toast.LENGTH_LONG).show();
            }
        });

        settingsBtn = findViewById(R.id.settingsBtn);
        // Settings and more-info share one slot: settings is shown only when more-info is hidden.
        settingsBtn.setVisibility(moreInfoBtn.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        settingsBtn.setOnClickListener(v -> {
            Intent settingsActivity = new Intent(this, SettingsActivity.class);
            startActivity(settingsActivity);
        });

        bookmarkBtn = findViewById(R.id.bookmark);
        fab_occFollow = findViewById(R.id.fab_occasion);
        if (media.getOccasion() != null)
            fab_occFollow.setImageResource(media.getOccasion().isFollowByCurrentUser() ? R.drawable.ic_star : R.drawable.ic_star_border);
        fab_speakerFollow = findViewById(R.id.fab_speakerFollow);
        if (media.getSpeaker() != null)
            fab_speakerFollow.setImageResource(media.getSpeaker().isFollowByCurrentUser() ? R.drawable.ic_star : R.drawable.ic_star_border);
        fab_catFollow = findViewById(R.id.fab_categoryFollow);
        if (media.getCategory() != null)
            fab_catFollow.setImageResource(media.getCategory().isFollowByCurrentUser() ? R.drawable.ic_star : R.drawable.ic_star_border);

        fab_lbl_occFollow = findViewById(R.id.fab_lbl_occasion);
        fab_lbl_speakerFollow = findViewById(R.id.fab_lbl_speakerFollow);
        fab_lbl_catFollow = findViewById(R.id.fab_lbl_categoryFollow);
        // Prepares the three follow buttons and their labels for the showIn and showOut animations
        // used by the bookmark toggle and closeFab.
        ViewAnimation.init(fab_occFollow, fab_speakerFollow, fab_catFollow, fab_lbl_occFollow, fab_lbl_speakerFollow, fab_lbl_catFollow);

        // Tapping anywhere on the main layout collapses the follow buttons.
        findViewById(R.id.main_Layout).setOnClickListener(v -> closeFab());
        bookmarkBtn.setOnClickListener(v -> {
            if (isFabOpen) {
                closeFab();
            } else {
                ViewAnimation.showIn(fab_catFollow, fab_speakerFollow, fab_occFollow, fab_lbl_occFollow, fab_lbl_speakerFollow, fab_lbl_catFollow);
                isFabOpen = true;
            }
        });
        // Follow toggles are ignored when the media lacks that attribute; otherwise the returned
        // follow state picks both the toast and the star icon. The speaker and occasion handlers
        // below work the same way.
        fab_catFollow.setOnClickListener(v -> {
            if (media.getCategory() != null) {
                if (Category.follow(media.getCategory())) {
                    Toast.makeText(getApplicationContext(), "موضوع مورد نظر شما دنبال می‌شود", Toast.LENGTH_SHORT).show();
                    fab_catFollow.setImageResource(R.drawable.ic_star);
                } else {
                    Toast.makeText(getApplicationContext(), "موضوع این اثر دنبال نمی‌شود", Toast.LENGTH_SHORT).show();
                    fab_catFollow.setImageResource(R.drawable.ic_star_border);
                }
            }
        });
        fab_speakerFollow.setOnClickListener(v -> {
            if (media.getSpeaker() != null) {
                if (Speaker.follow(media.getSpeaker())) {
                    Toast.makeText(getApplicationContext(), "سخنران مورد نظر شما دنبال می‌شود", Toast.LENGTH_SHORT).show();
                    fab_speakerFollow.setImageResource(R.drawable.ic_star);
                } else {
                    Toast.makeText(getApplicationContext(), "سخنران این اثر دنبال نمی‌شود", Toast.LENGTH_SHORT).show();
                    fab_speakerFollow.setImageResource(R.drawable.ic_star_border);
                }
            }
        });
        fab_occFollow.setOnClickListener(v -> {
            if (media.getOccasion() != null) {
                if (Occasion.follow(media.getOccasion())) {
                    Toast.makeText(getApplicationContext(), "مناسبت مورد نظر شما دنبال می‌شود", Toast.LENGTH_SHORT).show();
                    fab_occFollow.setImageResource(R.drawable.ic_star);
                } else {
                    Toast.makeText(getApplicationContext(), "مناسبت این اثر دنبال نمی‌شود", Toast.LENGTH_SHORT).show();
                    fab_occFollow.setImageResource(R.drawable.ic_star_border);
                }
            }
        });

        //region album
        LinearLayout album_media_list = findViewById(R.id.album_media_list);
        // The strip appears only when the album has media. It lists the previous and next playable
        // neighbours, then up to 10 similar items, excluding those neighbours' ids. For example,
        // in a 5-item album with the current item at 0 and all accessible, it shows item 4, then
        // item 1, then similar media. When a neighbour position equals the current position, no
        // playable neighbour exists and nothing is added; a next one equal to the previous is not added twice.
        if(album != null && !album.getMediaList() .isEmpty()){
            album_media_list.setVisibility(View.VISIBLE);
            rvAlbum = findViewById(R.id.recyclerView_mediaList2);
            rvAlbum.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

            List<Media> mediaList = new ArrayList<>();
            List<Integer> currentIds = new ArrayList<>();
            if(media!=null && album !=null){
                int mediaCurrentPosition = getCurrentMediaPosition();
                int mediaPreviousPosition = getPreviousMediaPosition(mediaCurrentPosition);
                if(mediaPreviousPosition != mediaCurrentPosition){
                    mediaList.add(album.getMediaList().get(mediaPreviousPosition));
                    currentIds.add(mediaList.get(0).getId());
                }
                int mediaNextPosition = getNextMediaPosition(mediaCurrentPosition);
                if(mediaNextPosition != mediaCurrentPosition && mediaNextPosition != mediaPreviousPosition) {
                    mediaList.add(album.getMediaList().get(mediaNextPosition));
                    currentIds.add(mediaList.get(mediaList.size() - 1).getId());
                }
            }
            mediaList.addAll(UtilMedia.getMostSimilar(media, 10, currentIds));
            // This local Album shadows the field; it is a synthetic holder with id -1 that only
            // feeds the adapter, while the field keeps the real album.
            Album album = new Album(-1, "مشابه", "آثار مرتبط");
            album.setMediaList(mediaList);

            // Tapping an item reopens the player for that media and album.
            albumMediasAdapter = new MediaAdapter(this, album, R.layout.layout_media_list_item_small, (listItem, mediaId, albumId) -> {
                UtilMedia.gotoPlayerActivity(this, mediaId, albumId);
            });
            rvAlbum.setAdapter(albumMediasAdapter);
            // If the sheet is already expanded when this runs, onSlide will not fire, so the
            // overlays are hidden here directly.
            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                closeFab();
                usrFeedBtnLayout.setVisibility(View.INVISIBLE);
                notifLayout.setVisibility(View.INVISIBLE);
                mediaInfoBtnLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            album_media_list.setVisibility(View.GONE);
        }

        //endregion album

        header_Arrow_Image.setVisibility(album == null ? View.GONE : View.VISIBLE);
        header_Arrow_Image.setOnClickListener(view -> {
            // The arrow toggles the sheet: any state other than expanded expands it, and expanded
            // collapses it.
            if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // The arrow rotates with the slide offset: 0 when collapsed gives 0°, 0.5 gives
                // 90° and 1 when expanded gives 180°.
                header_Arrow_Image.setRotation(slideOffset * 180);
                // Any upward slide hides the follow buttons and the overlays. The info buttons are
                // hidden only when the album list is shown. The adapter is refreshed so the strip
                // redraws while visible.
                if (slideOffset > 0) {
                    closeFab();
                    usrFeedBtnLayout.setVisibility(View.INVISIBLE);
                    notifLayout.setVisibility(View.INVISIBLE);
                    if (album != null && !album.getMediaList().isEmpty()) {
                        mediaInfoBtnLayout.setVisibility(View.INVISIBLE);
                    }

                    if (albumMediasAdapter != null && rvAlbum.getAdapter() != null) {
                        albumMediasAdapter.notifyDataSetChanged();
                    }
                } else {
                    usrFeedBtnLayout.setVisibility(View.VISIBLE);
                    mediaInfoBtnLayout.setVisibility(View.VISIBLE);
                    // On returning to collapsed, the notification banner reappears only when the
                    // media has notification text, matching the rule in loadObjEvent.
                    if (media.getNotification() != null && !media.getNotification().isEmpty()) {
                        notifLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        try {
            // When the cover loads, a blurred copy is drawn into blurCover. Returning false lets
            // Glide still place the image into imageView. The cast assumes a BitmapDrawable, and a
            // failure there is logged by Glide rather than caught here.
            final RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {
                @SuppressLint("CheckResult")
                @Override
                public boolean onResourceReady(final Drawable resource, final Object model, Target<Drawable> target, final DataSource dataSource, final boolean isFirstResource) {
                    final Bitmap image = ((BitmapDrawable) resource).getBitmap();
                    // A radius of 5 with sampling 5 blurs a downscaled copy, which is cheaper than
                    // blurring at full size.
                    Blurry.with(PlayerBase.this).radius(5).sampling(5).from(image).into(blurCover);
                    return false;
                }

                @Override
                public boolean onLoadFailed(final GlideException e, final Object model, final Target<Drawable> target, final boolean isFirstResource) {
                    return false;
                }
            };
            imageView.setOnClickListener(v -> {
                ImageExpansionDialog.showImageDialog(PlayerBase.this,imageView, UtilMedia.getMediaImage(media));
            });

            // A null image path shows the bundled track drawable and skips the background fetch,
            // so the notification falls back to the launcher logo.
            String mediaImage = UtilMedia.getMediaImage(media);
            if (mediaImage != null) {
                Glide.with(getApplicationContext()).load(mediaImage).listener(requestListener).fitCenter().into(imageView);
                // A separate 128x128 fetch feeds the notification large icon, independent of the
                // ImageView load.
                fetchBitmapFromURLAsync(mediaImage);
            }else
                imageView.setImageResource(R.drawable.track);

        } catch (Exception e) {
            // Any failure while setting up the cover falls back to the track drawable and is
            // logged and reported to Crashlytics.
            Glide.with(this).load(R.drawable.track).into(imageView);
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Scans the album for the current media id. It returns 0 when there is no media, no album or
     * no match, so an unknown media is treated as the first item.
     */
    protected int getCurrentMediaPosition(){
        int mediaCurrentPosition = 0;
        if(this.media!=null && album != null){
            for (int i = 0; i < album.getMediaList().size(); i++){
                Media media = album.getMediaList().get(i);
                if (this.media.getId() == media.getId()) {
                    mediaCurrentPosition = i;
                    break;
                }
            }
        }
        return mediaCurrentPosition;
    }

    /**
     * Steps forward with wrap-around, at most once per album item, stopping at the first item the
     * user can access that is not live. With 4 items and curr 3 it tries 0 first. If none
     * qualifies, the loop ends back at curr after exactly size steps, and albums of 0 or 1 items
     * also return curr. Callers read a result equal to curr as "no next item".
     */
    protected int getNextMediaPosition( int curr){
        int next = curr;

        if(this.media!=null && album !=null && album.getMediaList().size() > 1){
            for (int i = 0; i < album.getMediaList().size(); i++){
                next++;
                next %= album.getMediaList().size();

                if (UtilMedia.hasAccessToMedia(this, album.getMediaList().get(next)) &&
                        !album.getMediaList().get(next).isLive() )
                    break;
            }
        }
        return next;
    }

    /**
     * Mirror of getNextMediaPosition: position 0 wraps to size-1, and it returns curr when no
     * accessible non-live item exists or the album has at most one item.
     */
    protected int getPreviousMediaPosition( int curr){
        int prev = curr;

        if(media!=null && album !=null && album.getMediaList().size() > 1){
            for (int i = 0; i < album.getMediaList().size(); i++){
                prev = (prev == 0 ? album.getMediaList().size()-1 : prev - 1);

                if (UtilMedia.hasAccessToMedia(this, album.getMediaList().get(prev)) &&
                        !album.getMediaList().get(prev).isLive() )
                    break;
            }
        }
        return prev;
    }

    /**
     * Does nothing when already closed, so the many callers (slide, back, layout tap) can call it
     * freely.
     */
    private void closeFab() {
        if (isFabOpen) {
            ViewAnimation.showOut(fab_catFollow, fab_speakerFollow, fab_occFollow, fab_lbl_occFollow, fab_lbl_speakerFollow, fab_lbl_catFollow);
            isFabOpen = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first collapses the follow buttons; only a second press closes the player with the
        // slide-out animation.
        if (isFabOpen) {
            closeFab();
        } else {
            finish();
            overridePendingTransition(R.anim.no_animation, R.anim.slide_out);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the focus requested in onCreate so this listener stops receiving focus changes
        // after the activity is gone.
        mAudioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only transient loss and full gain are handled; permanent loss and duck-allowed loss
        // leave playback unchanged.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (isPlaying()) {
                isPauseByAudioManager = true;
                pause();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Resumes only when the pause came from a transient loss, and clears the flag so a
            // later gain does not resume again.
            if (!isPlaying() && isPauseByAudioManager) {
                isPauseByAudioManager = false;
                play();
            }
        }
    }

    /**
     * Returns the fetched bitmap if present, else the ImageView's drawable bitmap. A drawable that
     * is not a BitmapDrawable throws on the cast, which is caught, so the method returns null and
     * sendOnChannel uses the logo.
     */
    public Bitmap getImageBitmap() {
        try {
            if (bitmapImg != null)
                return bitmapImg;
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            if(drawable != null)
                return drawable.getBitmap();
        } catch (Exception e) {
            Log.e(TAG,"getImageBitmap: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    private void fetchBitmapFromURLAsync(String fetchMediaUrl) {
        try {
            // Each call creates its own single-thread executor; the Handler on the main looper
            // carries the result back to the UI thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(new Runnable() {
                @SuppressLint("CheckResult")
                @Override
                public void run() {
                    try {
                        // Prepares a Looper only when the worker thread has none before the Glide
                        // call.
                        Looper looper = Looper.myLooper();
                        if (looper == null) {
                            Looper.prepare();
                        }

                        // Blocks the worker thread until Glide delivers a 128x128 bitmap or
                        // throws; failures land in the catches below and leave bitmapImg
                        // unchanged.
                        Bitmap bitmap = Glide.with(PlayerBase.this).asBitmap().load(fetchMediaUrl).submit(128, 128).get();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the main thread with the loaded bitmap
                                if (bitmap != null) {
                                    try {
                                        // Storing the bitmap before calling sendOnChannel makes
                                        // getImageBitmap return it, so the rebuilt notification
                                        // shows the cover instead of the logo.
                                        bitmapImg = bitmap;
                                        sendOnChannel(media);
                                        Log.d(TAG,"Image loaded");
                                    } catch (Exception e) {
                                        Log.e(TAG,"fetchBitmapFromURLAsync-onPostExecute: ", e);
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            }
                        });
                    } catch (ExecutionException e) {
                        Log.e(TAG, "fetchBitmapFromURLAsync-ExecutionException: ", e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "fetchBitmapFromURLAsync-InterruptedException: ", e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } catch (Exception e) {
                        Log.e(TAG, "fetchBitmapFromURLAsync-Exception: ", e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
            // The worker thread ends once its one task is done.
            executor.shutdown();
        } catch (Exception e) {
            Log.e(TAG,"fetchBitmapFromURLAsync: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    /**
     * Does nothing for a null media. It shows the floating mini player, then builds the media
     * notification with a large icon, a channel on API 26+, and play/pause plus either prev/next
     * or seek actions. It posts under id 101, so every call replaces the previous notification.
     * Call it again after any play state or setting change, because the icon and actions are fixed
     * at build time.
     */
    public void sendOnChannel(Media media) {
        try {
            if(media == null)
                return;

            // The floating player goes to the foreground activity when it is a BaseActivity;
            // otherwise MainActivity's instance is used if one exists.
            Activity activity = UtilGraphic.getTopForegroundActivity();
            if (activity instanceof BaseActivity) {
                BaseActivity baseActivity = (BaseActivity) activity;
                baseActivity.showTopFloatingPlayerView();
            }else if (MainActivity.getInstance() != null){
                MainActivity.getInstance().showTopFloatingPlayerView();
            }

            //region ClickHandler
            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent;
            // API 31+ requires an explicit mutability flag on PendingIntents; older versions use
            // FLAG_ONE_SHOT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(this, 101, notificationIntent, PendingIntent.FLAG_MUTABLE);
            }else{
                pendingIntent = PendingIntent.getActivity(this, 101, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
            }
            //endregion ClickHandler

            mediaSession.setSessionActivity(pendingIntent);

            NotificationCompat.Builder builder;
            //region Notification Icons
            int playButtonIcon = R.drawable.ic_play_arrow_48dp;
            // The play/pause icon reflects the state at build time only.
            if (isPlaying()) {
                playButtonIcon = R.drawable.ic_pause_48dp;
            }

            // Falls back to the launcher logo when no cover bitmap is available. Either bitmap is
            // scaled to 128x128 without filtering.
            Bitmap bitmapLogo = getImageBitmap();
            if (bitmapLogo == null)
                bitmapLogo = UtilGraphic.drawableToBitmap(getResources().getDrawable(Constant.Logo_Launcher_Drawer_id));

            if (bitmapLogo != null)
                bitmapLogo = Bitmap.createScaledBitmap(bitmapLogo, 128, 128, false);
            //endregion Notification Icons

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                @SuppressLint("WrongConstant")
                NotificationChannel notificationChannel = new NotificationChannel("mediaGalleryChannel", "Media", NotificationManager.IMPORTANCE_DEFAULT);
                if (media.getSpeaker() != null) { // Set name of the speaker
                    notificationChannel.setDescription(media.getSpeaker().getSpeakerName());
                }
                notificationChannel.setShowBadge(true);//Show a badge on the app icon
                // The channel is silent, without vibration or lights, so that repeated refreshes
                // during playback do not alert the user.
                notificationChannel.setSound(null, null);
                notificationChannel.enableVibration(false);
                notificationChannel.enableLights(false);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                if (notificationManager == null) {
                    notificationManager = getSystemService(NotificationManagerCompat.class);
                }
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }

            // setShowActionsInCompactView(1) keeps the middle action in the collapsed view, and
            // both action layouts below put play/pause at index 1. The cancel button sends the
            // stop action.
            builder = new NotificationCompat.Builder(this, "mediaGalleryChannel")
                    .setLargeIcon(bitmapLogo)
                    .setSmallIcon(Constant.Logo_Launcher_Drawer_id)
                    .setContentTitle("\u200F"+media.getTitle()) // RTL mark
                    .setContentText("\u200F"+(media.getSpeaker() != null ? media.getSpeaker().getSpeakerName() : "")) // RTL mark
                    .setContentIntent(pendingIntent)
                    .setStyle(new MediaStyle()
                            .setMediaSession(mediaSession.getSessionToken())
                            .setShowActionsInCompactView(1)
                            .setShowCancelButton(true)
                            .setCancelButtonIntent(playbackAction(10))
                    )
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            try{
                if (isPlaying()) {
                    // An ongoing notification cannot be swiped away, and it is marked ongoing only
                    // when built during playback.
                    builder.setOngoing(true); // Not swipeable while playing
                }

                SettingsDto setting = SettingsDto.getSetting(this);
                assert setting != null;
                // The setting chooses between previous/next and rewind/fast-forward around
                // play/pause. Either way there are three actions, which keeps compact index 1
                // valid.
                boolean showPrevNext = setting.isShowPrevNextInNotification();

                if(showPrevNext) {
                    // Attach Previous Button to the notification drawer
                    builder.addAction(R.drawable.ic_skip_previous, "قبلی", playbackAction(3));
                    // Attach Play/Pause Button to the notification drawer
                    builder.addAction(playButtonIcon, "اجرا/توقف", playbackAction(1));
                    // Attach Next Button to the notification drawer
                    builder.addAction(R.drawable.ic_skip_next, "بعدی", playbackAction(2));
                }else{
                    // Attach FastRewind Button to the notification drawer
                    builder.addAction(R.drawable.ic_fast_rewind, "پرش به عقب", playbackAction(5));
                    // Attach Play/Pause Button to the notification drawer
                    builder.addAction(playButtonIcon, "اجرا/توقف", playbackAction(1));
                    // Attach FastForward Button to the notification drawer
                    builder.addAction(R.drawable.ic_fast_forward, "پرش به جلو", playbackAction(4));
                }
            }catch (Exception e){
                Log.e(TAG,"sendOnChannel - add actions: ", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // Built even when the actions failed; the catch above only logs and reports to
            // Crashlytics.
            notification = builder.build();

            // The permission request is made first, but the notification is posted only if the
            // permission is already granted at this moment, so the first call after a grant may
            // not post.
            UtilPermission.requestPermissionForNotif(this);

            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                // Permission is granted, you can send the notification
                if (notificationManager != null) {
                    notificationManager.notify(101, notification);
                }
            }
        } catch (Exception e) {
            Log.e(TAG,"sendOnChannel: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void closeNotification() {
        // Cancels every notification this app posted, not only the player's id 101.
        notificationManager.cancelAll();
    }

    /**
     * Maps action codes to service intents for MediaNotifService: 1 play, 2 next, 3 previous, 4
     * fast forward, 5 fast rewind, 10 stop; any other code returns null. The code doubles as the
     * request code so each PendingIntent stays distinct. Flags are 0 below API 31, where
     * mutability need not be declared.
     */
    private PendingIntent playbackAction(int actionNumber) {
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE;
        }
        Intent playbackAction = new Intent(this, MediaNotifService.class);
        switch (actionNumber) {
            case 1:
                playbackAction.setAction("com.bridenia.ACTION_PLAY");
                return PendingIntent.getService(this, actionNumber, playbackAction, flags);
            case 3:
                playbackAction.setAction("com.bridenia.ACTION_PREVIOUS");
                return PendingIntent.getService(this, actionNumber, playbackAction, flags);
            case 2:
                playbackAction.setAction("com.bridenia.ACTION_NEXT");
                return PendingIntent.getService(this, actionNumber, playbackAction, flags);
            case 10:
                playbackAction.setAction("com.bridenia.ACTION_STOP");
                return PendingIntent.getService(this, actionNumber, playbackAction, flags);
            case 4:
                playbackAction.setAction("com.bridenia.ACTION_FAST_FORWARD");
                return PendingIntent.getService(this, actionNumber, playbackAction, flags);
            case 5:
                playbackAction.setAction("com.bridenia.ACTION_FAST_REWIND");
                return PendingIntent.getService(this, actionNumber, playbackAction, flags);
            default:
                return null;
        }
    }
}
