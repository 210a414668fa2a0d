/*
 * Plays one media item, or a run of items from an album, through a single MediaPlayer shared by
 * every instance of this activity, and keeps the seek bar, time labels, saved position and open
 * state in step with it. initializePlayer either reuses playback that is already running or resets
 * the player onto a URL from the caching proxy. setEvents installs the listeners that
 * prepareAsync, completion and errors call back into. A task on mHandler repeats every 100 ms,
 * refreshes the position while playing and saves it through UtilMedia. play, pause, stop, the
 * seeks and next/previous all work on the same shared fields, and start is only called once
 * isPrepared is true.
 */
package com.bridenia.View.activities;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.DataModel.ObjectModel.SettingsDto;
import com.bridenia.DataModel.RealmDTO.MediaRO;
import com.bridenia.R;
import com.bridenia.Utility.ProxyCacheFactory;
import com.bridenia.Utility.UtilGraphic;
import com.bridenia.Utility.UtilMedia;
import com.bridenia.Utility.UtilNetwork;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

public class PlayerActivity extends PlayerBase {
    private static final String TAG = "PlayerActivity";
    private final Handler mHandler = new Handler();
    /**
     * Static, so playback outlives a recreated activity; initializePlayer reuses it only while it
     * is still playing the same media.
     */
    private static MediaPlayer mMediaPlayer = null;
    /**
     * Position in milliseconds to seek to once prepared. It is also the last saved position, so
     * updateSeekPosition saves again only when playback has moved more than 3 seconds from it.
     */
    private int resumePosition = 0;
    /**
     * playing is the play state reported by isPlaying; isPrepared blocks start until the prepared
     * callback, or the reuse branch of initializePlayer, has set it.
     */
    private boolean playing, isPrepared;
    /**
     * Position where the current listening stretch began; at least a quarter of the duration must
     * be heard from here before the media is marked opened.
     */
    int startDuration;
    /**
     * Index of the current media in album's media list, moved by nextPlay and prevPlay.
     */
    int position;
    AlertDialog alertWifiDownload;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // This screen takes over the shared player: an earlier player screen's refresh, which
        // would otherwise repeat for good and keep that closed screen alive, stops here.
        if (instance instanceof PlayerActivity)
            ((PlayerActivity) instance).mHandler.removeCallbacks(((PlayerActivity) instance).mUpdateTimeTask);
        instance = this;
        // The album index is read before initializePlayer so that next and previous start from the
        // media this screen opened with.
        position = getCurrentMediaPosition();
        initializePlayer();
    }

    /**
     * Called on every initializePlayer, so each call replaces the earlier listeners; it also
     * creates the shared player if none exists yet.
     */
    private void setEvents() {
        pause.setOnClickListener(view -> play());

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the periodic refresh during a drag so it does not move the thumb under the
                // user's finger.
                mHandler.removeCallbacks(mUpdateTimeTask);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mHandler.removeCallbacks(mUpdateTimeTask);
                // If the cache download bar is showing, downloadProgressBar2 is shown in its place
                // while the seek completes.
                if (downloadProgressBar.getVisibility() == View.VISIBLE) {
                    downloadProgressBar2.setVisibility(View.VISIBLE);
                    downloadProgressBar.setVisibility(View.GONE);
                }
                int totalDuration = mMediaPlayer.getDuration();
                // The bar holds a percentage, so progress is turned into milliseconds: with a
                // duration of 200000 ms and progress 40, the seek goes to 80000 ms.
                int currentPosition = totalDuration * mSeekBar.getProgress() / 100;
                mMediaPlayer.seekTo(currentPosition);
                resumePosition = mMediaPlayer.getCurrentPosition();
                // startDuration follows the seek so that skipping ahead does not count as
                // listening toward the open-state threshold.
                startDuration = resumePosition;
                curTime.setText(UtilMedia.milliSecondsToTimer(mMediaPlayer.getCurrentPosition()));
                UtilMedia.setPlayingMediaPosition(PlayerActivity.this, media, currentPosition);
                mHandler.postDelayed(mUpdateTimeTask, 100);
            }
        });

        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }

        mMediaPlayer.setLooping(false);
        // Runs after prepareAsync. It seeks to the saved position and starts the periodic refresh,
        // then either starts playback or leaves it paused, depending on settings.
        mMediaPlayer.setOnPreparedListener(mediaPlayer -> {
            downloadProgressBar2.setVisibility(View.GONE);
            isPrepared = true;
            totTime.setText("" + UtilMedia.milliSecondsToTimer(mMediaPlayer.getDuration()));
            mMediaPlayer.seekTo(resumePosition);
            mSeekBar.setProgress(UtilMedia.getProgressPercentage(resumePosition, mMediaPlayer.getDuration()));
            mSeekBar.setSecondaryProgress(UtilMedia.getProgressPercentage(resumePosition, mMediaPlayer.getDuration()));
            mHandler.postDelayed(mUpdateTimeTask, 100);
            if (settingsDto.isPlayImmediately()) {
                play();
            } else {
                if (!mMediaPlayer.isPlaying())
                    pause();
                updateSeekPosition();
            }
        });

        // Builds a log line from the what and extra codes, asks the user to retry, and returns
        // true so that MediaPlayer does not also call the completion listener.
        mMediaPlayer.setOnErrorListener((mediaPlayer, what, extra) -> {
            String errorType;

            switch (what) {
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    errorType = "MEDIA_ERROR_SERVER_DIED";
                    // Only a dead media server triggers a full reinitialize, which resets and
                    // prepares again.
                    initializePlayer();
                    break;
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    errorType = "MEDIA_ERROR_UNKNOWN";
                    break;
                default:
                    errorType = "Other Reason";
                    break;
            }

            String why;
            switch (extra) {
                case MediaPlayer.MEDIA_ERROR_IO:
                    why = "MEDIA_ERROR_IO: File or network related operation errors";
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    why = "MEDIA_ERROR_MALFORMED: Bitstream is not conforming to the related coding standard or file spec.";
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    why = "MEDIA_ERROR_TIMED_OUT: Some operation takes too long to complete, usually more than 3-5 seconds.";
                    break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    why = "MEDIA_ERROR_UNSUPPORTED: Bitstream is conforming to the related coding standard or file spec, but the media framework does not support the feature.";
                    break;
                default:
                    why = "low-level system error";
                    break;
            }
            String errorMessage = errorType.concat(" - ").concat(why);

            // The snackbar action leaves this screen.
            Snackbar.make(parentLayout, "لطفاً کمی صبر نموده و سپس مجدداً تلاش فرمایید",
                    Snackbar.LENGTH_LONG)
                    .setAction("باشه", view -> onBackPressed())
                    .show();

            FirebaseCrashlytics.getInstance().log(errorMessage);
            Log.e(TAG, errorMessage);

            return true;
        });

        // On completion the saved position goes back to 0 and MediaRO.open is called with true.
        // With an album and the next-track setting on, the next item starts; otherwise the paused
        // state is shown.
        mMediaPlayer.setOnCompletionListener(mediaPlayer -> {
            UtilMedia.setPlayingMediaPosition(PlayerActivity.this, media, 0);
            if (MainActivity.getInstance() != null)
                MainActivity.getInstance().showTopFloatingPlayerView();
            MediaRO.open(media, true);
            if (album != null
                    && settingsDto.isPlayNextTrackInAlbum())
                nextPlay();
            else {
                pause();
                updateSeekPosition();
            }
        });
    }

    @Override
    public void initializePlayer() {
        // Falls back to the stored playing media when none was passed in.
        if (media == null)
            media = UtilMedia.getPlayingMedia(this);
        if (media != null)
            loadObjEvent();
        setEvents();
        isPrepared = false;

        String mediaUrl = UtilMedia.getMediaUrl(this, media);
        if (media == null || mediaUrl == null) return;

        MediaRO.download(media);

        Media playingMedia = UtilMedia.getPlayingMedia(this);
        // isSame holds only when the requested media is the stored playing media and the shared
        // player is still playing; in that case no reset or prepare happens.
        boolean isSame = playingMedia != null && media != null && media.getId() == playingMedia.getId() && mMediaPlayer.isPlaying();

        if (playingMedia != null && media != null && media.getId() == playingMedia.getId()) {
            int pos = UtilMedia.getPlayingMediaPosition(this, media);
            // For the same media the stored position replaces resumePosition only when they differ
            // by more than a second. For example, a stored 61000 against 60500 keeps 60500.
            if (Math.abs(pos - resumePosition) > 1000) {
                resumePosition = pos;
                startDuration = pos;
            }
        } else {
            // Switching media drops the previous item's cache entry unless auto-download is on,
            // then stores the new item as playing, with album id -1 when there is no album.
            if (!settingsDto.isAutoDownload() && playingMedia != null)
                ProxyCacheFactory.deleteMediaFromCache(this, playingMedia.getId());
            UtilMedia.setPlayingMedia(this, media.getId(), album != null ? album.getId() : -1);
            resumePosition = UtilMedia.getPlayingMediaPosition(this, media);
            startDuration = resumePosition;
            if (resumePosition == 0) {
                mSeekBar.setProgress(0);
                mSeekBar.setSecondaryProgress(0);
            }
        }
        playing = true;

        if (!isSame) {
            downloadProgressBar2.setVisibility(View.VISIBLE);
            if (mMediaPlayer != null)
                mMediaPlayer.reset();
            // With resume turned off, the saved position is ignored and playback starts at 0.
            if (!settingsDto.isResumePlaying()) {
                resumePosition = 0;
                startDuration = 0;
                mSeekBar.setProgress(0);
                mSeekBar.setSecondaryProgress(0);
            }
            try {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // If the file is not stored locally, the settings allow downloads only over Wi-Fi,
                // and Wi-Fi is off, a dialog that cannot be dismissed by tapping outside is shown
                // and preparation is skipped; its button leaves the screen.
                if (!ProxyCacheFactory.isDataFileExist(this, media.getId())
                        && Objects.requireNonNull(SettingsDto.getSetting(this)).isDownloadViaWifi()
                        && !UtilNetwork.isWifiNetworkConnected(this)) {
                    alertWifiDownload = new MaterialAlertDialogBuilder(this)
                            .setTitle("عدم اتصال به اینترنت Wifi")
                            .setMessage("مطابق تنظیمات نرم‌افزار، دانلود فایل سخنرانی فقط از طریق اتصال به اینترنت " +
                                    "Wifi امکان‌پذیر است. لطفاً اتصال شبکه Wifi خود را بررسی فرمایید.")
                            .setPositiveButton("باشه", (dialog, which) -> {
                                alertWifiDownload.dismiss();
                                super.onBackPressed();
                            })
                            .setCancelable(false).show();
                    return;
                }
                // The player opens either the proxy URL or a local cache file path; see
                // getProxyCachingUrl.
                String proxyUrl = getProxyCachingUrl(mediaUrl);
                mMediaPlayer.setDataSource(proxyUrl);
            } catch (IOException e) {
                Log.e(TAG, "initPlayer: ", e);
                FirebaseCrashlytics.getInstance().recordException(e);
                // Without a data source the player cannot be prepared.
                return;
            }
            mSeekBar.setProgress(0);
            mSeekBar.setSecondaryProgress(0);
            curTime.setText("00:00");
            mMediaPlayer.prepareAsync();
        } else {
            isPrepared = true;
            mHandler.postDelayed(mUpdateTimeTask, 100);
            totTime.setVisibility(View.VISIBLE);
            totTime.setText("" + UtilMedia.milliSecondsToTimer(mMediaPlayer.getDuration()));
        }
    }

    /**
     * Reposts itself every 100 ms no matter what state the player is in, but updates the UI only
     * while playing. Seeks remove it with removeCallbacks and post it again afterwards; a newer
     * player screen removes it for good.
     */
    private final Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                updateSeekPosition();
            mHandler.postDelayed(this, 100);
        }
    };

    private void updateSeekPosition() {
        if (mMediaPlayer == null)
            return;

        Activity activity;
        int totalDuration = mMediaPlayer.getDuration();
        int currentDuration = mMediaPlayer.getCurrentPosition();

        // Saves only for the media matching curMediaId, and only after a move of more than 3 s
        // from the last saved point, so there is at most one write per 3 s of playback.
        if (media.getId() == curMediaId
                && Math.abs(currentDuration - resumePosition) > 3000) {
            UtilMedia.setPlayingMediaPosition(this, media, currentDuration);
            resumePosition = currentDuration;
            // Marks the media opened when its open state is below 2, playback is past 75% and more
            // than 25% has been heard since startDuration. For example, with a duration of 400000,
            // position 320000 and startDuration 200000 qualifies, since 320000 > 300000 and 120000
            // > 100000.
            if (media.getOpenState() < 2
                    && currentDuration > totalDuration * 0.75
                    && (currentDuration - startDuration) > totalDuration * 0.25) {
                MediaRO.open(media, false);
                startDuration = currentDuration;
            }
        }
        curTime.setText(UtilMedia.milliSecondsToTimer(currentDuration));
        int progress = UtilMedia.getProgressPercentage(currentDuration, totalDuration);
        mSeekBar.setProgress(progress);
        mSeekBar.setSecondaryProgress(progress);
        if (downloadProgressBar2.getVisibility() == View.VISIBLE)
            downloadProgressBar2.setVisibility(View.GONE);
        // Mirrors the progress to the screen in front if it is a BaseActivity, and otherwise to
        // MainActivity.
        activity = UtilGraphic.getTopForegroundActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).updateSeekBar(progress);
        } else
            if (MainActivity.getInstance() != null)
                MainActivity.getInstance().updateSeekBar(progress);
    }

    @Override
    public boolean isPlaying() {
        return this.playing;
    }

    /**
     * Works as a toggle: it starts playback only when the player is prepared and not playing, and
     * pauses in every other case. With no player at all, it initializes one instead.
     */
    @Override
    public void play() {
        if (mMediaPlayer != null) {
            if (!mMediaPlayer.isPlaying() && isPrepared) {
                playing = true;
                mMediaPlayer.start();
                pause.setImageResource(R.drawable.ic_pause);
                sendOnChannel(media);
            } else {
                pause();
            }
        } else {
            initializePlayer();
        }
    }

    @Override
    public void pause() {
        playing = false;
        if (mMediaPlayer != null) {
            // Records the position so that a later prepare or resume goes back to it. The icon and
            // notification are updated even when there is no player.
            resumePosition = mMediaPlayer.getCurrentPosition();
            curTime.setText(UtilMedia.milliSecondsToTimer(resumePosition));
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.pause();
        }
        pause.setImageResource(R.drawable.ic_play_arrow);
        sendOnChannel(media);
    }

    /**
     * Clears the stored playing media (id -1). After stop the player must be prepared again before
     * play can start it.
     */
    @Override
    public void stop() {
        if (mMediaPlayer != null) {
            playing = false;
            isPrepared = false;
            mMediaPlayer.stop();
            pause.setImageResource(R.drawable.ic_play_arrow);
            UtilMedia.setPlayingMedia(PlayerActivity.this, -1, -1);
            resumePosition = 0;
            closeNotification();
        }
    }

    @Override
    public void fastRewindPlay() {
        // The seek amounts from settings are in seconds and are scaled to milliseconds. The result
        // is clamped at 0: from 5000 ms with an amount of 10, the seek goes to 0.
        mMediaPlayer.seekTo(Math.max(0, mMediaPlayer.getCurrentPosition() - (1000 * settingsDto.getAmountOfSeekRewindPlayPosition())));
        updateSeekPosition();
    }

    @Override
    public void fastForwardPlay() {
        // Clamped to the duration, so a forward seek never goes past the end.
        mMediaPlayer.seekTo(Math.min(mMediaPlayer.getDuration(), mMediaPlayer.getCurrentPosition() + (1000 * settingsDto.getAmountOfSeekPlayPosition())));
        updateSeekPosition();
    }

    @Override
    public void nextPlay() {
        // With an album, moves to the next index and reinitializes. Without one, jumps to 1 ms
        // before the end and saves that position.
        if (album != null) {
            position = getNextMediaPosition(position);
            media = album.getMediaList().get(position);
            curMediaId = media.getId();
            initializePlayer();
        } else if (mMediaPlayer != null && mMediaPlayer.getDuration() > 0) {
            mHandler.removeCallbacks(mUpdateTimeTask);
            mMediaPlayer.seekTo(mMediaPlayer.getDuration() - 1);
            resumePosition = mMediaPlayer.getDuration() - 1;
            UtilMedia.setPlayingMediaPosition(this, media, mMediaPlayer.getDuration() - 1);
            mHandler.postDelayed(mUpdateTimeTask, 100);
        }
        // Stores the playing media again after either branch.
        UtilMedia.setPlayingMedia(this, media.getId(), album != null ? album.getId() : -1);
    }

    @Override
    public void prevPlay() {
        // With an album, moves to the previous index and reinitializes. Without one, restarts the
        // current item from 0.
        if (album != null) {
            position = getPreviousMediaPosition(position);
            media = album.getMediaList().get(position);
            curMediaId = media.getId();
            initializePlayer();
        } else if (mMediaPlayer != null) {
            mHandler.removeCallbacks(mUpdateTimeTask);
            mMediaPlayer.seekTo(0);
            resumePosition = 0;
            UtilMedia.setPlayingMediaPosition(this, media, 0);
            mHandler.postDelayed(mUpdateTimeTask, 100);
        }
        UtilMedia.setPlayingMedia(this, media.getId(), album != null ? album.getId() : -1);
    }

    /**
     * URL the cache listener checks against, so callbacks that arrive for an earlier media are
     * ignored.
     */
    String mediaUrl;

    /**
     * Registers a cache progress listener for the URL and returns what MediaPlayer should open:
     * the proxy URL, or a file path in the video cache directory named after the media id.
     */
    public String getProxyCachingUrl(String mediaUrl) {
        HttpProxyCacheServer proxy = ProxyCacheFactory.getProxy(this);
        this.mediaUrl = mediaUrl;
        CacheListener cacheListener = (file, url, percentsAvailable) -> {
            if (!this.mediaUrl.equals(url)) return;
            downloadProgressBar2.setVisibility(View.GONE);
            downloadProgressBar.setVisibility(settingsDto.isAutoDownload() ? View.VISIBLE : View.GONE);
            downloadProgressBar.setProgress(percentsAvailable);
            // At 100% the cached file is copied into app data and the icon shows done. The
            // progress bar is visible only when auto-download is on.
            if (percentsAvailable == 100) {
                downloadProgressBar.setVisibility(View.GONE);
                imgDlCnt.setImageResource(R.drawable.ic_cloud_done);
                ProxyCacheFactory.copyFromCacheToData(this, media.getId());
            } else if (downloadProgressBar.getVisibility() != View.VISIBLE) {
                imgDlCnt.setImageResource(R.drawable.ic_cloud_download);
                if (settingsDto.isAutoDownload()) downloadProgressBar.setVisibility(View.VISIBLE);
            }
        };
        proxy.registerCacheListener(cacheListener, mediaUrl);

        String url = proxy.getProxyUrl(mediaUrl, true);
        // When the proxy returns the URL unchanged, an existing cache file is played directly, or
        // else a data file once it has been copied into the cache.
        if (url.equals(mediaUrl)) {
            if (ProxyCacheFactory.isCacheFileExist(this, media.getId()))
                url = new File(ProxyCacheFactory.getCacheDirVideoCache(this), Integer.toString(media.getId())).getPath();
            else if (ProxyCacheFactory.isDataFileExist(this, media.getId())
                    && ProxyCacheFactory.copyFromDataToCache(this, media.getId()))
                url = new File(ProxyCacheFactory.getCacheDirVideoCache(this), Integer.toString(media.getId())).getPath();
        } else {
            // Otherwise a stored data file, once copied into the cache, is still played in place
            // of the proxy URL.
            if (ProxyCacheFactory.isDataFileExist(this, media.getId())
                    && ProxyCacheFactory.copyFromDataToCache(this, media.getId()))
                url = new File(ProxyCacheFactory.getCacheDirVideoCache(this), Integer.toString(media.getId())).getPath();
        }
        return url;
    }

    @Override
    public void setPlayerAudioAdjustment(float speed) {
        // PlaybackParams needs API 23. A failure is logged and reported, and the speed stays as it
        // was.
        if (mMediaPlayer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            try {
                PlaybackParams pbp = mMediaPlayer.getPlaybackParams();
                pbp.setSpeed(speed);
                mMediaPlayer.setPlaybackParams(pbp);
            } catch (Exception e) {
                Log.e(TAG, "setPlayerAudioAdjustment - set play speed: ", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
    }

    @Override
    public float getPlaybackSpeed() {
        float curAdjustment = 1.0f;
        // Starts playback first if it is paused, then reads the speed. Returns 1.0 on older APIs,
        // with no player, or on failure.
        if (mMediaPlayer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (!mMediaPlayer.isPlaying())
                    play();
                curAdjustment = mMediaPlayer.getPlaybackParams().getSpeed();
            } catch (Exception e) {
                Log.e(TAG, "getPlaybackSpeed", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return curAdjustment;
    }

}
