package com.bridenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bridenia.Api.ApiService;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.DataModel.RealmDTO.TrackListRO;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.UtilMedia;
import com.bridenia.View.activities.AboutUsActivity;
import com.bridenia.View.activities.AppIntroActivity;
import com.bridenia.View.activities.LoginActivity;
import com.bridenia.View.activities.MainActivity;
import com.bridenia.View.activities.SalesPlanActivity;
import com.bridenia.View.activities.SplashActivity;
import com.bridenia.View.activities.UserProfileActivity;
import com.chaos.view.PinView;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.textfield.TextInputLayout;

import io.realm.Realm;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Jobs 3-7: intro slides, onboarding highlights, log in with an SMS code, log out, edit the profile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountTest {
    private static final File SCREENS = new File("target/screens");
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);

    private static String newPhone() {
        return String.format("0935%07d", new Random().nextInt(10_000_000));
    }

    /** The code the server "sent" to the phone: its line in the SMS log. */
    private static String smsCode(String phone) {
        Path log = Path.of(System.getenv().getOrDefault("SMS_LOG", "target/server/sms.log"));
        String[] code = {null};
        Device.waitFor(() -> {
            try {
                for (String line : Files.readAllLines(log))
                    if (line.startsWith(phone + " ")) code[0] = line.substring(phone.length() + 1).trim();
            } catch (Exception ignored) {
            }
            return code[0] != null;
        });
        return code[0];
    }

    /** Logs the phone in through the app's server client: the server's answer to the code. */
    private JSONObject serverUser(String phone) {
        ApiService api = new ApiService(app);
        JSONObject[] user = {null};
        api.loginOrRegister((ok, r) -> api.verifyUser((ok1, r1) -> user[0] = r1, phone, smsCode(phone)), phone);
        Device.waitFor(() -> user[0] != null);
        return user[0];
    }

    /** Runs the splash until it moves on: the base info (and the `jobs`) are stored. */
    private void loadBaseInfo() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Device.waitFor(() -> shadowOf(app).getNextStartedActivity() != null);
    }

    private static View find(View v, Predicate<View> wanted) {
        if (wanted.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), wanted);
                if (found != null) return found;
            }
        return null;
    }

    private static View withText(View root, String text) {
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown());
    }

    private static Rect onScreen(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
    }

    private static List<TapTargetView> highlights(Activity a) {
        List<TapTargetView> list = new ArrayList<>();
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof TapTargetView) list.add((TapTargetView) decor.getChildAt(i));
        return list;
    }

    /** Waits for the highlight to open, then taps its target; gives the highlighted rectangle. */
    private static Rect tapHighlight(Activity a) throws Exception {
        assertTrue(Device.waitFor(() -> highlights(a).size() == 1));
        TapTargetView view = highlights(a).get(0);
        Device.waitFor(() -> animationsDone(view));
        var field = TapTargetView.class.getDeclaredField("targetBounds");
        field.setAccessible(true);
        Rect target = new Rect((Rect) field.get(view));
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, target.exactCenterX(), target.exactCenterY(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, target.exactCenterX(), target.exactCenterY(), 0));
        assertTrue(Device.waitFor(() -> !highlights(a).contains(view)));
        return target;
    }

    private static boolean animationsDone(TapTargetView view) {
        try {
            var field = TapTargetView.class.getDeclaredField("isInteractable");
            field.setAccessible(true);
            return field.getBoolean(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void introShowsFiveSlidesDoneStoresAndOpensMainSkipOnlyOpensMain() {
        Device.setUp(true);
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        prefs.edit().putInt("showViewIntroStatus", 10).commit();
        about.findViewById(R.id.show_update_log_btn).performClick();
        assertEquals(AppIntroActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, prefs.getInt("showViewIntroStatus", -1));

        AppIntroActivity intro = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
        View root = intro.getWindow().getDecorView();
        ViewPager2 pager = (ViewPager2) find(root, v -> v instanceof ViewPager2);
        assertEquals(5, pager.getAdapter().getItemCount());
        StringBuilder titles = new StringBuilder();
        for (int slide = 0; slide < 5; slide++) {
            shadowOf(intro.getMainLooper()).idle();
            View page = ((RecyclerView) pager.getChildAt(0)).getLayoutManager().findViewByPosition(pager.getCurrentItem());
            assertNotNull(((ImageView) page.findViewById(R.id.intro_image)).getDrawable());
            titles.append(((TextView) page.findViewById(R.id.intro_title)).getText()).append('\n');
            if (slide < 4) withText(root, "بعدی").performClick();
        }
        assertTrue(titles.toString(), titles.toString().contains("علامت قفل"));
        assertTrue(titles.toString().contains("علامت فلش و درصد"));
        assertTrue(titles.toString().contains("پخش زنده جلسات"));
        assertNull(withText(root, "بعدی"));
        withText(root, "پایان").performClick();
        assertTrue(prefs.getBoolean("isShowAppIntro", false));
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());

        prefs.edit().remove("isShowAppIntro").commit();
        AppIntroActivity again = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
        withText(again.getWindow().getDecorView(), "رد کردن").performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs.contains("isShowAppIntro"));
    }

    @Test
    public void highlightsShowOnFirstVisitThenTheCreditOnceSignedUpThenThePermissionRequest() throws Exception {
        Device.setUp(true);
        loadBaseInfo();
        // As left by an app closed while the walkthrough showed.
        prefs.edit().putBoolean("lockViewIntroStatus", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Device.waitFor(() -> highlights(main).size() == 1));
        Device.waitFor(() -> animationsDone(highlights(main).get(0)));
        assertTrue(prefs.getBoolean("lockViewIntroStatus", false));
        Device.screenshot(main, new File(SCREENS, "account-highlight-login.png"));

        Rect control = onScreen(withText(main.getWindow().getDecorView(), "ورود"));
        Rect title = onScreen(withText(main.getWindow().getDecorView(), main.getString(R.string.app_name)));
        assertTrue(title + " beside " + control, title.width() > 0 && title.right <= control.left);
        Rect highlighted = tapHighlight(main);
        assertTrue(highlighted + " holds " + control, highlighted.contains(control.centerX(), control.centerY()));
        for (int i = 0; i < 3; i++) tapHighlight(main);
        assertTrue(Device.waitFor(() -> prefs.getInt("showViewIntroStatus", 0) == 1));
        assertFalse(prefs.getBoolean("lockViewIntroStatus", true));

        Device.signedUp();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(highlighted, tapHighlight(again));
        assertTrue(Device.waitFor(() -> prefs.getInt("showViewIntroStatus", 0) == 10));
        assertTrue(highlights(again).isEmpty());

        // Stage 10 asks for all-files access, which this device has not granted.
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(highlights(third).isEmpty());
        Intent request = null;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(i.getAction())) request = i;
        assertNotNull(request);
    }

    @Test
    public void logInWithThePhoneAndTheSmsCode() throws Exception {
        Device.setUp(true);
        loadBaseInfo();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(withText(main.get().getWindow().getDecorView(), "ورود"));
        main.pause();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String phone = newPhone();
        ((EditText) login.findViewById(R.id.phone)).setText(phone);
        login.findViewById(R.id.login).performClick();
        String code = smsCode(phone);
        assertNotNull(code);
        PinView pin = login.findViewById(R.id.firstPinView);
        assertTrue(pin.isShown());
        Device.screenshot(login, new File(SCREENS, "account-login-code.png"));

        for (char digit : code.toCharArray()) pin.append(String.valueOf(digit));
        assertTrue(Device.waitFor(login::isFinishing));
        assertTrue(prefs.getBoolean("hasSignedUp", false));
        assertEquals(phone, UserClient.getUserClient(app).getPhoneNumber());
        assertTrue(ShadowToast.showedToast("خوش آمدید"));
        assertTrue(ShadowToast.showedToast("همگام‌سازی اطلاعات با موفقیت انجام شد"));
        assertTrue(Device.waitFor(() -> prefs.getLong(Constant.prefLastDateOfFetchingBaseInfoKey, 0) > 0));

        // Back on the main screen the bar's control is the credit, which opens the plans.
        main.resume();
        View decor = main.get().getWindow().getDecorView();
        assertNull(withText(decor, "ورود"));
        shadowOf(app).clearNextStartedActivities();
        withText(decor, "۰").performClick();
        assertEquals(SalesPlanActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMalformedNumberAndAWrongCodeAreRefused() {
        Device.setUp(true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phoneView = login.findViewById(R.id.phone);
        phoneView.setText("091212345");
        login.findViewById(R.id.login).performClick();
        assertEquals("لطفا شماره همراه خود را به شکل صحیح وارد کنید", ShadowToast.getTextOfLatestToast());
        assertTrue(phoneView.isShown());

        String phone = newPhone();
        phoneView.setText(phone);
        login.findViewById(R.id.login).performClick();
        String wrong = "0000".equals(smsCode(phone)) ? "1111" : "0000";
        PinView pin = login.findViewById(R.id.firstPinView);
        pin.setText(wrong);
        assertTrue(Device.waitFor(() -> "کد وارد شده اشتباه است. لطفاً مجدداً تلاش بفرمایید".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("", pin.getText().toString());
        assertTrue(pin.isShown());
        assertFalse(login.isFinishing());
        assertFalse(prefs.getBoolean("hasSignedUp", false));
    }

    @Test
    public void logOutClearsTheUserActionLogsAndPlaylists() {
        Device.setUp(true);
        Device.signedUp();
        loadBaseInfo();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(withText(main.get().getWindow().getDecorView(), "۰"));
        main.pause();
        TrackListRO.AddMediaToTrackList(app, "لیست پخش من", 1);
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        UtilMedia.syncData(app); // the server then holds the page-open log as the user's history
        try (Realm realm = Realm.getDefaultInstance()) {
            assertTrue(Device.waitFor(() -> realm.where(ActionLogRO.class).equalTo("targetTypeDesc", "Application").equalTo("sendToServer", false).count() == 0));
        }
        profile.findViewById(R.id.user_logout_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        long answered = System.currentTimeMillis() + 2000;
        Device.waitFor(() -> System.currentTimeMillis() > answered);
        assertTrue(profile.isFinishing());
        assertEquals("{}", prefs.getString("user", null));
        assertFalse(prefs.getBoolean("hasSignedUp", true));
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(0, realm.where(ActionLogRO.class).count());
            assertEquals(0, realm.where(TrackListRO.class).count());
        }
        main.resume();
        assertNotNull(withText(main.get().getWindow().getDecorView(), "ورود"));
    }

    /** Taps the label in the dropdown's popup list. */
    private static void pick(AutoCompleteTextView dropdown, String label) {
        dropdown.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWindowManagerImpl windows = Shadow.extract(dropdown.getContext().getSystemService(Context.WINDOW_SERVICE));
        ListView list = (ListView) find(windows.getViews().get(windows.getViews().size() - 1), v -> v instanceof ListView);
        for (int i = 0; i < list.getCount(); i++)
            if (label.equals(list.getItemAtPosition(i))) list.performItemClick(list.getChildAt(i), i, i);
        assertEquals(label, dropdown.getText().toString());
    }

    @Test
    public void editTheProfileStoresItAndTheServerHoldsIt() throws Exception {
        Device.setUp(true);
        loadBaseInfo();
        String phone = newPhone();
        prefs.edit().putString("user", serverUser(phone).toString()).putBoolean("hasSignedUp", true).commit();
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        ((EditText) profile.findViewById(R.id.user_name_val)).setText("مریم");
        ((EditText) profile.findViewById(R.id.user_city_val)).setText("اصفهان");
        ((EditText) profile.findViewById(R.id.user_year_val)).setText("1370");
        profile.findViewById(R.id.rd_female).performClick();
        profile.findViewById(R.id.rd_married).performClick();
        pick(profile.findViewById(R.id.user_edu_sel), "کارشناسی ارشد");
        pick(profile.findViewById(R.id.user_job_sel), "دانشجو");
        profile.getWindow().getDecorView().jumpDrawablesToCurrentState();
        Device.screenshot(profile, new File(SCREENS, "account-profile.png"));

        profile.findViewById(R.id.user_save_btn).performClick();
        assertTrue(profile.isFinishing());
        UserClient stored = UserClient.getUserClient(app);
        assertEquals("مریم", stored.getAliasName());
        assertEquals("اصفهان", stored.getCity());
        assertEquals(Integer.valueOf(1370), stored.getBirthYear());
        assertFalse(stored.getMale());
        assertTrue(stored.getMarried());
        assertEquals("MasterDegree", stored.getEducationalDegree());
        assertEquals(Integer.valueOf(1), stored.getJobTypeId());

        JSONObject[] server = {null};
        assertTrue(Device.waitFor(() -> "مریم".equals((server[0] = serverUser(phone)).optString("AliasName"))));
        assertEquals("اصفهان", server[0].getString("City"));
        assertEquals(1370, server[0].getInt("BirthYear"));
        assertFalse(server[0].getBoolean("IsMale"));
        assertTrue(server[0].getBoolean("IsMarried"));
        assertEquals("MasterDegree", server[0].getString("EducationalDegree"));
        assertEquals(1, server[0].getInt("JobTypeId"));
        assertFalse(prefs.getBoolean("changeUserData", false));
    }

    @Test
    public void aBirthYearOutsideTheRangeShowsItsErrorAndTheOldYearStays() {
        Device.setUp(true);
        Device.signedUp();
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        TextInputLayout year = profile.findViewById(R.id.user_year);
        assertNull(year.getError());
        ((EditText) profile.findViewById(R.id.user_year_val)).setText("1450");
        assertEquals("عدد وارد شده برای سال تولد صحیح نیست.", year.getError().toString());
        assertFalse(profile.hasChange());
        profile.findViewById(R.id.user_save_btn).performClick();
        assertTrue(profile.isFinishing());
        assertEquals(Integer.valueOf(1365), UserClient.getUserClient(app).getBirthYear());
    }
}
