/*
 * Robolectric tests that load the catalogue through the splash screen, open an album, tap a track
 * row to start the player, and then check the player screen, the mini-player on another album
 * screen, the media notification's service and the player's dialogs. Each test begins in start().
 * Activities are built from intents taken off the application's queue of started activities
 * through next(), and each helper drains that queue so the next check is about the tap just made.
 * DevicePlayer records the last data source and player instance, and start() makes every source
 * 200 s long. Time moves only when idle() advances the main looper, so positions and progress
 * follow from the milliseconds idled.
 */
package com.bridenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridenia.DataModel.RealmDTO.MediaRO;
import com.bridenia.Notification.MediaNotifService;
import com.bridenia.Notification.NotificationCenter;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.ProxyCacheFactory;
import com.bridenia.Utility.UtilMedia;
import com.bridenia.View.activities.AlbumActivity;
import com.bridenia.View.activities.LoginActivity;
import com.bridenia.View.activities.MainActivity;
import com.bridenia.View.activities.PlayerActivity;
import com.bridenia.View.activities.SalesPlanActivity;
import com.bridenia.View.activities.SplashActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.slider.Slider;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 12-16 and 28-31: open the player from a track, its controls, speed, mini-player, notification, related tracks, share, details, feedback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.DevicePlayer.class, qualifiers = "w360dp-h640dp-xhdpi")
public class PlayerTest {
    /** The device's media player: Robolectric's, told that every source lasts 200 s, which also keeps its playback speed. */
    @Implements(MediaPlayer.class)
    public static class DevicePlayer extends ShadowMediaPlayer {
        /**
         * Address last passed to setDataSource by any player. It is static so tests can read it
         * after the activity has built its own player, and start() resets it so that null means no
         * source was set in this test.
         */
        static String source;
        /**
         * The shadow instance that received that address. Tests use it to fire its error listener,
         * change its invalid-state behaviour and read its playback params.
         */
        static DevicePlayer last;
        /**
         * allowDefaults lets getSpeed return the default 1.0 before any speed is set, instead of
         * failing; the speed dialog test expects 1x first.
         */
        private PlaybackParams params = new PlaybackParams().allowDefaults();

        /**
         * The path and instance are recorded before delegating, so a path whose preparation the
         * parent rejects with an exception is still recorded.
         */
        @Implementation
        protected void setDataSource(String path) throws IOException {
            source = path;
            last = this;
            super.setDataSource(path);
        }

        /**
         * Returns the object last stored by setPlaybackParams, so a speed the app sets can be read
         * back through DevicePlayer.last.
         */
        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        /**
         * Only stores the params; this is what getPlaybackParams later reports.
         */
        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }

    /**
     * Robolectric's application, used for preferences and system services and as the context of
     * built intents.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private PlayerActivity player;
    private ActivityController<PlayerActivity> controller;

    /**
     * The preferences the tests write settings, plan fields and flags into and read playingMediaId
     * from. Edits use commit(), which writes synchronously, so values are in place before the next
     * step reads them.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
    }

    /** A device on Wi-Fi whose app has loaded the server's catalogue through the splash screen. */
    @Before
    public void start() {
        Device.setUp(true);
        // The field is static, so without this reset it would still hold the previous test's
        // address.
        DevicePlayer.source = null;
        // Each source reports a duration of 200_000 ms and a preparation delay of 100 ms; every
        // time and percentage in the tests is a fraction of these 200 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200_000, 100));
        prefs().edit().putBoolean("isShowAppIntro", true).commit();
        // Runs the splash screen and waits until it starts its next screen. Taking that start off
        // the queue here means later next() calls only see starts caused by the test.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(Device.waitFor(() -> next() != null));
    }

    /**
     * Pops the oldest activity start not yet taken, or returns null when none is pending; each
     * start is seen once.
     */
    private Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Runs due main-looper work and advances its clock by ms; with 0 it runs only what is already
     * due.
     */
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Reads the title of the catalogue row with that id from Realm and closes the instance
     * afterwards; the id must exist, since findFirst finds the row by it.
     */
    private static String title(int mediaId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(MediaRO.class).equalTo("id", mediaId).findFirst().getTitle();
        }
    }

    /**
     * Builds an album screen with the id as its album extra and drops any start its setup queued,
     * so the next next() reports only what a tap starts.
     */
    private AlbumActivity album(int id) {
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, new Intent(app, AlbumActivity.class).putExtra("album", id)).setup().get();
        next();
        return album;
    }

    /** Taps the track's row on an album screen; returns the screen the app starts, if any. */
    private Intent tapTrack(AlbumActivity album, int mediaId) {
        // Only rows the RecyclerView has laid out as children are searched. A row matches when its
        // texts contain the track's title.
        RecyclerView rv = album.findViewById(R.id.recyclerView_trackInfo);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (Device.texts(rv.getChildAt(i)).contains(title(mediaId))) {
                rv.getChildAt(i).findViewById(R.id.card_track_info_item).performClick();
                // Lets the click's posted work run before the started activity is read.
                idle(0);
                // Null when the tap started nothing, as for a track the user may not open.
                return next();
            }
        }
        throw new AssertionError("no row for track " + mediaId);
    }

    /** Opens the player as the tapped track asked and waits until the device's player has prepared the source. */
    private void open(Intent intent) {
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        player = controller.get();
        // 3:20 is the 200 s every source reports, and it only appears once the source is prepared,
        // so it marks a ready player.
        assertTrue(Device.waitFor(() -> text(R.id.total_time).equals("3:20")));
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        player.findViewById(id).performClick();
        idle(0);
    }

    /**
     * The bar runs in percent here: after 5 s of 200 s it reads 2, because 2.5 truncates.
     */
    private int progress() {
        return ((SeekBar) player.findViewById(R.id.seek)).getProgress();
    }

    /** Drags the player's seek bar to a percentage. */
    private void seekTo(int percent) {
        SeekBar bar = player.findViewById(R.id.seek);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Start and stop tracking around setProgress, as a finger drag does, so the listener sees
        // a drag rather than a bare progress change. On a 200 s track, 30 lands at 60 s.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(percent);
        listener.onStopTrackingTouch(bar);
        idle(0);
    }

    /**
     * Native graphics mode is for the screenshot taken at the end.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void job12_aTrackOpensThePlayerStreamingFromTheServerThroughTheCacheOnlyAfterSignUpAndWithAccess() throws Exception {
        AlbumActivity album = album(1);
        // Before sign-up, tapping a track starts the login screen and shows a toast instead of
        // opening the player.
        assertEquals(LoginActivity.class.getName(), tapTrack(album, 1).getComponent().getClassName());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ثبت‌نام"));

        Device.signedUp();
        // Signed up but without access, track 3 starts nothing; the snackbar's action then leads
        // to the sales plan screen.
        assertNull(tapTrack(album, 3));
        assertTrue(Device.texts(album.getWindow().getDecorView()).contains("شما دسترسی به این سخنرانی ندارید"));
        album.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(SalesPlanActivity.class.getName(), next().getComponent().getClassName());

        Intent intent = tapTrack(album, 1);
        assertEquals(1, intent.getIntExtra("album", 0));
        open(intent);
        assertEquals(title(1), text(R.id.song_name));
        assertEquals(1, prefs().getInt("playingMediaId", 0));
        String origin = URLDecoder.decode(DevicePlayer.source.substring(DevicePlayer.source.indexOf('/', 8) + 1), "UTF-8");
        // The host is local but the port is not the server's 8080, so the player is not reading
        // the server directly.
        assertTrue(DevicePlayer.source, DevicePlayer.source.startsWith("http://127.0.0.1:") && !DevicePlayer.source.contains(":8080/"));
        assertTrue(origin, origin.startsWith("http://127.0.0.1:8080/api/ClientMedia/?Phone=09120000000&") && origin.contains("&IntroId=1&"));
        // What the device's player reads from that address: the server's audio, through the cache.
        try (InputStream in = new URL(DevicePlayer.source).openStream()) {
            // RIFF is the four-byte header a WAV file starts with.
            assertEquals("RIFF", new String(in.readNBytes(4), "US-ASCII"));
        }
        Device.screenshot(player, new File("target/screens/player-track1.png"));
    }

    /**
     * Stores the plan's credit and an expiry relative to now; a negative expiresIn such as -60_000
     * sets an expiry one minute in the past.
     */
    private void plan(int limit, long expiresIn) {
        prefs().edit().putInt("PlanLimit", limit).putLong("PlanExpiration", System.currentTimeMillis() + expiresIn).commit();
    }

    /**
     * Track 3 opens only with credit above zero and an expiry in the future, and even then the
     * stream depends on the server.
     */
    @Test
    public void aLockedTrackNeedsCreditAndAFutureExpiryAndTheServerStillRefusesWhatItNeverSold() throws Exception {
        Device.signedUp();
        AlbumActivity album = album(1);
        // Credit 5 with an expiry a minute gone, then credit 0 with an expiry an hour ahead:
        // neither opens track 3.
        plan(5, -60_000);
        assertNull(tapTrack(album, 3));
        plan(0, 3_600_000);
        assertNull(tapTrack(album, 3));

        plan(5, 3_600_000);
        open(tapTrack(album, 3));
        assertEquals(title(3), text(R.id.song_name));
        // IntroId%3D3%26 is IntroId=3& as it appears URL-encoded inside the proxy address.
        assertTrue(DevicePlayer.source.contains("IntroId%3D3%26"));
        // The credit is the server's: it sold no plan, so the stream is refused and the device's player reports an error.
        assertThrows(IOException.class, () -> new URL(DevicePlayer.source).openStream().read());
        // The refused stream is turned into the player's error callback by hand, on the instance
        // that received the source.
        DevicePlayer.last.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        idle(0);
        assertTrue(Device.texts(player.getWindow().getDecorView()).contains("لطفاً کمی صبر نموده و سپس مجدداً تلاش فرمایید"));
        // The snackbar's action closes the player screen.
        player.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void withDownloadsOnlyOverWifiTheTrackDoesNotStreamOnMobileDataAndTheDialogLeaves() {
        // Turns on the Wi-Fi-only rule. The network is then set up as connected mobile data with
        // Wi-Fi down, through both the older NetworkInfo and the active network's
        // NetworkCapabilities.
        prefs().edit().putString("settings", "{\"downloadViaWifi\":true}").commit();
        Device.signedUp();
        AlbumActivity album = album(1);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

        player = Robolectric.buildActivity(PlayerActivity.class, tapTrack(album, 2)).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Device.texts(dialog.getWindow().getDecorView()).contains("عدم اتصال به اینترنت Wifi"));
        // Still null from start(), so setDataSource was never called.
        assertNull(DevicePlayer.source);
        // button1 is the dialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        idle(0);
        assertTrue(player.isFinishing());
    }

    /** Signed up, opens the album's track from its row and waits for the player. */
    private void play(int albumId, int mediaId) {
        Device.signedUp();
        open(tapTrack(album(albumId), mediaId));
    }

    @Test
    public void job13_controlsPlaySeekSkipByTheSettingsMoveInTheAlbumPastLockedTracksResumeAndYieldTheAudioFocus() {
        // Seek amounts are in seconds, 20 forward and 5 back, as the steps 0:05 → 0:25 → 0:20
        // below show.
        prefs().edit().putString("settings", "{\"amountOfSeekPlayPosition\":20,\"amountOfSeekRewindPlayPosition\":5}").commit();
        play(1, 1);
        // Without playImmediately set, the player waits paused; the pause button toggles, so the
        // first tap starts playback.
        assertFalse(player.isPlaying());
        tap(R.id.pause);
        assertTrue(player.isPlaying());
        idle(5100);
        assertEquals("0:05", text(R.id.current_time));
        assertEquals(2, progress());
        tap(R.id.fast_forward);
        idle(200);
        assertEquals("0:25", text(R.id.current_time));
        tap(R.id.fast_rewind);
        idle(200);
        assertEquals("0:20", text(R.id.current_time));
        // 30% of 200 s is 60 s, shown as 1:00.
        seekTo(30);
        idle(200);
        assertEquals("1:00", text(R.id.current_time));
        tap(R.id.pause);
        assertFalse(player.isPlaying());

        // Leaving and coming back resumes where the listener left off, playing at once as now set; the bar at 30%, not at 60000.
        prefs().edit().putString("settings", "{\"amountOfSeekPlayPosition\":20,\"amountOfSeekRewindPlayPosition\":5,\"playImmediately\":true}").commit();
        PlayerActivity first = player;
        // The first screen is torn down fully before a new one is opened for the same track.
        controller.pause().stop().destroy();
        open(tapTrack(album(1), 1));
        assertEquals(30, progress());
        idle(200);
        assertTrue(player.isPlaying());
        assertEquals("1:00", text(R.id.current_time));
        assertEquals(30, progress());

        // Track 3 is not free and no plan is active: next and previous pass over it, both ways round the album.
        tap(R.id.next);
        assertEquals(title(2), text(R.id.song_name));
        // The first, closed player screen is refreshed no more: its time stays where it was left.
        idle(500);
        assertEquals("1:00", ((TextView) first.findViewById(R.id.current_time)).getText().toString());
        tap(R.id.next);
        assertEquals(title(1), text(R.id.song_name));
        tap(R.id.previous);
        assertEquals(title(2), text(R.id.song_name));

        // At the end of a track the next one in the album follows, and the finished one counts as heard.
        idle(500);
        // 99% is 198 s, 2 s before the end; idling 3 s lets the track finish and the next one
        // start.
        seekTo(99);
        idle(3000);
        assertEquals(title(1), text(R.id.song_name));
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(2, realm.where(MediaRO.class).equalTo("id", 2).findFirst().getOpenState());
        }

        // A call takes the audio focus for a while: playback pauses, and resumes when the focus returns.
        idle(500);
        assertTrue(player.isPlaying());
        // The listener from the app's last focus request is called directly, in place of the
        // system.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());

        // A source the device's player cannot open is not prepared: a real player would throw.
        DevicePlayer.last.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Any player given track 2's proxy address now throws on setDataSource. The key is built
        // from the same proxy, URL helper and media lookup.
        ShadowMediaPlayer.addException(DataSource.toDataSource(ProxyCacheFactory.getProxy(app).getProxyUrl(UtilMedia.getMediaUrl(app, MediaRO.getMedia(2)), true)), new IOException("unreadable"));
        tap(R.id.next);
        // The screen still moves to track 2 even though that source failed.
        assertEquals(title(2), text(R.id.song_name));
    }

    @Test
    public void job14_theSpeedDialogSetsThePlayersSpeed() {
        play(1, 1);
        tap(R.id.adjustAudioBtn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A fresh player's speed reads 1x, from the default params.
        assertEquals("1x", ((TextView) dialog.findViewById(R.id.amount_speed_val)).getText().toString());
        ((Slider) dialog.findViewById(R.id.playback_speed_slider)).setValue(1.5f);
        assertEquals("1.5x", ((TextView) dialog.findViewById(R.id.amount_speed_val)).getText().toString());
        dialog.dismiss();
        // After dismissing, the chosen 1.5 is held by the device's player and read back through
        // DevicePlayer's stored params.
        assertEquals(1.5f, DevicePlayer.last.getPlaybackParams().getSpeed(), 0);
        tap(R.id.adjustAudioBtn);
        // Reopening the dialog shows the speed kept from before.
        assertEquals("1.5x", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.amount_speed_val)).getText().toString());
    }

    @Test
    public void job15_theMiniPlayerBarOnOtherScreensShowsProgressReopensPausesAndClosesThePlayer() {
        play(1, 1);
        tap(R.id.pause);
        // The player screen is paused and stopped but not destroyed, and playback goes on while
        // the album screen is in front.
        controller.pause().stop();
        AlbumActivity other = album(2);
        assertEquals(title(1), ((TextView) other.findViewById(R.id.floating_panel_media_title)).getText().toString());
        idle(5100);
        SeekBar progress = other.findViewById(R.id.floating_panel_seekbar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // After 5.1 s the mini-player's bar reads 2, the same percentage as the player's bar
        // would.
        assertEquals(2, progress.getProgress());

        // The mini-player's button toggles the same playback that the player screen reports.
        other.findViewById(R.id.floating_panel_ib_play_pause).performClick();
        assertFalse(player.isPlaying());
        other.findViewById(R.id.floating_panel_ib_play_pause).performClick();
        assertTrue(player.isPlaying());

        ((View) other.findViewById(R.id.dummy_tv).getParent()).performClick();
        Intent reopen = next();
        assertEquals(PlayerActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals(1, reopen.getIntExtra("album", 0));

        other.findViewById(R.id.floating_panel_ib_close).performClick();
        assertFalse(player.isPlaying());
        assertEquals(-1, prefs().getInt("playingMediaId", 0));
        assertEquals(View.GONE, ((View) other.findViewById(R.id.dummy_tv).getParent()).getVisibility());
    }

    /**
     * The notification with id 101 from the shadow notification manager, or null once it is
     * cancelled.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
    }

    /** Presses the notification's button: the system starts the service its intent names. */
    private void press(int action) throws Exception {
        // Sending the action's PendingIntent records a service start in the application, which
        // deliver() then runs.
        notification().actions[action].actionIntent.send();
        deliver(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    private void deliver(Intent service) {
        assertEquals(MediaNotifService.class.getName(), service.getComponent().getClassName());
        // The test creates the service and hands it the recorded intent with startId 1, then lets
        // 200 ms pass for its work.
        Robolectric.buildService(MediaNotifService.class, service).create().startCommand(0, 1);
        idle(200);
    }

    /**
     * Joins the action titles in order, each followed by |, to match how the expected strings are
     * written.
     */
    private String actions() {
        StringBuilder titles = new StringBuilder();
        for (Notification.Action a : notification().actions) titles.append(a.title).append('|');
        return titles.toString();
    }

    @Test
    public void job16_theMediaNotificationsButtonsReachTheServiceThatDrivesThePlayer() throws Exception {
        // POST_NOTIFICATIONS is a runtime permission from API 33 on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        play(1, 1);
        tap(R.id.pause);
        assertTrue(notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains(title(1)));
        // The notification is ongoing while playing and loses the flag once paused.
        assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
        // By default the buttons are back, play/pause and forward at indexes 0, 1 and 2, which
        // press() uses.
        assertEquals("پرش به عقب|اجرا/توقف|پرش به جلو|", actions());

        press(1);
        assertFalse(player.isPlaying());
        assertEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);
        press(1);
        assertTrue(player.isPlaying());
        // About 5 s have played by here. The default jumps seen are 30 s forward and 10 s back:
        // 0:05 → 0:35 → 0:25.
        idle(5000);
        press(2);
        assertEquals("0:35", text(R.id.current_time));
        press(0);
        assertEquals("0:25", text(R.id.current_time));

        prefs().edit().putString("settings", "{\"showPrevNextInNotification\":true}").commit();
        // The new setting is checked after the screen has gone through pause and resume.
        controller.pause().resume();
        assertEquals("قبلی|اجرا/توقف|بعدی|", actions());
        // With previous and next shown, the outer buttons change the track: index 2 moves to track
        // 2, and index 0 moves back to track 1.
        press(2);
        assertEquals(title(2), text(R.id.song_name));
        press(0);
        assertEquals(title(1), text(R.id.song_name));

        // What the notification's cancel button sends.
        deliver(new Intent(app, MediaNotifService.class).setAction(NotificationCenter.ACTION_STOP));
        assertFalse(player.isPlaying());
        assertNull(notification());
        assertEquals(-1, prefs().getInt("playingMediaId", 0));
    }

    @Test
    public void jobs28to31_relatedTracksShareDetailsCoverAndFeedbackOnTheTrack() {
        play(1, 1);
        // The arrow expands the bottom sheet that holds the related list.
        tap(R.id.bottom_sheet_arrow);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(player.findViewById(R.id.bottom_sheet_parent)).getState());
        RecyclerView related = player.findViewById(R.id.recyclerView_mediaList2);
        assertTrue(Device.texts(related), Device.texts(related).startsWith(title(2)));
        // Track 3 is locked, so the previous and the next neighbour are both track 2: it is listed once.
        assertEquals(Device.texts(related).indexOf(title(2)), Device.texts(related).lastIndexOf(title(2)));
        // The first related row starts the player with the track passed as a serializable media
        // extra.
        related.getChildAt(0).findViewById(R.id.card_media_item).performClick();
        Intent relatedTrack = next();
        assertEquals(PlayerActivity.class.getName(), relatedTrack.getComponent().getClassName());
        assertEquals(title(2), ((com.bridenia.DataModel.ObjectModel.Media) relatedTrack.getSerializableExtra("media")).getTitle());

        tap(R.id.shareBtn);
        // Share goes through a chooser that wraps an ACTION_SEND intent. Its text holds the
        // track's title and a second name in «», and ends with the app's download path.
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("«" + title(1) + "»") && text.contains("«شرح دعای کمیل»") && text.endsWith("/app/mediagallery.apk"));

        tap(R.id.moreInfoBtn);
        assertEquals("آغاز شرح دعای کمیل\n\n#دعا  #کمیل", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // Tapping the cover opens a dialog holding the IVcon view.
        tap(R.id.imageplayer);
        Dialog cover = ShadowDialog.getLatestDialog();
        assertTrue(cover.isShowing());
        assertNotNull(cover.findViewById(R.id.IVcon));
        cover.dismiss();

        tap(R.id.descBtn);
        Dialog feedback = ShadowDialog.getLatestDialog();
        // Sending empty text shows a toast and keeps the dialog open.
        feedback.findViewById(R.id.send_feedback_btn).performClick();
        assertEquals("لطفاً متن موردنظر خود را وارد بفرمایید", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isShowing());
        ((EditText) feedback.findViewById(R.id.send_feedback_txt)).setText("صدای جلسه در دقیقه دوم قطع می‌شود");
        feedback.findViewById(R.id.send_feedback_btn).performClick();
        assertFalse(feedback.isShowing());
        // The success toast comes some time after sending, so it is waited for rather than checked
        // at once.
        assertTrue(Device.waitFor(() -> "ارسال پیام با موفقیت انجام شد".equals(ShadowToast.getTextOfLatestToast())));
    }
}
