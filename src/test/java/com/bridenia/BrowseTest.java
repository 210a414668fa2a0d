/*
 * Robolectric tests that drive the app's home, album, list, bookmarks and player screens on sample
 * data parsed through ApiService and BaseInfoParser, then check what each screen shows and which
 * activity a tap would start. Before each test, the setup marks the user signed up, sets
 * preferences so the intro, help and changelog screens stay closed, and parses the base info so
 * Realm holds the sample albums, folders, media and layout items. The tests then read the screen
 * through a few view-tree walkers (all, text, item, beside), which feed texts and tap. They read
 * stored state back through Realm queries (logs, count). Each tap reduces the next started intent
 * to a short "Activity {extras}" string, so expected navigation is compared as plain text.
 */
package com.bridenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bridenia.Api.ApiService;
import com.bridenia.Api.BaseInfoParser;
import com.bridenia.DataModel.ObjectModel.ActionLog;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.AppLayoutItem;
import com.bridenia.DataModel.ObjectModel.Folder;
import com.bridenia.DataModel.ObjectModel.Speaker;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.DataModel.RealmDTO.AlbumRO;
import com.bridenia.DataModel.RealmDTO.AppLayoutItemRO;
import com.bridenia.DataModel.RealmDTO.MediaRO;
import com.bridenia.DataModel.RealmDTO.SpeakerRO;
import com.bridenia.DataModel.RealmDTO.TrackListRO;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.UtilMedia;
import com.bridenia.View.activities.AlbumActivity;
import com.bridenia.View.activities.AlbumListActivity;
import com.bridenia.View.activities.MainActivity;
import com.bridenia.View.activities.PlayerActivity;
import com.bridenia.View.adapter.AlbumHorizontalListAdapter;
import com.bridenia.View.adapter.FolderHorizontalListAdapter;
import com.bridenia.View.fragments.HomeFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.realm.Realm;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 8-11 and 21-27: browsing home, albums and lists, the bookmarks tab, likes, follows and playlists,
 * on the sample data the splash loads (the same BaseInfoParser path) for the server's sample user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowseTest {
    /**
     * Row labels of the bookmarks tab, matched against screen text to check which rows appear and
     * in what order.
     */
    private static final String FAVOURITES = "آثار برگزیده شما", FOLLOWED_ALBUMS = "آلبوم‌های دنبال شده",
            FOLLOWED_FOLDERS = "مجموعه‌های دنبال شده", RECENT = "آثاری که اخیراً پخش شده", PLAYLISTS = "لیست‌های پخش شما";
    /** Album 4's tracks. */
    private static final String K1 = "شرح دعای کمیل - جلسه ۱", K2 = "شرح دعای کمیل - جلسه ۲", K3 = "شرح دعای کمیل - جلسه ۳", T = "توبه و بازگشت";

    /**
     * The Robolectric application context, used for preferences, intents and the API service.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A signed-up user past the intro, help and changelog (which would sync with the shared server). */
    @Before
    public void signedUpUserWithSampleData() {
        // The device is put online and the user signed up before preferences and data are touched,
        // because the base info parse below needs both.
        Device.setUp(true);
        Device.signedUp();
        // commit rather than apply, so the flags are written before any activity reads them.
        app().getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE).edit().putBoolean("isShowAppIntro", true)
                .putInt("showViewIntroStatus", 10).putString("lastVersion", "2.2.7").commit();
        // Every data source given to a MediaPlayer reports a 60000 ms duration with no preparation
        // delay, so the player screens can prepare without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Runs last, so every test starts with the sample layout items, albums and media already
        // stored.
        parseBaseInfo();
    }

    /**
     * Requests the base info and blocks until the parser's callback reports, failing the test on a
     * timeout or on a false result.
     */
    private static void parseBaseInfo() {
        // A one-slot array lets the callback lambda write the result; it stays null until the
        // parser answers, which is what the wait below polls.
        Boolean[] ok = new Boolean[1];
        new ApiService(app()).getBaseInfo(new BaseInfoParser(s -> ok[0] = s, app()), "09120000000");
        assertTrue(Device.waitFor(() -> ok[0] != null));
        assertTrue(ok[0]);
    }

    /** Lets the app take the server's answers for two seconds. */
    private static void settle() {
        // The deadline is fixed before waiting, so the condition turns true once two seconds have
        // passed.
        long end = System.currentTimeMillis() + 2000;
        Device.waitFor(() -> System.currentTimeMillis() > end);
    }

    /**
     * Polls the application shadow for the next started activity and returns it, or null if none
     * turns up within the wait.
     */
    private static Intent next() {
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent that ended the wait; polling again
        // would consume another one.
        Device.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Taps the view and returns where the app went: "AlbumActivity {album=1}". */
    private static String tap(View v) {
        v.performClick();
        Intent i = next();
        // The class name loses everything up to its last dot, and the bundle's "Bundle[...]"
        // wrapper is cut off. For example, an intent for ...activities.AlbumActivity with extra
        // album=1 becomes "AlbumActivity {album=1}". No started intent gives "nothing".
        return i == null ? "nothing" : i.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + i.getExtras().toString().replaceAll("^Bundle\\[|]$", "");
    }

    /**
     * Builds the activity through its full lifecycle with a single Serializable extra, then gives
     * pending work a turn before returning it.
     */
    private static <T extends Activity> T open(Class<T> c, String key, java.io.Serializable value) {
        T a = Robolectric.buildActivity(c, new Intent(app(), c).putExtra(key, value)).setup().get();
        Device.waitFor(() -> true);
        return a;
    }

    /**
     * The player takes the stored media object itself as its "media" extra, so the id must exist
     * in the parsed sample data.
     */
    private static PlayerActivity player(int mediaId) {
        return open(PlayerActivity.class, "media", MediaRO.getMedia(mediaId));
    }

    /**
     * Starts MainActivity, switches the bottom navigation to the given tab, then waits two seconds
     * for that tab's server calls to land.
     */
    private static MainActivity main(int tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(tab);
        settle();
        return main;
    }

    /** The shown views with that id (or, for 0, every shown view), in screen order. */
    private static List<View> all(View root, int id) {
        // A pre-order walk, so views are listed parent first and children in child order; a view
        // is kept only if isShown, and hidden branches still get walked but add nothing.
        List<View> out = new ArrayList<>();
        if ((id == 0 || root.getId() == id) && root.isShown()) out.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), id));
        return out;
    }

    private static View root(Object screen) {
        // Dialogs and activities each have their own window, so a dialog's content is reached
        // through its own decor view and not the activity's.
        return screen instanceof Dialog ? ((Dialog) screen).getWindow().getDecorView() : ((Activity) screen).getWindow().getDecorView();
    }

    private static String texts(Object screen) {
        return Device.texts(root(screen));
    }

    /** The first view that shows this text. */
    private static View text(View root, String text) {
        // The first shown TextView whose text equals the given string exactly; a partial match
        // does not count.
        for (View v : all(root, 0))
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        // The failure message lists the screen's texts, so a missing label shows what was on
        // screen instead.
        throw new AssertionError("no " + text + " in\n" + Device.texts(root));
    }

    /** The item (the view with that id) that shows this text. */
    private static View item(View root, String text, int id) {
        // Walks up from the matching text through its parents until it reaches the view with the
        // requested id, such as a card or row layout.
        View v = text(root, text);
        while (v.getId() != id) v = (View) v.getParent();
        return v;
    }

    /** The "show more" beside a row label, or the cover below a home tile title. */
    private static View beside(View root, String label, int id) {
        // Looks for the id only under the label's direct parent, which is where a row's "show
        // more" or a tile's cover sits next to its label.
        return ((View) text(root, label).getParent()).findViewById(id);
    }

    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // The swipe gesture is skipped: the listener SwipeRefreshLayout keeps in its private
        // mListener field is read by reflection and called directly.
        var field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) field.get(layout)).onRefresh();
    }

    /** The user actions recorded, one "TargetType ActionType id" a line. */
    private static String logs() {
        // Reads every stored ActionLogRO in query order and writes target type, action type and
        // target id on one line each. For example, liking media 1 gives "Media Like 1".
        StringBuilder sb = new StringBuilder();
        try (Realm r = Realm.getDefaultInstance()) {
            for (ActionLogRO l : r.where(ActionLogRO.class).findAll()) {
                ActionLog a = l.getActionLogObject();
                sb.append(a.getTargetType()).append(' ').append(a.getActionType()).append(' ').append(a.getTargetObjId()).append('\n');
            }
        }
        return sb.toString();
    }

    private static int icon(View v) {
        // The resource id the ImageView's current drawable was created from, so icon states can be
        // compared against R.drawable constants.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    private static void shot(Activity a, String name) throws Exception {
        // Screens are written under target/screens with a "browse-" prefix for inspection.
        Device.screenshot(a, new File("target/screens/browse-" + name + ".png"));
    }

    @Test
    public void homeShowsSliderNoticeAndStripsWhoseItemsOpenTheirAlbumOrFolder_pullReloadsFromTheServer() throws Exception {
        // The home tab's slider, notice and strips come from the layout items stored at setup.
        MainActivity main = main(R.id.navigation_home);
        shot(main, "home");
        String home = texts(main);
        for (String s : new String[]{"سخنرانی‌های ویژه ماه رمضان اضافه شد.", "تازه‌ترین سخنرانی‌ها", T, "سخنرانان", "دکتر مهدی احمدی", "مناسبت‌ها", "محرم"})
            assertTrue(s, home.contains(s));

        List<String> slides = new ArrayList<>();
        // Slides are recognised by their tag being a slider view, and each is tapped in screen
        // order.
        for (View v : all(root(main), 0))
            if (v.getTag() instanceof com.glide.slider.library.slidertypes.BaseSliderView) slides.add(tap(v));
        assertEquals(List.of("AlbumActivity {album=1}", "AlbumActivity {album=3}"), slides); // album 1; folder 3 of one album

        assertEquals("AlbumActivity {album=5}", tap(beside(root(main), "تازه‌ترین سخنرانی‌ها", R.id.tv_media_show_more)));
        assertEquals("AlbumListActivity {folders=[1, 2, 3], title=سخنرانان}", tap(beside(root(main), "سخنرانان", R.id.tv_album_show_more)));
        assertEquals("AlbumActivity {album=2}", tap(item(root(main), "دکتر مهدی احمدی", R.id.card_album_item))); // folder 2's album

        // All layout items are deleted first, so the count of seven below can only come from the
        // reload the pull starts.
        try (Realm r = Realm.getDefaultInstance()) {
            r.beginTransaction();
            r.where(AppLayoutItemRO.class).findAll().deleteAllFromRealm();
            r.commitTransaction();
        }
        pullToRefresh(main.findViewById(R.id.swipe_refresh_layout));
        assertTrue(Device.waitFor(() -> {
            try (Realm r = Realm.getDefaultInstance()) {
                // The server's sample layout holds seven items; the wait ends once all have been
                // stored again.
                return r.where(AppLayoutItemRO.class).count() == 7;
            }
        }));
        settle();
        assertTrue(texts(main).contains("سخنرانی‌های ویژه ماه رمضان اضافه شد."));

        // Loads from what is stored: a slide whose album title ends in a colon, then nothing at all,
        // which leaves no slide and no row to tap.
        HomeFragment fragment = (HomeFragment) main.activeFrag;
        try (Realm r = Realm.getDefaultInstance()) {
            r.beginTransaction();
            // An album title ending in a colon is the case this reload covers; the next reload
            // then runs with no layout items at all.
            r.where(AlbumRO.class).equalTo("id", 1).findFirst().setTitle("شرح دعای کمیل:");
            r.commitTransaction();
        }
        fragment.onLoad(true);
        try (Realm r = Realm.getDefaultInstance()) {
            r.beginTransaction();
            r.where(AppLayoutItemRO.class).findAll().deleteAllFromRealm();
            r.commitTransaction();
        }
        fragment.onLoad(true);
        Device.waitFor(() -> true);
        // With the layout empty, no slide is left and the speakers row label is gone.
        assertTrue(all(root(main), 0).stream().noneMatch(v -> v.getTag() instanceof com.glide.slider.library.slidertypes.BaseSliderView));
        assertFalse(texts(main).contains("سخنرانان"));
    }

    @Test
    public void homeItemsShowFromTheirStartForTheirHoursOrTheRestOfTheDay() throws Exception {
        // A bare JSON item with no Order or StartDate still reports itself visible.
        assertTrue(new AppLayoutItem(new JSONObject("{AppLayoutItemId:10, LayoutType:2, ContentLabel:'خبر'}")).isVisible()); // sent without an order
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
            // Started one minute ago with one hour to run, so it is visible in Tehran's zone.
            assertTrue(new AppLayoutItem(new JSONObject("{Order:1, DurationHours:1, StartDate:'" + iso.format(new Date(now - 60000)) + "'}")).isVisible());
            // In a zone where it is now 23:30, an item from 10:00 without hours lasts until midnight.
            TimeZone.setDefault(new SimpleTimeZone((Math.floorMod(23 * 60 + 30 - (int) (now / 60000 % 1440) + 720, 1440) - 720) * 60000, "late"));
            // The Calendar uses the new default zone, so 10:00 here means 10:00 on that same local
            // day, thirteen and a half hours earlier.
            Calendar ten = Calendar.getInstance();
            ten.setTimeInMillis(now);
            ten.set(Calendar.HOUR_OF_DAY, 10);
            ten.set(Calendar.MINUTE, 0);
            assertTrue(new AppLayoutItem(new JSONObject("{Order:1, StartDate:'" + iso.format(ten.getTime()) + "'}")).isVisible());
        } finally {
            // The default zone is global JVM state, so it is restored even when an assertion
            // fails.
            TimeZone.setDefault(zone);
        }
    }

    /** The track titles of an album screen, in list order. */
    private static List<String> tracks(Activity album) {
        List<String> titles = new ArrayList<>();
        // Only shown track-title views are read, which keeps the titles in screen order.
        for (View v : all(root(album), R.id.tv_track_title)) titles.add(((TextView) v).getText().toString());
        return titles;
    }

    private static void sortBy(AlbumActivity album, int choice, int preselected) {
        // The sort icon opens a dialog of radio choices; when preselected is non-zero, it must be
        // the choice checked from the previous sort.
        album.findViewById(R.id.sort_img_album).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (preselected != 0) assertTrue(((RadioButton) dialog.findViewById(preselected)).isChecked());
        dialog.findViewById(choice).performClick();
        Device.waitFor(() -> true);
        // Picking a choice both reorders the list and closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anAlbumShowsItsHeaderDescriptionLikeCountAndTracks() throws Exception {
        // Album 4 holds K1, K2, K3 and T, which the sort test below also reorders.
        AlbumActivity album = open(AlbumActivity.class, "album", 4);
        shot(album, "album");
        String screen = texts(album);
        for (String s : new String[]{"ویژه ماه رمضان", "سخنرانی‌های ماه رمضان", "مورد علاقه ۶ نفر", "استاد حسن کریمی", "دنبال کردن"})
            assertTrue(s, screen.contains(s));
        assertEquals(List.of(K1, K2, K3, T), tracks(album));
        // Only the activity name is compared, since the player's extra is a whole media object.
        assertEquals("PlayerActivity", tap(item(root(album), K1, R.id.card_track_info_item)).split(" ")[0]);
        assertTrue(new AlbumRO(new JSONObject("{AlbumId:9, Title:'بی‌اثر'}")).getAlbumObject().getMediaList().isEmpty()); // sent without its tracks
    }

    @Test
    public void theSortDialogReordersAnAlbumsTracks() {
        AlbumActivity album = open(AlbumActivity.class, "album", 4);
        sortBy(album, R.id.rd_sort_newest, 0);
        // Newest first reverses album 4's list order.
        assertEquals(List.of(T, K3, K2, K1), tracks(album));
        sortBy(album, R.id.rd_sort_popularity, R.id.rd_sort_newest);
        // Popularity gives back the original order, and speaker order puts T first.
        assertEquals(List.of(K1, K2, K3, T), tracks(album));
        sortBy(album, R.id.rd_sort_speaker, R.id.rd_sort_popularity);
        assertEquals(T, tracks(album).get(0));
    }

    @Test
    public void albumAndFolderListRowsOpenTheirAlbumOrFolder() {
        // With a "folders" extra the list shows folder rows; row 4's text reads as its title
        // followed by the album title, and the row for folder "محرم" opens album 3.
        AlbumListActivity folders = open(AlbumListActivity.class, "folders", new ArrayList<>(List.of(4, 5)));
        assertTrue(texts(folders).contains("ماه رمضان\nویژه ماه رمضان"));
        assertEquals("AlbumActivity {album=3}", tap(item(root(folders), "محرم", R.id.track_list_item_layout)));

        // With an "albums" extra the rows are albums looked up by id.
        AlbumListActivity albums = open(AlbumListActivity.class, "albums", new ArrayList<>(List.of(1, 99, 2)));
        assertEquals(2, all(root(albums), R.id.track_list_item_layout).size()); // an unknown id is skipped
        assertEquals("AlbumActivity {album=2}", tap(item(root(albums), "تفسیر سوره یس", R.id.track_list_item_layout)));

        // A title ending in a colon leaves the bar's title empty; strips sort by order, then title.
        AlbumListActivity untitled = Robolectric.buildActivity(AlbumListActivity.class, new Intent(app(), AlbumListActivity.class)
                .putExtra("folders", new ArrayList<>(List.of(4))).putExtra("title", "مناسبت‌ها:")).setup().get();
        // The untitled list still shows its folder's row.
        assertTrue(texts(untitled).contains("ماه رمضان"));
        List<Album> strip = new ArrayList<>();
        List<Folder> shelf = new ArrayList<>();
        // Orders {10, 2, 2} with titles {الف, پ, ب} give ids 2, 1, 0 once sorted by order then by
        // title: ب comes before پ and both come before order 10.
        int[] orders = {10, 2, 2};
        String[] titles = {"الف", "پ", "ب"};
        for (int i = 0; i < 3; i++) {
            strip.add(new Album(i, titles[i], null));
            strip.get(i).setOrder(orders[i]);
            shelf.add(new Folder(i, titles[i], null));
            shelf.get(i).setOrder(orders[i]);
        }
        // The adapters are built only for their side effect on the lists passed in, which they
        // sort in place.
        new AlbumHorizontalListAdapter(app(), strip, null, true);
        new FolderHorizontalListAdapter(app(), shelf, null, true);
        assertEquals(List.of(2, 1, 0), List.of(strip.get(0).getId(), strip.get(1).getId(), strip.get(2).getId()));
        assertEquals(List.of(2, 1, 0), List.of(shelf.get(0).getId(), shelf.get(1).getId(), shelf.get(2).getId()));
    }

    /**
     * Counts the rows of a Realm class whose field equals the value.
     */
    private static int count(Class<? extends io.realm.RealmObject> c, String field, Object value) {
        try (Realm r = Realm.getDefaultInstance()) {
            // Realm's equalTo has separate String and Integer overloads, so the value's type picks
            // one; any other type fails the Integer cast.
            return (int) (value instanceof String ? r.where(c).equalTo(field, (String) value) : r.where(c).equalTo(field, (Integer) value)).count();
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h1600dp-xhdpi") // all five rows on the screen
    public void bookmarksShowOnlyNonEmptyRows_showMoreOpensEachRowsList() throws Exception {
        // A fresh user's bookmarks tab shows none of the five rows, and the app-open action is
        // logged.
        MainActivity main = main(R.id.navigation_bookmarks);
        String empty = texts(main);
        for (String row : new String[]{RECENT, FAVOURITES, FOLLOWED_ALBUMS, FOLLOWED_FOLDERS, PLAYLISTS}) assertFalse(row, empty.contains(row));
        assertTrue(logs() + empty, logs().contains("Application Open 3\n"));

        MediaRO.like(MediaRO.getMedia(1)); // targets of distinct ids: the log keeps one action per id and instant
        MediaRO.open(MediaRO.getMedia(6), true);
        AlbumRO.like(UtilMedia.GetAlbumById(2));
        Speaker.follow(MediaRO.getMedia(6).getSpeaker());
        // Adds media 1 to a new playlist "سفر", giving the playlists row something to show.
        TrackListRO.AddMediaToTrackList(main, "سفر", 1);
        // The pull reloads the tab, so the rows filled above appear.
        pullToRefresh(main.findViewById(R.id.swipe_refresh_bookmark_layout));
        assertTrue(Device.waitFor(() -> texts(main).contains(PLAYLISTS))); // recent and playlists rows come with the base info
        shot(main, "bookmarks");
        String rows = texts(main);
        // The five rows must appear in this fixed order, top to bottom.
        assertTrue(rows, rows.indexOf(RECENT) < rows.indexOf(FAVOURITES) && rows.indexOf(FAVOURITES) < rows.indexOf(FOLLOWED_ALBUMS)
                && rows.indexOf(FOLLOWED_ALBUMS) < rows.indexOf(FOLLOWED_FOLDERS) && rows.indexOf(FOLLOWED_FOLDERS) < rows.indexOf(PLAYLISTS));

        View root = root(main);
        // Recent and favourites open as single albums, while followed albums and playlists open
        // album lists with their ids and the row label as title.
        assertEquals("AlbumActivity {album=5000001}", tap(beside(root, RECENT, R.id.tv_media_show_more)));
        assertEquals("AlbumActivity {album=5000000}", tap(beside(root, FAVOURITES, R.id.tv_media_show_more)));
        assertEquals("AlbumListActivity {albums=[2], title=" + FOLLOWED_ALBUMS + "}", tap(beside(root, FOLLOWED_ALBUMS, R.id.tv_album_show_more)));
        assertEquals("AlbumActivity {album=3}", tap(beside(root, FOLLOWED_FOLDERS, R.id.tv_album_show_more))); // speaker 3's one folder of one album
        assertEquals("AlbumListActivity {albums=[4000001], title=" + PLAYLISTS + "}", tap(beside(root, PLAYLISTS, R.id.tv_album_show_more)));
    }

    @Test
    public void likingATrackInThePlayerPutsItInFavouritesAndCountsIt() {
        // Media 1 starts unliked with a favourite count of 15.
        PlayerActivity player = player(1);
        View heart = player.findViewById(R.id.likeBtn);
        assertEquals(R.drawable.ic_favorite_off, icon(heart));
        heart.performClick();
        // The heart's icon flips at once, and the like is logged, stored on the media, counted up
        // to 16 and added to favourites album 5000000.
        assertEquals(R.drawable.ic_favorite, icon(heart));
        assertTrue(logs().contains("Media Like 1\n"));
        assertTrue(MediaRO.getMedia(1).isLikeByCurrentUser());
        assertEquals(16, MediaRO.getMedia(1).getFavoriteCount());
        assertEquals(1, UtilMedia.GetAlbumById(5000000).getMediaList().size());
        AlbumActivity album = open(AlbumActivity.class, "album", 1);
        // The track row shows title, speaker, size, duration and the new count, in that order.
        assertTrue(texts(album).contains(K1 + "\nاستاد علی رضایی\n62 KB\n0:04\n16\n"));

        // A second tap undoes all of it: icon, log, count back to 15 and an empty favourites
        // album.
        heart.performClick();
        assertEquals(R.drawable.ic_favorite_off, icon(heart));
        assertTrue(logs().contains("Media UnLike 1\n"));
        assertEquals(15, MediaRO.getMedia(1).getFavoriteCount());
        assertTrue(UtilMedia.GetAlbumById(5000000).getMediaList().isEmpty());
        // A third tap likes it again, so the bookmarks tab's favourites row lists K1.
        heart.performClick();
        assertTrue(texts(main(R.id.navigation_bookmarks)).contains(FAVOURITES + "\nنمایش همه\n" + K1));

        MediaRO.like(MediaRO.getMedia(4)); // album 2's only: it stays that album's track through a full base info
        // Zeroing the stored last-fetch time is what makes the next parse the full base info the
        // comment above refers to.
        app().getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE).edit().putLong(Constant.prefLastDateOfFetchingBaseInfoKey, 0).commit();
        parseBaseInfo();
        assertEquals(2, MediaRO.GetAlbumIdByMediaId(4));
    }

    @Test
    public void followingAnAlbumFromItsScreenCountsItAndListsItInBookmarks() {
        // Album 2 starts unfollowed with nine likes; the floating button's label shows whether the
        // user follows.
        AlbumActivity album = open(AlbumActivity.class, "album", 2);
        com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton fab = album.findViewById(R.id.fab_like_album);
        assertEquals("دنبال کردن", fab.getText().toString());
        assertTrue(texts(album).contains("مورد علاقه ۹ نفر"));
        // Following raises the shown count to ten, logs an album like and lists the album under
        // followed albums.
        fab.performClick();
        assertEquals("دنبال شده", fab.getText().toString());
        assertTrue(texts(album).contains("مورد علاقه ۱۰ نفر"));
        assertTrue(logs().contains("Album Like 2\n"));
        assertTrue(texts(main(R.id.navigation_bookmarks)).contains(FOLLOWED_ALBUMS + "\nنمایش همه\nتفسیر سوره یس"));

        // A second tap reverses the label, count, log and stored flag.
        fab.performClick();
        assertEquals("دنبال کردن", fab.getText().toString());
        assertTrue(texts(album).contains("مورد علاقه ۹ نفر"));
        assertTrue(logs().contains("Album UnLike 2\n"));
        assertFalse(UtilMedia.GetAlbumById(2).isLikeByCurrentUser());
    }

    @Test
    public void followingATracksSpeakerOccasionAndCategoryFromThePlayerListsTheirCollections() {
        PlayerActivity player = player(6); // speaker 3, occasion 2, category 1: one log per id and instant
        // The bookmark button brings up the follow buttons for speaker, occasion and category.
        player.findViewById(R.id.bookmark).performClick();
        View speaker = player.findViewById(R.id.fab_speakerFollow);
        assertTrue(speaker.isShown());
        assertEquals(R.drawable.ic_star_border, icon(speaker));
        // Each follow shows its own toast; the speaker's star fills, and the three follows are
        // logged in the order they were tapped.
        speaker.performClick();
        assertEquals("سخنران مورد نظر شما دنبال می‌شود", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_star, icon(speaker));
        player.findViewById(R.id.fab_occasion).performClick();
        assertEquals("مناسبت مورد نظر شما دنبال می‌شود", ShadowToast.getTextOfLatestToast());
        player.findViewById(R.id.fab_categoryFollow).performClick();
        assertEquals("موضوع مورد نظر شما دنبال می‌شود", ShadowToast.getTextOfLatestToast());
        assertTrue(logs(), logs().contains("Speaker Follow 3\nOccasion Follow 2\nCategory Follow 1\n"));
        // After the follow, exactly one stored speaker has a follower count of 32.
        assertEquals(1, count(SpeakerRO.class, "followerCount", 32));
        // The followed-collections row lists the speaker's, occasion's and category's collections.
        assertTrue(texts(main(R.id.navigation_bookmarks)).contains(FOLLOWED_FOLDERS + "\nنمایش همه\nمحرم\nاستاد حسن کریمی\nاخلاق"));

        // Tapping the speaker's star again unfollows: a different toast, an empty star and an
        // unfollow log.
        speaker.performClick();
        assertEquals("سخنران این اثر دنبال نمی‌شود", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_star_border, icon(speaker));
        assertTrue(logs().contains("Speaker UnFollow 3\n"));
    }

    @Test
    public void aTracksSpeakerOccasionAndCategoryOpenTheirCollectionsInPlaceOfThePlayer() {
        PlayerActivity player = player(1);
        // The speaker's name opens that speaker's collection and finishes the player, which is why
        // each later tap builds a new one.
        assertEquals("AlbumActivity {album=1}", tap(player.findViewById(R.id.media_speaker_name))); // speaker 1: folder 1
        assertTrue(player.isFinishing());
        assertEquals("AlbumActivity {album=4}", tap(player(1).findViewById(R.id.media_occasion_label))); // occasion 1: folder 4
        assertEquals("AlbumActivity {album=1}", tap(player(1).findViewById(R.id.subjectIcon))); // category 2: folder 7
    }

    /**
     * Taps the player's playlist button and returns the dialog it opens.
     */
    private static Dialog playlists(PlayerActivity player) {
        player.findViewById(R.id.playListBtn).performClick();
        Device.waitFor(() -> true);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void thePlayersPlaylistDialogAddsAndRemovesTheTrack_aNewListNeedsAName() {
        PlayerActivity player = player(1);
        View button = player.findViewById(R.id.playListBtn);
        assertEquals(R.drawable.ic_playlist_add, icon(button));
        Dialog dialog = playlists(player);
        // "لیست پخش من" starts without its check mark, since media 1 is not in it yet.
        View mine = item(root(dialog), "لیست پخش من", R.id.track_list_dialog_item_layout);
        assertFalse(mine.findViewById(R.id.im_track_check).isShown());
        // Tapping an unchecked list adds the track, closes the dialog and switches the player's
        // icon to the checked one.
        mine.performClick();
        assertEquals("این اثر به لیست پخش 'لیست پخش من' اضافه شد", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertEquals(R.drawable.ic_playlist_add_check, icon(button));

        mine = item(root(playlists(player)), "لیست پخش من", R.id.track_list_dialog_item_layout);
        assertTrue(mine.findViewById(R.id.im_track_check).isShown());
        // Tapping the now-checked list removes the track and switches the icon back.
        mine.performClick();
        assertEquals("این اثر از لیست پخش 'لیست پخش من' حذف شد", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_playlist_add, icon(button));

        dialog = playlists(player);
        dialog.findViewById(R.id.newListBtn).performClick();
        Device.waitFor(() -> true);
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.dialogInput)).setText("  \n ");
        name.findViewById(R.id.dialogBtn1).performClick();
        assertEquals("لطفاً یک نام دلخواه وارد کنید.", ShadowToast.getTextOfLatestToast());
        assertTrue(name.isShowing());
        ((EditText) name.findViewById(R.id.dialogInput)).setText("سفر");
        // A real name creates the list with the track in it and closes both dialogs.
        name.findViewById(R.id.dialogBtn1).performClick();
        assertEquals("این اثر به لیست پخش 'سفر' اضافه شد", ShadowToast.getTextOfLatestToast());
        assertFalse(name.isShowing() || dialog.isShowing());
        assertEquals(R.drawable.ic_playlist_add_check, icon(button));
        // The track ends up in "سفر" only, since it was taken out of "لیست پخش من" above.
        assertTrue(Device.waitFor(() -> TrackListRO.GetTrackListContainMedia(1).equals(List.of("سفر"))));

        parseBaseInfo(); // a playlist shows as an album from the next base info on
        assertEquals("سفر", UtilMedia.GetAlbumById(4000001).getTitle());
    }

    @Test
    public void deletingAPlaylistFromItsAlbumScreenRemovesIt() {
        // The playlist is made and parsed first, so it exists as album 4000001 before its screen
        // opens.
        TrackListRO.AddMediaToTrackList(app(), "سفر", 1);
        parseBaseInfo();
        AlbumActivity album = open(AlbumActivity.class, "album", 4000001);
        com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton fab = album.findViewById(R.id.fab_like_album);
        // On a playlist's album screen the floating button deletes the list, after a confirmation
        // that names it.
        assertEquals("حذف لیست", fab.getText().toString());
        fab.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm).contains("آیا مایل هستید لیست پخش 'سفر' حذف شود؟"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // then goes back (left to the system on SDK 35)
        // Both the playlist row and its album row must be gone; the wait ends when their counts
        // add up to zero.
        assertTrue(Device.waitFor(() -> count(TrackListRO.class, "title", "سفر") + count(AlbumRO.class, "id", 4000001) == 0));
        parseBaseInfo();
        // A later base info does not bring the album back.
        assertNull(UtilMedia.GetAlbumById(4000001));
    }

    @Test
    public void offlineTheHomeTabOffersTheNoConnectionDialogAndKeepsStoredRows_coverTilesOpenTheirAlbumOrFolder() throws Exception {
        // Two cover tiles are stored with order 0 so they lead the page: one for album 2 and one
        // for folder 5.
        try (Realm r = Realm.getDefaultInstance()) { // cover tiles, first on the page, as the server may lay them out
            r.beginTransaction();
            r.copyToRealmOrUpdate(new AppLayoutItemRO(new AppLayoutItem(new JSONObject(
                    "{AppLayoutItemId:8, LayoutType:4, ContentLabel:'/upload/covers/2.png', LayoutContentType:6, ContentItemId:2, Order:0}"))));
            r.copyToRealmOrUpdate(new AppLayoutItemRO(new AppLayoutItem(new JSONObject(
                    "{AppLayoutItemId:9, LayoutType:3, ContentLabel:'/Upload/covers/5.png', LayoutContentType:12, ContentItemId:5, Order:0}"))));
            r.commitTransaction();
        }
        // Switched to offline only after the tiles are stored, so MainActivity starts without a
        // connection.
        Device.setUp(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Choosing to stay offline closes the dialog and starts no other activity.
        dialog.findViewById(R.id.go_offline).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
        Device.waitFor(() -> true);
        shot(main, "home-offline");
        // The stored notice still shows, and each cover below its tile's title opens that tile's
        // album.
        assertTrue(texts(main).contains("سخنرانی‌های ویژه ماه رمضان اضافه شد."));
        assertEquals("AlbumActivity {album=2}", tap(beside(root(main), "تفسیر سوره یس", R.id.im_album_cover)));
        assertEquals("AlbumActivity {album=3}", tap(beside(root(main), "محرم", R.id.im_album_cover))); // folder 5 of one album
    }

    @Test
    public void followIsOfferedOnlyWhereItApplies() {
        // Favourites album 5000000 has no follow button.
        AlbumActivity favourites = open(AlbumActivity.class, "album", 5000000);
        assertFalse(favourites.findViewById(R.id.fab_like_album).isShown());
        // Album 77 is not in the sample data: its screen shows no tracks and no follow button.
        AlbumActivity unknown = open(AlbumActivity.class, "album", 77);
        assertTrue(tracks(unknown).isEmpty());
        assertFalse(unknown.findViewById(R.id.fab_like_album).isShown());

        PlayerActivity player = player(4); // a track without an occasion
        // Media 4 has no occasion, so tapping the occasion button shows no toast, keeps its icon
        // and logs nothing.
        player.findViewById(R.id.bookmark).performClick();
        View occasion = player.findViewById(R.id.fab_occasion);
        int star = icon(occasion);
        occasion.performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(star, icon(occasion));
        assertFalse(logs().contains("Occasion"));
        // Its occasion label has no click listener either.
        assertFalse(player.findViewById(R.id.media_occasion_label).hasOnClickListeners());
    }
}
