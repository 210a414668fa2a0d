/*
 * Shows one album, loaded from Realm by the id passed in the "album" intent extra. The header
 * shows the album's images, title, description and like count, and the list shows its tracks. The
 * loaded Album is a plain copy taken while the Realm is open, so the rest of the screen works
 * without a live Realm. The floating button's role depends on the album id: ids from
 * BaseInfoParser.userTrackListAlbumsBaseId to that base plus virtualAlbumsIdRange are user track
 * lists and get a delete action; lower ids get a follow toggle; higher ids hide the button.
 * Sorting runs through ISortableObject: SortTrackDialog calls sortObject, which stores the type
 * and re-sorts the MediaInfoListAdapter.
 */
package com.bridenia.View.activities;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.Api.BaseInfoParser;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.DataModel.RealmDTO.AlbumRO;
import com.bridenia.DataModel.RealmDTO.TrackListRO;
import com.bridenia.R;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.ISortableObject;
import com.bridenia.Utility.UtilGraphic;
import com.bridenia.Utility.UtilPersianNormalize;
import com.bridenia.View.adapter.MediaInfoListAdapter;
import com.bridenia.View.dialog.SortTrackDialog;
import com.bridenia.View.misc.TrackClickListener;

import io.realm.Realm;

public class AlbumActivity extends BaseActivity implements ISortableObject {

    private static final String TAG = "AlbumActivity";
    /**
     * Starts as None and is handed to the adapter on creation. sortObject replaces it later.
     */
    private SortType sortType = SortType.None;
    private Album album;
    private RecyclerView rvAlbum;
    private MediaInfoListAdapter mediaInfoListAdapter;
    private TextView tvLikeCnt;
    /**
     * Both image buttons get their click handlers in onCreate.
     */
    ImageView backImg, sortImg;
    /**
     * Runs mHideRunnable on the main thread to hide the action bar shortly after creation.
     */
    private final Handler mHideHandler = new Handler();
    private final Runnable mHideRunnable = () -> {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    };
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Removing any pending run first means only one delayed hide is queued, even if
        // onPostCreate runs again.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Try-with-resources closes the Realm after the lookup. getAlbumObject is called before
        // that, so album does not depend on the closed instance.
        try (io.realm.Realm realm = Realm.getDefaultInstance()) {
            Intent intent = getIntent();
            // A missing extra gives id 0. If no record matches, album stays null and all
            // album-dependent setup below is skipped; only the back and sort buttons still work.
            int albumId = intent.getIntExtra("album", 0);

            AlbumRO objAlbum = realm.where(AlbumRO.class)
                    .equalTo("id", albumId).findFirst();
            if (objAlbum != null)
                album = objAlbum.getAlbumObject();
        } catch (Exception e) {
            Log.e(TAG, "onCreate: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            // Any failure during lookup leaves the screen in the same album-less state as a
            // missing record.
            album = null;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            String name = getIntent().getStringExtra("title");
            // The title extra is optional; null or empty keeps the default action bar title.
            if (name != null && name.length() > 0)
                actionBar.setTitle(name);
        }
        setContentView(R.layout.activity_album);
        backImg = findViewById(R.id.back_img_album);
        backImg.setOnClickListener(view -> super.onBackPressed());
        sortImg=findViewById(R.id.sort_img_album);
        sortImg.setOnClickListener(view -> {
            SortTrackDialog.show(this,this);
        });

        if (album != null) {
            ExtendedFloatingActionButton fabLike = findViewById(R.id.fab_like_album);
            fabLike.setOnClickListener((View view) -> {
                // Both ends of the range are inclusive. An id equal to the base plus
                // virtualAlbumsIdRange is still treated as a user track list, while one above it
                // matches neither branch and does nothing.
                if (album.getId() >= BaseInfoParser.userTrackListAlbumsBaseId && album.getId() <= BaseInfoParser.userTrackListAlbumsBaseId + BaseInfoParser.virtualAlbumsIdRange)
                {
                    //user-track-list
                    new MaterialAlertDialogBuilder(AlbumActivity.this)
                            .setTitle("حذف لیست پخش")
                            .setMessage("آیا مایل هستید لیست پخش '" + album.getTitle() + "' حذف شود؟")
                            .setPositiveButton("بله", (dialogInterface, i) ->
                            {
                                try (Realm realm = Realm.getDefaultInstance()) {
                                    // The deletes run on a background Realm. The album is matched
                                    // by id and the track list by title, and the first record with
                                    // that title is removed.
                                    realm.executeTransactionAsync(bgRealm -> {
                                        AlbumRO foundedAlbum = bgRealm.where(AlbumRO.class).equalTo("id", album.getId()).findFirst();
                                        if(foundedAlbum != null)
                                            foundedAlbum.deleteFromRealm();

                                        TrackListRO foundedTrack = bgRealm.where(TrackListRO.class).equalTo("title", album.getTitle()).findFirst();
                                        if(foundedTrack != null)
                                            foundedTrack.deleteFromRealm();
                                    });
                                } catch (Exception e2) {
                                    Log.e(TAG, "remove-user-track-list (" + album.getTitle() + "): ", e2);
                                    FirebaseCrashlytics.getInstance().recordException(e2);
                                }

                                TrackListRO.AddTrackListsToActionLog();
                                // Closes the screen right after the delete is scheduled, since the
                                // album it shows is being removed.
                                AlbumActivity.super.onBackPressed();
                            })
                            .setNegativeButton("خیر", null).show();
                }
                else if(album.getId() < BaseInfoParser.userTrackListAlbumsBaseId) {
                    // AlbumRO.like returns the new liked state. Null leaves the button and counter
                    // unchanged.
                    Boolean liked = AlbumRO.like(album);
                    if (liked != null) {
                        // Liked shows the remove icon, the "followed" text and a grey tint. Not
                        // liked shows the add icon, the "follow" text and the accent tint, the
                        // same mapping used for the initial state below.
                        fabLike.setIconResource(liked ? R.drawable.ic_bookmark_remove : R.drawable.ic_bookmark_add);
                        fabLike.setText(liked ? "دنبال شده" : "دنبال کردن");
                        fabLike.setBackgroundTintList(AppCompatResources.getColorStateList(AlbumActivity.this, liked ? R.color.grey_60 : R.color.colorAccent));
                        //update like counter
                        tvLikeCnt.setText(UtilPersianNormalize.convertPersianDigit("      مورد علاقه " + album.getFavoriteCount() +
                                " نفر"));
                    }
                }
            });
            fabLike.setVisibility(View.VISIBLE);
            // The initial button state uses the same id ranges as the click handler, so the label
            // always matches what a tap will do.
            if (album.getId() >= BaseInfoParser.userTrackListAlbumsBaseId && album.getId() <= BaseInfoParser.userTrackListAlbumsBaseId + BaseInfoParser.virtualAlbumsIdRange) {
                //user-track-list
                fabLike.setIconResource(R.drawable.ic_delete_forever);
                fabLike.setText("حذف لیست");
                fabLike.setBackgroundTintList(AppCompatResources.getColorStateList(AlbumActivity.this, R.color.colorAccent));
            } else if (album.getId() < BaseInfoParser.userTrackListAlbumsBaseId) {
                fabLike.setIconResource(album.isLikeByCurrentUser() ? R.drawable.ic_bookmark_remove : R.drawable.ic_bookmark_add);
                fabLike.setText(album.isLikeByCurrentUser() ? "دنبال شده" : "دنبال کردن");
                fabLike.setBackgroundTintList(AppCompatResources.getColorStateList(AlbumActivity.this, album.isLikeByCurrentUser() ? R.color.grey_60 : R.color.colorAccent));
            }
            else
                fabLike.setVisibility(View.GONE);

            fabLike.addOnExtendAnimationListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The cast requires the button's parent to be a CoordinatorLayout. Any
                        // other parent makes this throw when the animation ends.
                        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fabLike.getLayoutParams();
                        params.height= UtilGraphic.dpToPx(32);
                        // When extended, the button keeps a 32dp height and gets a negative 20dp
                        // end margin and no top margin. The shrink listener below sets the margins
                        // back.
                        params.setMarginEnd(-UtilGraphic.dpToPx(20));
                        params.topMargin=0;
                        fabLike.setLayoutParams(params);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

            fabLike.addOnShrinkAnimationListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fabLike.getLayoutParams();
                    // When collapsed, the button keeps the same 32dp height and moves to a 15dp
                    // end margin and a 20dp top margin.
                    params.setMarginEnd(UtilGraphic.dpToPx(15));
                    params.topMargin = UtilGraphic.dpToPx(20);
                    params.height = UtilGraphic.dpToPx(32);
                    fabLike.setLayoutParams(params);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            ImageView blurImgAlbum = findViewById(R.id.album_blurImg);
            ImageView imgAlbum = findViewById(R.id.imHeader);
            // A null URL or the literal text "null", in any case, counts as no image. Otherwise
            // the same server path loads into both the header and the blurred background.
            if (album.getImageUrl() != null && !album.getImageUrl().toLowerCase().equals("null")) {
                Glide.with(this)
                        .load(Constant.BASE_URL + album.getImageUrl())
                        .into(imgAlbum);
                Glide.with(this)
                        .load(Constant.BASE_URL + album.getImageUrl())
                        .into(blurImgAlbum);
                imgAlbum.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                imgAlbum.setImageResource(R.drawable.empty_album_cover);
                ViewGroup.LayoutParams params = imgAlbum.getLayoutParams();
                // The placeholder cover is shown at a fixed width of 200dp instead of the layout's
                // own width.
                params.width =UtilGraphic.dpToPx(200);
                imgAlbum.setLayoutParams(params);
                blurImgAlbum.setImageResource(R.drawable.empty_album_cover);
            }

            TextView descAlbum = findViewById(R.id.tvAlbumDesc);
            if (album.getTitle()!=null && album.getTitle().length()>0)
            {
                descAlbum.setText(album.getTitle());
                descAlbum.setTypeface(descAlbum.getTypeface(), Typeface.BOLD);
            }
            TextView descAlbum2 = findViewById(R.id.tvAlbumDesc2);
            if (album.getDescription() != null && album.getDescription().length() > 0) {
                descAlbum2.setVisibility(View.VISIBLE);
                descAlbum2.setText(album.getDescription());
                descAlbum2.setHorizontallyScrolling(true);
                // Selecting the view is what lets a horizontally scrolling single line run its
                // marquee. Without it the long description stays still.
                descAlbum2.setSelected(true);
            } else {
                descAlbum2.setVisibility(View.GONE);
                // Without a description line, the title gets 35dp of bottom margin to take up the
                // freed space.
                UtilGraphic.setMargins(descAlbum, UtilGraphic.dpToPx(32), 0, UtilGraphic.dpToPx(32), UtilGraphic.dpToPx(35));
            }

            tvLikeCnt = findViewById(R.id.tvAlbumlikeCnt);
            // The user's own like is added to the stored count. For example, a favorite count of 5
            // with the album liked shows 6.
            int likeCount = album.getFavoriteCount() + (album.isLikeByCurrentUser() ? 1 : 0);
            tvLikeCnt.setText(UtilPersianNormalize.convertPersianDigit("     مورد علاقه " + likeCount + " نفر"));

            CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.toolbar_layout);
            if (album.getTitle() != null && album.getTitle().length() > 0)
                collapsingToolbarLayout.setTitle(album.getTitle());

            rvAlbum = findViewById(R.id.recyclerView_trackInfo);
            rvAlbum.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
            // The adapter gets the current sortType, so a sort chosen before this point is applied
            // from the start.
            mediaInfoListAdapter = new MediaInfoListAdapter(this, album, new TrackClickListener(AlbumActivity.this),sortType);
            rvAlbum.setAdapter(mediaInfoListAdapter);
            ActionLogRO.AddOpenPageLog(Constant.TargetIdAlbum, "آلبوم:" + album.getTitle());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null when no album was loaded. The list is refreshed on each return to
        // the screen so changes made elsewhere appear.
        if(mediaInfoListAdapter!=null)
        {
            if(rvAlbum.getAdapter()!=null)
                mediaInfoListAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up button goes to the parent activity declared for this screen instead of simply
            // popping back.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public ISortableObject.SortType getSortType() {
        return sortType;
    }

    @Override
    public void sortObject(SortType type) {
        // The type is stored even when there is no album or adapter, so getSortType still reports
        // the user's last choice.
        sortType=type;
        if (album != null && mediaInfoListAdapter != null) {
            // sort reorders the adapter's data, and the full notify afterwards redraws every row
            // in the new order.
            mediaInfoListAdapter.sort(type);
            mediaInfoListAdapter.notifyDataSetChanged();
        }
    }
}
