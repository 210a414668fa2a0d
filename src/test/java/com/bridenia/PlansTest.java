/*
 * Robolectric tests that drive the app's plan, credit, history, about, update, sync, start-up and
 * exit flows on real activities while the app talks to the server its API settings point at. Each
 * test first calls Device.setUp to reset the network state and the player's static field, and
 * tests that read MediaRO records call loadBaseInfo before looking any up. Helpers share the
 * application's preferences and rely on Device.waitFor, which runs the main looper and background
 * threads together and gives up after about 15 s. Several tests reassign static Constant URLs
 * partway through to choose which server file or unreachable address the next request uses.
 */
package com.bridenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.system.ErrnoException;
import android.system.StructStat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bridenia.Api.ApiService;
import com.bridenia.Api.BaseInfoParser;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.DataModel.ObjectModel.SettingsDto;
import com.bridenia.DataModel.ObjectModel.SoldPlanItem;
import com.bridenia.DataModel.ObjectModel.Speaker;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.DataModel.RealmDTO.MediaRO;
import com.bridenia.DataModel.RealmDTO.SpeakerRO;
import com.bridenia.DataModel.RealmDTO.TrackListRO;
import com.bridenia.Notification.KillNotificationService;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.ProxyCacheFactory;
import com.bridenia.Utility.UtilMedia;
import com.bridenia.View.activities.AboutUsActivity;
import com.bridenia.View.activities.LoginActivity;
import com.bridenia.View.activities.MainActivity;
import com.bridenia.View.activities.SalesPlanActivity;
import com.bridenia.View.activities.UserProfileActivity;
import com.bridenia.View.adapter.SoldPlansHistoryAdapter;
import com.bridenia.View.fragments.HomeFragment;
import com.google.android.material.tabs.TabLayout;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import libcore.io.ForwardingOs;
import libcore.io.Libcore;
import libcore.io.Os;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 40-48: plans and credit, download and payment history, credit refresh, about and update, sync, start-up, exit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlansTest {
    /**
     * One day in milliseconds, used for credit expirations and file ages.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The same preferences file that Device.signedUp writes, so tests can read and write the
     * stored user, credit and update keys.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
    }

    /** The next activity the app starts of that class (others are passed over); null if none within 15 s. */
    private Intent started(Class<?> cls) {
        // A one-element array lets the lambda hand the match back to this method.
        Intent[] next = new Intent[1];
        Device.waitFor(() -> {
            // Each started intent is taken off the queue, so any that do not match are gone for
            // later calls. An intent with no component matches only when Intent.class is asked
            // for, which is how implicit view and install intents are caught.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
                if (i.getComponent() != null ? i.getComponent().getClassName().equals(cls.getName()) : cls == Intent.class)
                    return (next[0] = i) != null;
            // Keeps waiting; if nothing matches before waitFor gives up, next[0] stays null and
            // the caller gets null.
            return false;
        });
        return next[0];
    }

    private static String dialogText() {
        // getLatestDialog may return a dialog that has already been dismissed, so its showing
        // state is checked before its texts are read.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? Device.texts(d.getWindow().getDecorView()) : "";
    }

    private void loadBaseInfo() {
        // The callback sets the flag whatever its result, so this only waits for the reply to
        // arrive, not for it to succeed.
        boolean[] done = {false};
        new ApiService(app).getBaseInfo(new BaseInfoParser(ok -> done[0] = true, app), "");
        assertTrue(Device.waitFor(() -> done[0]));
    }

    /** A phone of its own signed up on the server (an international number: the server's fixed code), stored as LoginActivity stores it. */
    private String newUser() throws Exception {
        // Makes a fresh number for each run so the server sees a new user; for example, a nanoTime
        // of 123456789012345 gives 6789012345 and the phone 00446789012345.
        String phone = String.format("0044%010d", Math.abs(System.nanoTime()) % 10_000_000_000L);
        // Registers and verifies the number on the server; the JSON the server returns is stored
        // unchanged as the user.
        JSONObject user = verify(phone);
        prefs().edit().putString("user", user.toString()).putBoolean("hasSignedUp", true).commit();
        return phone;
    }

    private JSONObject verify(String phone) {
        ApiService api = new ApiService(app);
        JSONObject[] user = new JSONObject[1];
        // verifyUser is called only from inside the loginOrRegister callback, so verification
        // waits for registration to finish. The reply is kept whatever ok1 says.
        api.loginOrRegister((ok, r) -> api.verifyUser((ok1, r1) -> user[0] = r1, phone, "2373"), phone);
        // Fails the test if no reply arrives within waitFor's limit.
        assertTrue(Device.waitFor(() -> user[0] != null));
        return user[0];
    }

    private static String fetch(String url) throws Exception {
        // A plain HTTP GET from the test JVM, used to check what a URL the app produced actually
        // serves.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private MainActivity launchMain() {
        // The main screen may open a changelog dialog on start; waiting for its heading avoids a
        // later dialog check picking it up by mistake.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // If no changelog appears, this uses up waitFor's full wait and carries on, because its
        // result is ignored.
        Device.waitFor(() -> dialogText().contains("تغییرات نسخۀ"));
        // Dismisses whichever dialog is latest, so the tests start on the main screen with nothing
        // in front of it.
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        return main;
    }

    private static ViewGroup cards(SalesPlanActivity plans) {
        return plans.findViewById(R.id.plans_list_layout);
    }

    private SalesPlanActivity plansWithCards() {
        SalesPlanActivity plans = Robolectric.buildActivity(SalesPlanActivity.class).setup().get();
        // The server offers two plans, and later steps click the card at index 0 or 1, so both
        // cards must be present first.
        assertTrue(Device.waitFor(() -> cards(plans).getChildCount() == 2));
        return plans;
    }

    @Test
    public void plansShowNoCreditAndServerCardsAndACardOpensTheUnpaidPaymentPage() throws Exception {
        // A signed-up user with Wi-Fi and no stored credit.
        Device.setUp(true);
        Device.signedUp();
        loadBaseInfo();
        MainActivity main = launchMain();
        // Opens the settings tab, whose plan item leads to the plans page for a signed-up user.
        main.findViewById(R.id.navigation_settings).performClick();
        main.findViewById(R.id.plan_item_layout).performClick();
        // Robolectric records the start but does not launch the activity, so the next line builds
        // its own SalesPlanActivity.
        assertNotNull(started(SalesPlanActivity.class));

        SalesPlanActivity plans = plansWithCards();
        String screen = Device.texts(plans.getWindow().getDecorView());
        assertTrue(screen, screen.contains("شما در حال حاضر طرح (اشتراک) فعالی ندارید"));
        // Each card shows its title, its offer and its price in that order, one per line as
        // Device.texts joins them.
        assertTrue(screen.contains("طرح یک‌ماهه\nاعتبار دانلود 20 سخنرانی در طی 30 روز از لحظه خرید\n50,000"));
        assertTrue(screen.contains("طرح سه‌ماهه\nاعتبار دانلود 70 سخنرانی در طی 90 روز از لحظه خرید\n120,000"));
        // With no credit the credit panel is hidden and the no-credit text is shown in its place.
        assertEquals(View.GONE, plans.findViewById(R.id.credit_layout).getVisibility());
        // Drawing works because the class runs in native graphics mode.
        Device.screenshot(plans, new File("target/screens/plans-list.png"));

        cards(plans).getChildAt(0).performClick();
        // Clicking a card first shows a progress dialog about the bank gateway, then starts the
        // browser with the payment link.
        assertTrue(dialogText().contains("درگاه بانکی"));
        Intent pay = started(Intent.class);
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        // The link is fetched here to prove it points to the server's payment page.
        assertTrue(fetch(pay.getDataString()).contains("پرداخت در دسترس نیست"));
        // The progress dialog is closed once the link is opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // After a configuration change the page asks for its cards and credit again.
        plans.recreate();
        assertTrue(Device.waitFor(() -> cards(plans).getChildCount() == 2));
        assertEquals(View.VISIBLE, plans.findViewById(R.id.no_credit_label).getVisibility());

        // Left before the credit arrives: the answer finds the list gone and is dropped.
        ActivityController<SalesPlanActivity> left = Robolectric.buildActivity(SalesPlanActivity.class).setup();
        assertTrue(Device.waitFor(() -> cards(left.get()).getChildCount() == 2));
        // Runs the activity through its whole lifecycle to destruction while its credit request
        // may still be pending.
        left.pause().resume().pause().stop().destroy();
        // Keeps the looper and background threads running for 2 s so a late reply reaches the
        // destroyed activity; the test fails only if that throws.
        long end = System.currentTimeMillis() + 2000;
        Device.waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void planGatesAndARefusedPaymentRequest() throws Exception {
        // No user is stored, so the plan item sends the user to log in.
        Device.setUp(true);
        loadBaseInfo();
        MainActivity main = launchMain();
        main.findViewById(R.id.navigation_settings).performClick();
        main.findViewById(R.id.plan_item_layout).performClick();
        // The plan item is gated on being signed up.
        assertNotNull(started(LoginActivity.class));

        // A verified phone but no profile fields, which sends the user to the profile page
        // instead.
        prefs().edit().putString("user", "{\"PhoneNumber\":\"09120000000\",\"VerifyPhone\":true}").putBoolean("hasSignedUp", true).commit();
        main.findViewById(R.id.plan_item_layout).performClick();
        assertNotNull(started(UserProfileActivity.class));

        // From the no-access snackbar the plans open without a gate; the card asks for the profile first.
        SalesPlanActivity plans = plansWithCards();
        // The first card is clicked while the profile is still missing its required fields.
        cards(plans).getChildAt(0).performClick();
        View root = plans.getWindow().getDecorView();
        assertTrue(Device.waitFor(() -> Device.texts(root).contains("مشخصات الزامی حساب کاربری")));
        // The snackbar's action button is looked up by the Material library's id, since the
        // snackbar is not part of the app's layout.
        root.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertNotNull(started(UserProfileActivity.class));
        // No payment was started, so no gateway dialog showed.
        assertFalse(dialogText().contains("درگاه بانکی"));

        // A full profile, but a phone the server does not know: no payment link.
        prefs().edit().putString("user", String.format("{\"PhoneNumber\":\"0912%07d\",\"AliasName\":\"الف\",\"City\":\"قم\",\"IsMale\":true,\"BirthYear\":1370}",
                System.nanoTime() % 10_000_000)).commit();
        // Whether a profile counts as full is decided locally; the server then refuses the unknown
        // phone.
        cards(plans).getChildAt(1).performClick();
        assertTrue(Device.waitFor(() -> Device.texts(root).contains("خطا در برقراری ارتباط با درگاه بانکی")));
        // started waits its full 15 s here before returning null, which makes this test slow.
        assertNull(started(Intent.class));
    }

    @Test
    public void storedCreditShowsTracksAndDaysOrHoursLeftWhileOffline() {
        // A signed-up user whose credit exists only in the stored preferences.
        Device.setUp(true);
        Device.signedUp();
        // Port 1 on the loopback address refuses connections, so the page cannot refresh the
        // credit and shows only what is stored.
        Constant.BASE_URL = "http://127.0.0.1:1";
        // Pairs of track count and time left: 36 hours, 150 minutes, a minute already past, and a
        // full day with zero tracks.
        long[][] cases = {{12, 36 * 3_600_000L}, {3, 150 * 60_000L}, {5, -60_000L}, {0, DAY}};
        // The expected panel text for each case; 36 hours shows as about 2 days, 150 minutes as
        // about 2 hours, and the expired and zero-track cases show an empty panel.
        String[] shown = {"12 سخنرانی تا حدود 2 روز دیگر", "3 سخنرانی تا حدود 2 ساعت دیگر", "", ""};
        for (int i = 0; i < cases.length; i++) {
            prefs().edit().putInt("PlanLimit", (int) cases[i][0]).putLong("PlanExpiration", System.currentTimeMillis() + cases[i][1]).commit();
            SalesPlanActivity plans = Robolectric.buildActivity(SalesPlanActivity.class).setup().get();
            // Lets the failed refresh and the first layout pass run before the panel is read.
            Device.waitFor(() -> plans.findViewById(R.id.no_credit_label) != null);
            // Newlines become spaces so the expected phrase can span the panel's separate text
            // views.
            String panel = Device.texts(plans.findViewById(R.id.credit_layout)).replace('\n', ' ');
            // When no text is expected the panel must be empty, and the no-credit label must be
            // visible exactly then.
            assertTrue(panel, shown[i].isEmpty() ? panel.isEmpty() : panel.contains(shown[i]));
            assertEquals(shown[i].isEmpty(), plans.findViewById(R.id.no_credit_label).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void downloadTabListsAFetchedFreeTrackWithJalaliDetails() throws Exception {
        Device.setUp(true);
        loadBaseInfo();
        // A user of its own, so its download history holds only what this test fetches.
        newUser();
        Media media = MediaRO.getMedia(1);
        // Fetching the media's URL as this user is what records the download on the server; the
        // body starts with the RIFF header of a RIFF audio file.
        assertTrue(fetch(UtilMedia.getMediaUrl(app, media)).startsWith("RIFF"));

        SalesPlanActivity plans = Robolectric.buildActivity(SalesPlanActivity.class).setup().get();
        ((TabLayout) plans.findViewById(R.id.tabs)).getTabAt(1).view.performClick();
        assertTrue(Device.waitFor(() -> {
            RecyclerView list = plans.findViewById(R.id.download_history_recyclerview);
            // The list is created when the tab opens and filled from the server, so it is checked
            // for null before its rows are counted.
            return list != null && list.getAdapter() != null && list.getChildCount() == 1;
        }));
        RecyclerView list = plans.findViewById(R.id.download_history_recyclerview);
        String row = Device.texts(list);
        // A row starts with the speaker's name and the title joined by a dash.
        assertTrue(row, row.startsWith(media.getSpeaker().getSpeakerName() + " - " + media.getTitle() + "\n"));
        // The row's date is a year in the 1400s, which is the Jalali calendar.
        assertTrue(row, row.matches("(?s).*\n14\\d\\d/\\d\\d/\\d\\d\n.*"));
        Device.screenshot(plans, new File("target/screens/plans-downloads.png"));

        list.getChildAt(0).findViewById(R.id.download_history_detail).performClick();
        // The row's detail button opens a dialog with the download time, title, speaker and size.
        String details = dialogText();
        assertTrue(details, details.matches("(?s).*زمان دانلود: 14\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d\n.*"));
        assertTrue(details.contains("عنوان سخنرانی: " + media.getTitle()));
        assertTrue(details.contains("نام سخنران: " + media.getSpeaker().getSpeakerName()));
        assertTrue(details.contains("حجم محتوا: " + media.getMediaSize()));
    }

    @Test
    public void paymentTabShowsNothingSoldAndARowsJalaliDetails() throws Exception {
        Device.setUp(true);
        // The sample user has bought nothing on the server.
        Device.signedUp();
        // Tab 2 is the payment history.
        SalesPlanActivity plans = Robolectric.buildActivity(SalesPlanActivity.class).setup().get();
        ((TabLayout) plans.findViewById(R.id.tabs)).getTabAt(2).view.performClick();
        // Waits until the pull-to-refresh layout exists and its loading has finished.
        assertTrue(Device.waitFor(() -> plans.findViewById(R.id.swipe_refresh_soldPlans_layout) instanceof SwipeRefreshLayout s && !s.isRefreshing()));
        RecyclerView list = plans.findViewById(R.id.soldPlan_history_recyclerview);
        // An empty purchase list leaves the adapter unset instead of setting an empty one.
        assertNull(list.getAdapter());

        // A row as the server would send it for a purchase: 2024-03-20 12:00 UTC is 1403/01/01.
        SoldPlanItem sold = new SoldPlanItem(new JSONObject("{\"D\":1710936000000,\"Pay\":50000,\"Plan\":\"طرح یک‌ماهه\",\"Desc\":\"B-17\"}"));
        // The row is fed straight into the adapter, since the server has no purchase for the
        // sample user.
        list.setAdapter(new SoldPlansHistoryAdapter(plans, new SoldPlanItem[]{sold}));
        Device.waitFor(() -> list.getChildCount() == 1);
        // A row shows the plan name and the purchase date, each on its own line.
        assertEquals("طرح یک‌ماهه\n1403/01/01\n", Device.texts(list));
        list.getChildAt(0).findViewById(R.id.download_history_detail).performClick();
        String details = dialogText();
        assertTrue(details, details.matches("(?s).*زمان خرید: 1403/01/01 \\d\\d:\\d\\d\n.*"));
        // The amount is shown without thousands separators, followed by the tracking code.
        assertTrue(details.contains("هزینه (قیمت): 50000 تومان\nکد پیگیری تراکنش: B-17"));
    }

    @Test
    public void resumeAndHomeRefreshReplaceAStaleCreditWithNone() {
        Device.setUp(true);
        Device.signedUp();
        loadBaseInfo();
        Media paid = MediaRO.getMedia(3);
        // Media 3 is not free, so playing it needs credit.
        assertFalse(paid.getIsFree());
        // Five tracks valid for one more day; with this stored credit the media is accessible.
        prefs().edit().putInt("PlanLimit", 5).putLong("PlanExpiration", System.currentTimeMillis() + DAY).commit();
        assertTrue(UtilMedia.hasAccessToMedia(app, paid));

        MainActivity main = launchMain();
        // The main screen fetches the credit from the server, where the sample user has none, and
        // both stored values drop to 0.
        assertTrue(Device.waitFor(() -> prefs().getInt("PlanLimit", -1) == 0 && prefs().getLong("PlanExpiration", -1) == 0));
        assertFalse(UtilMedia.hasAccessToMedia(app, paid));

        // Puts the stale credit back to check the home tab's refresh on its own.
        prefs().edit().putInt("PlanLimit", 5).putLong("PlanExpiration", System.currentTimeMillis() + DAY).commit();
        ((HomeFragment) main.activeFrag).refresh();
        assertTrue(Device.waitFor(() -> prefs().getInt("PlanLimit", -1) == 0 && prefs().getLong("PlanExpiration", -1) == 0));
    }

    @Test
    public void aboutPageShowsItsTextsAndOpensTelegramAndWhatsApp() throws Exception {
        Device.setUp(true);
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        String screen = Device.texts(about.getWindow().getDecorView());
        assertTrue(screen, screen.contains("درباره نرم‌افزار گالری رسانه\n"));
        // The version text uses Persian digits.
        assertTrue(screen.contains("نسخۀ ۲.۲.۷"));
        assertTrue(((TextView) about.findViewById(R.id.about_body)).getText().length() > 0);
        // Compares the resource the logo was inflated from, not the pixels.
        assertEquals(R.drawable.main_logo, shadowOf(((ImageView) about.findViewById(R.id.main_logo)).getDrawable()).getCreatedFromResId());
        Device.screenshot(about, new File("target/screens/about.png"));

        about.findViewById(R.id.telegram_layout).performClick();
        // Each contact row starts an implicit view intent with its link.
        assertEquals("tg://resolve?domain=mediagallery", started(Intent.class).getDataString());
        about.findViewById(R.id.whatsapp_layout).performClick();
        assertEquals("https://wa.me/989120000000", started(Intent.class).getDataString());
        try (Realm realm = Realm.getDefaultInstance()) {
            // Exactly one action log with target id 10 is stored after the two contact clicks.
            assertEquals(1, realm.where(ActionLogRO.class).equalTo("targetObjId", 10).count());
        }
    }

    @Test
    public void changelogLatestVersionAndANewerOneDownloadedAndInstalled() throws Exception {
        Device.setUp(true);
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // The changelog of this version leaves out a later release.
        Constant.Update_log_URL = Constant.BASE_URL + "/app/update-2.2.10.json";
        about.findViewById(R.id.version_lbl).performClick();
        // Tapping the version label shows the changelog of the installed version and earlier ones.
        assertTrue(Device.waitFor(() -> dialogText().contains("تغییرات نسخۀ 2.2.6 :")));
        assertTrue(dialogText(), dialogText().contains("\nتغییرات نسخۀ 2.2.7 :\nبهبود پخش آنلاین\n"));
        assertFalse(dialogText().contains("2.2.10"));
        // Showing the changelog records the installed version as the last one seen.
        assertEquals("2.2.7", prefs().getString("lastVersion", ""));
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        // Back to the file with no newer version.
        Constant.Update_log_URL = Constant.BASE_URL + "/app/update.json";

        about.findViewById(R.id.update_btn).performClick();
        // With no newer version the update button only shows a toast.
        assertTrue(Device.waitFor(() -> ShadowToast.getLatestToast() != null));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Constant.Update_log_URL = Constant.BASE_URL + "/app/update-2.3.0.json";
        about.findViewById(R.id.update_btn).performClick();
        // A newer version opens a dialog that shows its number in Persian digits.
        assertTrue(Device.waitFor(() -> dialogText().contains("۲.۳.۰")));
        // The device's download manager: it numbers downloads from 1 (Robolectric's from 0), fetches, stores, reports.
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Takes id 0, so the app's own download gets id 1, as it would on a device.
        dm.enqueue(new DownloadManager.Request(Uri.parse(Constant.BASE_URL)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Robolectric does not perform downloads, so the test reads the queued request, writes the
        // file to its destination itself and marks it successful.
        DownloadManager.Request request = shadowOf(dm).getRequest(1);
        assertEquals(Constant.App_URL, shadowOf(request).getUri().toString());
        File apk = new File(shadowOf(request).getDestination().getPath());
        apk.getParentFile().mkdirs();
        try (InputStream in = new URL(Constant.App_URL).openStream()) {
            Files.write(apk.toPath(), in.readAllBytes());
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Announces completion for id 1; the app's receiver then starts the installer.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        Intent install = started(Intent.class);
        // The installer intent carries the APK MIME type and a FileProvider content URI.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.bridenia.fileprovider/downloads/mediagallery.apk", install.getDataString());
    }

    @Test
    public void updateRulesMinorOnceMandatoryOfflineCachedChangelog() throws Exception {
        Device.setUp(true);
        // The installed version was already seen, so only the minor update can open a dialog.
        prefs().edit().putString("lastVersion", "2.2.7").commit();
        // A minor update is offered the first time it is seen.
        Constant.Update_log_URL = Constant.BASE_URL + "/app/update-2.2.8.json";
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Device.waitFor(() -> dialogText().contains("۲.۲.۸")));
        ShadowDialog.getLatestDialog().dismiss();
        // Clearing the stored changelog lets the next start show whether it was fetched again.
        prefs().edit().remove("updateLog").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The changelog is fetched and stored again, yet the same minor update does not open a
        // dialog twice.
        assertTrue(Device.waitFor(() -> prefs().contains("updateLog")));
        assertEquals("", dialogText());
        Constant.Update_log_URL = Constant.BASE_URL + "/app/update-2.2.10.json";
        // A different minor version opens a dialog again.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Device.waitFor(() -> dialogText().contains("۲.۲.۱۰")));
        ShadowDialog.getLatestDialog().dismiss();

        Constant.Update_log_URL = Constant.BASE_URL + "/app/update-3.0.0.json";
        // A major version makes the update mandatory.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Device.waitFor(() -> dialogText().contains("۳.۰.۰")));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The mandatory dialog cannot be cancelled, and its negative button closes the app.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Device.waitFor(main::isFinishing));

        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // Turns the network off after the activity is built, so only the button's check sees it.
        Device.setUp(false);
        about.findViewById(R.id.update_btn).performClick();
        assertEquals("جهت بررسی نسخۀ جدید باید به اینترنت متصل باشید", ShadowToast.getTextOfLatestToast());

        // An unreachable address, so the changelog shown next comes from the stored copy.
        Constant.Update_log_URL = "http://127.0.0.1:1/app/update.json";
        about.findViewById(R.id.version_lbl).performClick();
        assertTrue(Device.waitFor(() -> dialogText().contains("تغییرات نسخۀ 2.2.6 :")));
        // The offline changelog leaves the last seen version unchanged.
        assertEquals("2.2.7", prefs().getString("lastVersion", ""));
    }

    @Test
    public void syncSendsLogsAndProfileAndAppliesTheHistoryOnAFreshDevice() throws Exception {
        Device.setUp(true);
        loadBaseInfo();
        // A user of its own, so the server history this test reads back is only what it sends.
        String phone = newUser();
        JSONObject user = new JSONObject(prefs().getString("user", "{}")).put("AliasName", "همگام").put("City", "یزد");
        // changeUserData marks the profile as changed so the sync sends it.
        prefs().edit().putString("user", user.toString()).putBoolean("changeUserData", true).commit();
        SettingsDto settings = SettingsDto.getSetting(app);
        settings.setDownloadViaWifi(true);
        // The change date is what marks the settings as newer than the server's.
        settings.setLastChangeDate(System.currentTimeMillis());
        SettingsDto.saveSettings(app, settings);
        Media media = MediaRO.getMedia(2);
        MediaRO.like(media);
        Speaker.follow(media.getSpeaker());
        // A like, a follow and a track-list entry each create an action log waiting to be sent.
        TrackListRO.AddMediaToTrackList(app, "سفر", 2);

        // Starts the sync in the background; the waits below observe its effects.
        UtilMedia.syncData(app);
        try (Realm realm = Realm.getDefaultInstance()) {
            // Every action log is marked as sent once the server accepts it.
            assertTrue(Device.waitFor(() -> realm.where(ActionLogRO.class).equalTo("sendToServer", false).count() == 0));
            assertTrue(realm.where(ActionLogRO.class).count() >= 4);
        }
        // The flag is cleared after the profile upload, and logging in again returns the new alias
        // from the server.
        assertTrue(Device.waitFor(() -> !prefs().getBoolean("changeUserData", true)));
        assertEquals("همگام", verify(phone).getString("AliasName"));

        // The same user on a device that has none of it yet.
        try (Realm realm = Realm.getDefaultInstance()) {
            // Deletes the sent logs and the track list, and undoes the like and follow in one
            // transaction, so the device holds none of the history.
            realm.beginTransaction();
            realm.where(ActionLogRO.class).findAll().deleteAllFromRealm();
            realm.where(TrackListRO.class).findAll().deleteAllFromRealm();
            realm.where(MediaRO.class).equalTo("id", 2).findFirst().setLikeByCurrentUser(false);
            realm.where(SpeakerRO.class).equalTo("id", media.getSpeaker().getId()).findFirst().setFollowByCurrentUser(false);
            realm.commitTransaction();
        }
        // Without stored settings the sync takes the server's.
        prefs().edit().remove("settings").commit();
        UtilMedia.syncData(app);
        // The second sync rebuilds the track list, like, follow and settings from the server.
        assertTrue(Device.waitFor(() -> TrackListRO.GetTrackListContainMedia(2).contains("سفر")));
        assertTrue(MediaRO.getMedia(2).isLikeByCurrentUser());
        try (Realm realm = Realm.getDefaultInstance()) {
            assertTrue(realm.where(SpeakerRO.class).equalTo("id", media.getSpeaker().getId()).findFirst().isFollowByCurrentUser());
        }
        assertTrue(SettingsDto.getSetting(app).isDownloadViaWifi());
    }

    @Test
    public void startUpDeletesStaleCacheMovesTheLegacyFolderAndStartsServices() throws Exception {
        Device.setUp(true);
        File cache = new File(ProxyCacheFactory.getCacheDirVideoCache(app));
        // The start-up work of the app's creation before this test (it makes the folder) is over.
        assertTrue(Device.waitFor(() -> cache.exists() && Thread.getAllStackTraces().values().stream().noneMatch(t -> Arrays.toString(t).contains("MyAppInit"))));
        // Cached media files named 3 and 4.download, a fresh one named 5 and a file named notes.
        File stale = new File(cache, "3"), partial = new File(cache, "4.download"), fresh = new File(cache, "5"), other = new File(cache, "notes");
        for (File f : new File[]{stale, partial, fresh, other}) {
            Files.write(f.toPath(), new byte[]{1});
            // Every file except the fresh one is given an access time 8 days old.
            if (f != fresh) Files.setAttribute(f.toPath(), "lastAccessTime", FileTime.fromMillis(System.currentTimeMillis() - 8 * DAY));
        }
        // Points the stored cache path at the cache folder so start-up moves it to the default
        // media folder. The fetch date is set to 1 so that start-up leaves it alone.
        prefs().edit().putString("cacheFilesPath", cache.getPath()).putLong(Constant.prefLastDateOfFetchingBaseInfoKey, 1).commit();
        // Opening the database here runs any migration now, outside the timed start-up.
        Realm.getDefaultInstance().close(); // the stored database is at the current version

        // The device's file system gives access times (Robolectric's leaves them at 0).
        Os os = Libcore.getOs();
        // Replaces the OS layer only if it is still the one just read.
        Libcore.compareAndSetOs(os, new ForwardingOs(os) {
            @Override
            public StructStat lstat(String path) throws ErrnoException {
                StructStat s = super.lstat(path);
                long atime = 0;
                try {
                    // Reads the real access time from the host file system in seconds, the unit
                    // StructStat holds; on failure it stays 0.
                    atime = Files.readAttributes(new File(path).toPath(), BasicFileAttributes.class).lastAccessTime().to(TimeUnit.SECONDS);
                } catch (IOException ignored) {
                }
                // Every field but the access time is copied from the original result.
                return new StructStat(s.st_dev, s.st_ino, s.st_mode, s.st_nlink, s.st_uid, s.st_gid, s.st_rdev, s.st_size, atime, s.st_mtime, s.st_ctime, s.st_blksize, s.st_blocks);
            }
        });
        try {
            // Runs the application's start-up again, this time with real access times.
            app.onCreate();
            assertEquals(1, prefs().getLong(Constant.prefLastDateOfFetchingBaseInfoKey, 0)); // so its media info is not fetched anew
            // The stale file and the partial download are deleted once older than their limit.
            assertTrue(Device.waitFor(() -> !stale.exists() && !partial.exists()));
            // The fresh file stays, and so does the file whose name is not a media file.
            assertTrue(fresh.exists() && other.exists());
        } finally {
            // Puts the original OS back even if an assertion fails.
            Libcore.os = os;
        }
        // The stored cache path ends up at the default media folder, which shows the legacy folder
        // was moved.
        assertTrue(Device.waitFor(() -> ProxyCacheFactory.getDefaultMediaFolderPath(app).getPath().equals(prefs().getString("cacheFilesPath", ""))));

        Robolectric.buildActivity(MainActivity.class).setup();
        // The main screen starts the notification service and builds the search engine.
        assertEquals(KillNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(MainActivity.searchEngine);
    }

    @Test
    public void backTwiceWithinThreeSecondsLeavesTheApp() {
        Device.setUp(true);
        Device.signedUp();
        loadBaseInfo();
        MainActivity main = launchMain();
        // Back is tested from the settings tab.
        main.findViewById(R.id.navigation_settings).performClick();
        // The first back only shows the exit prompt.
        main.onBackPressed();
        assertEquals("برای خروج مجدداً کلید بازگشت را بزنید", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Moves the looper's clock past the three-second window.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        // Outside the window this back counts as a new first press, so the app stays open.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // A second press within the window finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
