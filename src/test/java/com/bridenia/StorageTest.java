package com.bridenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bridenia.Api.ApiService;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.bridenia.DataModel.ObjectModel.SettingsDto;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.DataModel.RealmDTO.MediaRO;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.DownloadFileAsync;
import com.bridenia.Utility.ProxyCacheFactory;
import com.bridenia.Utility.UtilFile;
import com.bridenia.Utility.UtilMedia;
import com.bridenia.View.activities.AlbumActivity;
import com.bridenia.View.activities.ClearCacheActivity;
import com.bridenia.View.activities.LoginActivity;
import com.bridenia.View.activities.PlayerActivity;
import com.bridenia.View.activities.SettingsActivity;
import com.bridenia.View.activities.SplashActivity;

import io.realm.Realm;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 17, 18, 36-39: download a track, play it offline, stored files, storage folder, settings, resync. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return app().getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
    }

    /** A device with mounted external storage (the default media folder lies there), its network, and the server's catalogue. */
    private static void device() {
        Device.setUp(true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(Device.waitFor(() -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                return realm.where(MediaRO.class).count() > 0;
            }
        }));
        while (shadowOf(app()).getNextStartedActivity() != null) ;
    }

    private static AlbumActivity album(int id) {
        AlbumActivity a = Robolectric.buildActivity(AlbumActivity.class, new Intent(app(), AlbumActivity.class).putExtra("album", id)).setup().get();
        settle();
        return a;
    }

    private static View row(Activity a, int list, int position) {
        return ((RecyclerView) a.findViewById(list)).findViewHolderForAdapterPosition(position).itemView;
    }


    private static File stored(int id) {
        return new File(ProxyCacheFactory.getVideoDir(app()), String.valueOf(id));
    }

    private static File cached(String name) {
        return new File(ProxyCacheFactory.getCacheDirVideoCache(app()), name);
    }

    private static byte[] xor(byte[] b) {
        byte[] out = b.clone();
        for (int i = 0; i < out.length; i++) out[i] ^= 0x2B;
        return out;
    }

    private static JSONObject answer(java.util.function.Consumer<ApiService.OnInfoReceived> call) {
        JSONObject[] res = new JSONObject[1];
        call.accept((ok, data) -> res[0] = data);
        assertTrue(Device.waitFor(() -> res[0] != null));
        return res[0];
    }

    private static int progress(View row) {
        return row.findViewById(R.id.track_download_progress).getVisibility();
    }

    /** A whole WAV file: its RIFF header counts the bytes that follow it. */
    private static boolean wav(byte[] b) {
        return new String(b, 0, 4).equals("RIFF") && java.nio.ByteBuffer.wrap(b, 4, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt() + 8 == b.length;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a button of the latest dialog and lets its handler and the next frame run. */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        settle();
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static android.media.MediaPlayer getPlayer(PlayerActivity p) throws Exception {
        return (android.media.MediaPlayer) Device.player().get(p);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void downloadFromAlbumRowStoresTheXoredFileAndTheServerRecordsIt() throws Exception {
        device();
        Device.signedUp();
        long since = System.currentTimeMillis();
        AlbumActivity a = album(1);
        View row = row(a, R.id.recyclerView_trackInfo, 0);
        row.findViewById(R.id.linear_layout_track_prop).performClick();
        assertEquals(View.VISIBLE, progress(row));
        Device.screenshot(a, new File("target/screens/storage-download.png"));
        assertTrue(Device.waitFor(() -> stored(1).exists() && progress(row) == View.GONE));
        byte[] audio = Files.readAllBytes(cached("1").toPath());
        assertTrue(wav(audio));
        assertArrayEquals(xor(audio), Files.readAllBytes(stored(1).toPath()));
        JSONArray history = answer(cb -> new ApiService(app()).getUserDownloadHistory(cb, "09120000000", since)).getJSONArray("ua");
        assertEquals(1, history.getJSONObject(history.length() - 1).getInt("C"));
        assertEquals(0, answer(cb -> new ApiService(app()).getUserCredit(cb)).getInt("PlanUsageLimit"));

        // A second tap cancels: the task stores nothing; a third starts it again.
        View second = row(album(1), R.id.recyclerView_trackInfo, 1), control = second.findViewById(R.id.linear_layout_track_prop);
        java.util.List<Runnable> queued = new java.util.ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        control.performClick();
        control.performClick();
        ShadowPausedAsyncTask.reset();
        assertEquals(View.GONE, progress(second));
        queued.forEach(Runnable::run);
        settle();
        assertFalse(stored(2).exists() || cached("2").exists());
        control.performClick();
        assertTrue(Device.waitFor(() -> stored(2).exists()));
        assertTrue(wav(xor(Files.readAllBytes(stored(2).toPath()))));

        // A row rebound to another track while its download runs shows that track, not the task.
        AlbumActivity five = album(5);
        RecyclerView list = five.findViewById(R.id.recyclerView_trackInfo);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(2);
        queued.clear();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        holder.itemView.findViewById(R.id.linear_layout_track_prop).performClick();
        ShadowPausedAsyncTask.reset();
        assertEquals(View.VISIBLE, progress(holder.itemView));
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(holder, 0);
        queued.forEach(Runnable::run);
        assertTrue(Device.waitFor(() -> stored(6).exists()));
        ImageView state = holder.itemView.findViewById(R.id.im_play_list);
        assertEquals(R.drawable.ic_download_circle, shadowOf(state.getDrawable()).getCreatedFromResId());

        // A live track (no size) has no control; a row rebound from it to a stored track has one.
        try (Realm r = Realm.getDefaultInstance()) {
            r.beginTransaction();
            r.copyToRealmOrUpdate(new MediaRO(new JSONObject("{\"MediaId\":7,\"Title\":\"پخش زنده\",\"IsFree\":true}")));
            r.commitTransaction();
        }
        list = album(5).findViewById(R.id.recyclerView_trackInfo);
        holder = list.findViewHolderForAdapterPosition(1);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.linear_layout_track_prop).getVisibility());
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(holder, 2);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.linear_layout_track_prop).getVisibility());
    }

    @Test
    public void theChecksComeFirstAndAnInterruptedDownloadResumes() throws Exception {
        device();
        AlbumActivity a = album(1);
        View free = row(a, R.id.recyclerView_trackInfo, 0), locked = row(a, R.id.recyclerView_trackInfo, 2);
        free.findViewById(R.id.linear_layout_track_prop).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, progress(free));

        Device.signedUp();
        locked.findViewById(R.id.linear_layout_track_prop).performClick();
        settle();
        assertTrue(Device.texts(a.getWindow().getDecorView()).contains("شما دسترسی به این سخنرانی ندارید"));
        assertEquals(View.GONE, progress(locked));

        Device.setUp(false);
        free.findViewById(R.id.linear_layout_track_prop).performClick();
        assertEquals("لطفاً اتصال به اینترنت خود را بررسی فرمایید.", ShadowToast.getTextOfLatestToast());

        // Downloads only over Wi-Fi, on a mobile network.
        prefs().edit().putString("settings", "{\"downloadViaWifi\":true}").commit();
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        var cm = shadowOf(manager);
        cm.setDefaultNetworkActive(true);
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        android.net.NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_CELLULAR);
        cm.setNetworkCapabilities(manager.getActiveNetwork(), caps);
        free.findViewById(R.id.linear_layout_track_prop).performClick();
        assertEquals("عدم اتصال به اینترنت Wifi", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(View.GONE, progress(free));

        // A partial file from an earlier run is continued from its length.
        Device.setUp(true);
        cached("").mkdirs();
        Files.write(cached("1.download2").toPath(), "RIFF-partial".getBytes());
        free.findViewById(R.id.linear_layout_track_prop).performClick();
        assertTrue(Device.waitFor(() -> stored(1).exists()));
        assertEquals("RIFF-partialfmt ", new String(xor(Files.readAllBytes(stored(1).toPath())), 0, 16));
        // A server that ignores the range sends the whole file, which replaces the partial bytes.
        File whole = cached("whole.apk");
        Files.write(cached("whole.apk.download2").toPath(), "partial".getBytes());
        new DownloadFileAsync(null).execute(Constant.BASE_URL + "/app/media.apk", whole.getPath());
        assertTrue(Device.waitFor(whole::exists));
        assertEquals("PK\u0003\u0004 placeholder apk", new String(Files.readAllBytes(whole.toPath())));

        // The server refuses a phone it does not know: the row resets and says so.
        prefs().edit().putString("user", "{\"PhoneNumber\":\"09129999999\"}").commit();
        View refused = row(a, R.id.recyclerView_trackInfo, 1);
        refused.findViewById(R.id.linear_layout_track_prop).performClick();
        assertTrue(Device.waitFor(() -> "در دانلود فایل سخنرانی مشکلی رخ داد".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, progress(refused));
        assertFalse(stored(2).exists());
    }

    @Test
    public void aStoredNonFreeTrackOpensOfflineFromItsFile() throws Exception {
        device();
        Device.signedUp();
        View locked = row(album(1), R.id.recyclerView_trackInfo, 2);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.im_media_lock).getVisibility());

        // The stream cache holds the whole track (as after listening); the app keeps an XOR'd copy.
        byte[] audio = "RIFF then some audio".getBytes();
        cached("").mkdirs();
        Files.write(cached("3").toPath(), audio);
        Device.setUp(false);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        AlbumActivity a = album(1);
        View row = row(a, R.id.recyclerView_trackInfo, 2);
        assertEquals(View.GONE, row.findViewById(R.id.im_media_lock).getVisibility());
        assertArrayEquals(xor(audio), Files.readAllBytes(stored(3).toPath()));
        cached("3").delete();

        row.findViewById(R.id.card_track_info_item).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        settle();
        assertArrayEquals(audio, Files.readAllBytes(cached("3").toPath()));
        assertEquals(DataSource.toDataSource(cached("3").getPath()), shadowOf(getPlayer(player)).getDataSource());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void storedFilesAreListedWithCountAndSizeAndDeletedOneSelectedOrAll() throws Exception {
        device();
        for (int id : new int[]{1, 2, 6, 7}) Files.write(stored(id).toPath(), new byte[1024 * id]);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.cache_item_layout).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(ClearCacheActivity.class.getName(), open.getComponent().getClassName());
        ClearCacheActivity c = Robolectric.buildActivity(ClearCacheActivity.class, open).setup().get();
        settle();
        assertEquals("۴  فایل با فضای اشغال شده " + UtilMedia.getSizeString(16 * 1024, 1), text(c, R.id.clear_cache_header));
        // Rows in title order: 6 "اخلاق…", 1, 2 "شرح…", 7 "صبر…".
        assertTrue(Device.texts(row(c, R.id.recyclerView_clearCache, 0)).startsWith("اخلاق در خانواده"));
        Device.screenshot(c, new File("target/screens/storage-files.png"));

        row(c, R.id.recyclerView_clearCache, 0).findViewById(R.id.del_img).performClick();
        assertEquals("فایل با موفقیت حذف شد", ShadowToast.getTextOfLatestToast());
        assertFalse(stored(6).exists());
        assertTrue(text(c, R.id.clear_cache_header).startsWith("۳ "));

        settle();
        row(c, R.id.recyclerView_clearCache, 0).performLongClick();
        assertEquals("۱/۳", text(c, R.id.clear_cache_header));
        c.findViewById(R.id.del_all_lbl).performClick();
        assertEquals("حذف موارد انتخابی", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(stored(1).exists());
        assertTrue(stored(2).exists() && stored(7).exists());
        assertTrue(text(c, R.id.clear_cache_header).startsWith("۲ "));

        c.findViewById(R.id.del_all_img).performClick();
        assertEquals("حذف همه فایل‌ها", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(stored(2).exists());
        c.findViewById(R.id.del_all_img).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(stored(2).exists() || stored(7).exists());
        assertTrue(text(c, R.id.clear_cache_header).startsWith("۰ "));
        Dialog last = dialog();
        c.findViewById(R.id.del_all_img).performClick();
        assertSame(last, dialog());

        // A partial download kept only as its second stage is listed in the accent colour, which a
        // row rebound to a whole file drops.
        Files.write(stored(1).toPath(), new byte[1024]);
        Files.write(new File(stored(3).getPath() + ".download2").toPath(), new byte[2048]);
        ClearCacheActivity again = Robolectric.buildActivity(ClearCacheActivity.class, open).setup().get();
        settle();
        View partial = row(again, R.id.recyclerView_clearCache, 1);
        assertTrue(Device.texts(partial).startsWith("شرح دعای کمیل - جلسه ۳\n"));
        TextView title = partial.findViewById(R.id.file_title);
        assertEquals(again.getColor(R.color.colorAccent), title.getCurrentTextColor());
        RecyclerView files = again.findViewById(R.id.recyclerView_clearCache);
        ((RecyclerView.Adapter) files.getAdapter()).bindViewHolder(files.findViewHolderForAdapterPosition(1), 0);
        assertEquals("شرح دعای کمیل - جلسه ۱", title.getText().toString());
        assertNotEquals(again.getColor(R.color.colorAccent), title.getCurrentTextColor());
    }

    /** The device's external storage documents provider: document "primary:Talks" is the folder Talks on external storage. */
    public static class StorageProvider extends DocumentsProvider {
        static final String AUTHORITY = "com.android.externalstorage.documents";

        static void install() {
            ProviderInfo info = new ProviderInfo();
            info.authority = AUTHORITY;
            info.exported = info.grantUriPermissions = true;
            info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
            Robolectric.buildContentProvider(StorageProvider.class).create(info);
        }

        private static File file(String id) {
            return new File(Environment.getExternalStorageDirectory(), id.substring(id.indexOf(':') + 1));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            return null;
        }

        @Override
        public Cursor queryDocument(String id, String[] projection) {
            return null;
        }

        @Override
        public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
            return null;
        }

        @Override
        public boolean isChildDocument(String parentId, String id) {
            return id.startsWith(parentId);
        }

        @Override
        public String createDocument(String parentId, String mimeType, String name) throws FileNotFoundException {
            try {
                new File(file(parentId), name).createNewFile();
            } catch (java.io.IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            return parentId + "/" + name;
        }

        @Override
        public void deleteDocument(String id) {
            file(id).delete();
        }

        @Override
        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Test
    public void aChosenFolderBecomesTheMediaFolderAndTheFilesMoveThere() throws Exception {
        device();
        shadowOf(app()).grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        StorageProvider.install();
        File old = ProxyCacheFactory.getVideoDir(app()), chosen = new File(Environment.getExternalStorageDirectory(), "Talks");
        chosen.mkdirs();
        Files.write(stored(1).toPath(), xor("RIFF".getBytes()));
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(old.getPath(), text(s, R.id.directory_chooser_desc));

        s.findViewById(R.id.directory_chooser_layout).performClick();
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri(StorageProvider.AUTHORITY, "primary:Talks");
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        assertTrue(Device.waitFor(() -> new File(chosen, "1").exists() && s.findViewById(R.id.directory_chooser_layout).isEnabled()));
        assertEquals("تغییر مسیر ذخیره‌سازی با موفقیت انجام شد", ShadowToast.getTextOfLatestToast());
        assertEquals(chosen.getPath(), ProxyCacheFactory.getVideoDir(app()).getPath());
        assertEquals(chosen.getPath(), text(s, R.id.directory_chooser_desc));
        assertFalse(new File(old, "1").exists());
        assertArrayEquals(xor("RIFF".getBytes()), Files.readAllBytes(stored(1).toPath()));
        assertEquals(tree, s.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        // A file that cannot be written in the new folder stays in the old one.
        File kept = new File(old, "2");
        Files.write(kept.toPath(), xor("RIFF".getBytes()));
        new File(chosen, "2").mkdir();
        assertFalse(UtilFile.copyDirectory(old, chosen, true, true, false));
        assertTrue(kept.exists());

        // A folder where no file can be made brings the hint back, and the media folder stays.
        s.findViewById(R.id.directory_chooser_layout).performClick();
        pick = shadowOf(s).getNextStartedActivityForResult().intent;
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildTreeDocumentUri(StorageProvider.AUTHORITY, "primary:Missing"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertNotNull(dialog().findViewById(R.id.hint_title));
        assertEquals(chosen.getPath(), ProxyCacheFactory.getVideoDir(app()).getPath());
        // Its OK opens the folder picker again.
        dialog().findViewById(R.id.okBtn).performClick();
        assertFalse(dialog().isShowing());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(s).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everySettingIsStoredOnPauseReadBackAndThePlayerSkipsByIt() throws Exception {
        device();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity s = controller.get();
        int[] switches = {R.id.playback_history_checkbox, R.id.play_immediately_checkbox, R.id.play_next_checkbox,
                R.id.show_prev_next_notification_checkbox, R.id.download_wifi_checkbox, R.id.auto_download_checkbox};
        for (int id : switches) s.findViewById(id).performClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(((SwitchMaterial) s.findViewById(R.id.auto_download_checkbox)).isChecked());
        s.findViewById(R.id.auto_download_checkbox).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        s.findViewById(R.id.show_seeking_btn_checkbox).performClick();
        assertEquals(" - ", text(s, R.id.amount_seek_val));
        assertFalse(s.findViewById(R.id.amount_seek_slider).isEnabled());
        s.findViewById(R.id.show_seeking_btn_checkbox).performClick();
        ((Slider) s.findViewById(R.id.amount_seek_slider)).setValue(45);
        ((Slider) s.findViewById(R.id.amount_seek_back_slider)).setValue(20);
        controller.pause();

        SettingsDto saved = new com.google.gson.Gson().fromJson(prefs().getString("settings", null), SettingsDto.class);
        assertEquals(Arrays.asList(false, true, false, true, true, false, true, 45, 20), Arrays.asList(saved.isResumePlaying(), saved.isPlayImmediately(),
                saved.isPlayNextTrackInAlbum(), saved.isShowPrevNextInNotification(), saved.isDownloadViaWifi(), saved.isAutoDownload(),
                saved.isShowSeekingBtnInPlayer(), saved.getAmountOfSeekPlayPosition(), saved.getAmountOfSeekRewindPlayPosition()));
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        boolean[] flipped = {false, true, false, true, true, false};
        for (int i = 0; i < switches.length; i++) assertEquals(flipped[i], ((SwitchMaterial) again.findViewById(switches[i])).isChecked());
        assertEquals(20f, ((Slider) again.findViewById(R.id.amount_seek_back_slider)).getValue(), 0);
        assertEquals("45 ثانیه", text(again, R.id.amount_seek_val));
        Device.screenshot(again, new File("target/screens/storage-settings.png"));

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        Device.signedUp();
        AlbumActivity a = album(1);
        row(a, R.id.recyclerView_trackInfo, 0).findViewById(R.id.card_track_info_item).performClick();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        settle();
        android.media.MediaPlayer mp = getPlayer(player);
        player.findViewById(R.id.pause).performClick();
        int at = mp.getCurrentPosition();
        player.findViewById(R.id.fast_forward).performClick();
        settle();
        assertEquals(at + 45000, mp.getCurrentPosition());
        player.findViewById(R.id.fast_rewind).performClick();
        settle();
        assertEquals(at + 25000, mp.getCurrentPosition());
    }

    @Test
    public void syncRowRunsTheFullSyncOnYesTheUserDataSyncOnNoAndOffersRetryOffline() throws Exception {
        device();
        Device.signedUp();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity s = controller.get();
        s.findViewById(R.id.play_immediately_checkbox).performClick();
        controller.pause().resume();
        String settings = prefs().getString("settings", null);
        prefs().edit().putLong("lastDateOfFetchingBaseInfo", 1).commit();

        s.findViewById(R.id.sync_item_layout).performClick();
        assertFalse(shadowOf(dialog()).isCancelable());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(Device.waitFor(() -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                return realm.where(ActionLogRO.class).equalTo("sendToServer", false).count() == 0;
            }
        }));
        assertTrue(answer(cb -> new ApiService(app()).getUserActionHistory(cb, "09120000000", 0L)).toString().contains(JSONObject.quote(settings)));
        assertEquals(1, prefs().getLong("lastDateOfFetchingBaseInfo", 0));

        s.findViewById(R.id.sync_item_layout).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("همگام‌سازی اطلاعات با موفقیت انجام شد", ShadowToast.getTextOfLatestToast());
        assertTrue(Device.waitFor(() -> prefs().getLong("lastDateOfFetchingBaseInfo", 0) > 1));

        Device.setUp(false);
        s.findViewById(R.id.sync_item_layout).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.retry));
    }
}
