/*
 * Drives the app under Robolectric through search, filters, the message inbox, push messages, the
 * support form and the contact rows. It asserts on visible text, started intents, shared
 * preferences, Realm rows and the server's log. Most tests begin with main(), which prepares a
 * device with a network, marks the intro as seen, runs the splash screen and opens MainActivity
 * once the search index answers. Helpers find a view by its exact visible text and click its
 * nearest clickable ancestor, read the next started intent, and count adapter rows or unread
 * messages. Screenshots are written under target/screens.
 */
package com.bridenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.bridenia.DataModel.RealmDTO.MessageRO;
import com.bridenia.Notification.MyFirebaseMessagingService;
import com.bridenia.Utility.Constant;
import com.bridenia.View.activities.AboutUsActivity;
import com.bridenia.View.activities.InboxMessageActivity;
import com.bridenia.View.activities.LoginActivity;
import com.bridenia.View.activities.MainActivity;
import com.bridenia.View.activities.SearchActivity;
import com.bridenia.View.activities.SendCommentActivity;
import com.bridenia.View.activities.SplashActivity;
import com.bridenia.View.fragments.FilterTabFragment;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.messaging.RemoteMessage;

import io.realm.Realm;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Jobs 19, 20 and 32-35: text search, filters, the inbox, push messages, writing to the developers, contact rows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchInboxTest {
    /** The server stand-in's log (stubs/server/with-server.sh writes it; SERVER_LOG names another server's). */
    private static final File SERVER_LOG = new File(System.getenv().getOrDefault("SERVER_LOG", "target/server/server.log"));

    /**
     * The same preferences file the app reads, named by Constant.PreferencesKey; tests both seed
     * it and assert on what the app wrote there.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
    }

    /**
     * Polls until the application records a started activity and returns that intent.
     * getNextStartedActivity removes the intent it returns, so each call consumes one start. The
     * one-element array lets the lambda hand the value out.
     */
    private static Intent next() {
        Intent[] next = new Intent[1];
        Device.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Fails unless the next started intent targets the given class, then builds that activity from
     * the same intent so its extras reach it, and runs it through setup.
     */
    private static <T extends Activity> T open(Class<T> type) {
        Intent intent = next();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Device.waitFor(() -> true);
        return activity;
    }

    /** The app started from its launcher after the intro was seen, on its home tab with the search index loaded. */
    private static MainActivity main() {
        // The true flag gives the device a network; the offline cases elsewhere pass false.
        Device.setUp(true);
        // With isShowAppIntro set, the splash opens MainActivity rather than the intro, as
        // StartTest shows. lastVersion is seeded with the value the app itself writes back in the
        // push test.
        prefs().edit().putBoolean("isShowAppIntro", true).putInt("showViewIntroStatus", 10).putString("lastVersion", "2.2.7").commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        MainActivity main = open(MainActivity.class);
        // Waits until the index returns at least one key for a one-letter prefix, so the searches
        // below run against a loaded index.
        Device.waitFor(() -> !MainActivity.searchEngine.getKeyStartWith("ک", 1).isEmpty());
        return main;
    }

    private static void shot(Activity a, String name) throws Exception {
        Device.screenshot(a, new File("target/screens/" + name + ".png"));
    }

    /**
     * Depth-first search from v for the first visible view of the given type. With text null any
     * such view matches; otherwise it must be a TextView whose text equals text exactly. A view
     * that is not VISIBLE is skipped with its whole subtree, so views on hidden screens never
     * match. Returns null when nothing matches.
     */
    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(v) && (text == null || v instanceof TextView && text.contentEquals(((TextView) v).getText())))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, text);
                if (t != null) return t;
            }
        return null;
    }

    /** Taps the visible text, that is its nearest clickable view. */
    private static void tap(Activity a, String text) {
        tap(a.getWindow().getDecorView(), text);
    }

    private static void tap(View root, String text) {
        // Fails with the text itself as the message when no visible view shows it. The walk up the
        // parents then finds the view that actually receives the click.
        View v = find(root, TextView.class, text);
        assertNotNull(text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        // Device.waitFor with a condition that is already true. It follows each action, as
        // elsewhere in these tests, so its settling runs before the caller's asserts.
        Device.waitFor(() -> true);
    }

    /**
     * Tests match substrings such as a title, a newline, then a body, so they depend on the order
     * and separators that Device.texts produces.
     */
    private static String screen(Activity a) {
        return Device.texts(a.getWindow().getDecorView());
    }

    /**
     * Counts adapter items rather than laid-out children, so rows scrolled off screen still count.
     */
    private static int rows(Activity a, int recycler) {
        return ((RecyclerView) a.findViewById(recycler)).getAdapter().getItemCount();
    }

    /**
     * Unread messages are those whose check flag is false. try-with-resources closes the Realm
     * instance opened on this thread.
     */
    private static long unread() {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(MessageRO.class).equalTo("check", false).count();
        }
    }

    /**
     * Builds each suggestion row from the SearchView's adapter and returns the first whose
     * search_item text matches exactly, or null. Rows are built with a null convertView, so they
     * are fresh views, not the ones on screen.
     */
    private static View suggestion(SearchView box, String text) {
        CursorAdapter adapter = box.getSuggestionsAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, box);
            if (text.contentEquals(((TextView) row.findViewById(R.id.search_item)).getText())) return row;
        }
        return null;
    }

    /**
     * Returns the resource id the row's drawable was created from. The tests use it to tell index
     * keys (search icon) from past searches (history icon).
     */
    private static int icon(View suggestion) {
        return shadowOf(((ImageView) suggestion.findViewById(R.id.search_image)).getDrawable()).getCreatedFromResId();
    }

    /**
     * A typed prefix suggests index keys. Choosing one opens SearchActivity with three ranked
     * tracks and stores the word as the only history entry. A later prefix also lists that past
     * search, and an empty submitted query opens nothing.
     */
    @Test
    public void searchBoxSuggestsIndexKeysAndHistoryAndSubmitShowsRankedTracks() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.action_search).performClick();
        SearchView box = find(main.getWindow().getDecorView(), SearchView.class, null);
        // With submit false the query only fills the box, so suggestions update without starting a
        // search.
        box.setQuery("کمی", false);
        Device.waitFor(() -> true);
        View key = suggestion(box, "کمیل");
        assertEquals(R.drawable.ic_search_white_32dp, icon(key));
        shot(main, "19-suggestions");

        key.performClick();
        SearchActivity results = open(SearchActivity.class);
        assertTrue(screen(results).contains("نتایج جستجو برای 'کمیل'"));
        assertEquals(3, rows(results, R.id.recyclerView_trackInfo));
        assertTrue(screen(results).contains("شرح دعای کمیل - جلسه ۱"));
        assertFalse(screen(results).contains("تفسیر سوره یس"));
        shot(results, "19-results");
        // History is stored as a JSON array string under searchHistory.
        assertEquals("[\"کمیل\"]", prefs().getString("searchHistory", null));

        main.findViewById(R.id.action_search).performClick();
        box = find(main.getWindow().getDecorView(), SearchView.class, null);
        box.setQuery("تفس", false);
        assertEquals(R.drawable.ic_search_white_32dp, icon(suggestion(box, "تفسیر")));
        // The earlier word does not start with the new prefix, yet it is still suggested, marked
        // by the history icon.
        assertEquals(R.drawable.ic_history, icon(suggestion(box, "کمیل")));
        box.setQuery("", true);
        // Null means no activity was started since the last read, so the empty query was ignored.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Seven searches with one repeat. History keeps five words, oldest first: a repeat moves to
     * the end and the oldest word drops. Trace: a through e fill five slots, f drops a, and the
     * second c moves from after b to the end, leaving b,d,e,f,c.
     */
    @Test
    public void historyKeepsTheFiveNewestSearchesAndAnUnknownWordFindsNothing() {
        main();
        Context context = RuntimeEnvironment.getApplication();
        for (String q : new String[]{"a", "b", "c", "d", "e", "f", "c"})
            SearchActivity.AddSearchItemToHistoryLog(context, q, true);
        assertEquals("[\"b\",\"d\",\"e\",\"f\",\"c\"]", prefs().getString("searchHistory", null));
        // The entry's value counts the leading items that come from the index; the items after
        // them are history.
        Map.Entry<List<String>, Integer> items = SearchActivity.getSearchItems(context, "اخلا");
        assertTrue(items.getKey().subList(0, items.getValue()).contains("اخلاق"));
        // The word of three titles ranks above each whole title that starts with it.
        assertEquals("شرح", SearchActivity.getSearchItems(context, "شرح").getKey().get(0));
        // History follows the index items newest first, the reverse of the stored order.
        assertEquals(List.of("c", "f", "e", "d", "b"), items.getKey().subList(items.getValue(), items.getKey().size()));
        // A word absent from the index gives an empty media list rather than null.
        assertTrue(MainActivity.searchEngine.searchInMedia("ناموجود", 100).getMediaList().isEmpty());
    }

    /**
     * Advanced search starts with eight tracks under seven tabs. Two labels in one tab widen the
     * match to six tracks, and a label in a second tab narrows it to four. Clearing restores
     * eight, and tabs with no shared track give zero.
     */
    @Test
    public void filterTabsNarrowTheListUnionInsideATabIntersectionAcrossTabsAndBackClosesTheSheetFirst() throws Exception {
        MainActivity main = main();
        tap(main, "جستجوی پیشرفته");
        assertEquals(8, rows(main, R.id.recyclerView_filter_media_items));
        for (String tab : new String[]{"سخنران", "مناسبت", "برچسب", "موضوع", "نوع محتوا", "سال", "آلبوم"})
            assertNotNull(tab, find(main.findViewById(R.id.filter_tabs), TextView.class, tab));
        shot(main, "20-filter");

        View sheet = main.findViewById(R.id.bottom_sheet);
        // The sheet is open, so this back press only collapses it; the missing toast shows it was
        // not taken as an exit press.
        main.onBackPressed();
        Device.waitFor(() -> true);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(sheet).getState());
        assertNull(ShadowToast.getLatestToast());

        tap(sheet, "استاد حسن کریمی");
        tap(sheet, "استاد علی رضایی");
        tap(sheet, "اعمال فیلتر");
        assertEquals(6, rows(main, R.id.recyclerView_filter_media_items));
        tap(sheet, "مناسبت");
        // Checks that these two labels appear next to each other, in this order, in the occasion
        // tab.
        assertTrue(screen(main).contains("محرم\nنامشخص\n"));
        tap(sheet, "ماه رمضان");
        tap(sheet, "اعمال فیلتر");
        assertEquals(4, rows(main, R.id.recyclerView_filter_media_items));
        shot(main, "20-filtered");
        tap(sheet, "سال");
        // Year labels are listed in ascending order.
        assertTrue(screen(main).contains("1402\n1403\n"));
        tap(sheet, "حذف فیلترها");
        assertEquals(8, rows(main, R.id.recyclerView_filter_media_items));
        // Tabs whose selections share no track leave nothing, whatever a later tab selects.
        for (String label : new String[]{"سخنران", "دکتر مهدی احمدی", "مناسبت", "محرم", "سال", "1403", "اعمال فیلتر"})
            tap(sheet, label);
        assertEquals(0, rows(main, R.id.recyclerView_filter_media_items));

        main.onBackPressed();
        // With the sheet already collapsed, back now shows the exit confirmation toast.
        assertEquals("برای خروج مجدداً کلید بازگشت را بزنید", ShadowToast.getTextOfLatestToast());

        // A tab without labels has one column.
        FilterTabFragment none = FilterTabFragment.newInstance(new ArrayList<>());
        main.getSupportFragmentManager().beginTransaction().add(R.id.container, none).commitNow();
        // The span count is read from the layout manager of the fragment's own list.
        assertEquals(1, ((StaggeredGridLayoutManager) ((RecyclerView) none.requireView().findViewById(R.id.recyclerView_filter_items)).getLayoutManager()).getSpanCount());
    }

    /**
     * A notification payload is posted on the mediagallery channel, with its title and text and a
     * tap intent for MainActivity, and nothing is stored. A data payload is stored as an unread
     * MessageRO. A new token leads the app to write back lastVersion and set the topic flag.
     */
    @Test
    public void pushNotificationIsPostedDataBecomesAnUnreadMessageAndANewTokenReachesTheServer() throws Exception {
        Device.setUp(true);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(Map.of(), new RemoteMessage.Notification("جلسه جدید", "امشب ساعت ۹")));
        // Reads the notification that was posted with id 0.
        Notification n = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("mediagallery", n.getChannelId());
        assertEquals("جلسه جدید", shadowOf(n).getContentTitle());
        assertEquals("امشب ساعت ۹", shadowOf(n).getContentText());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // No unread message exists yet, so a notification-only payload is not stored.
        assertEquals(0, unread());

        // A null notification with title, body and imageUrl in the data map takes the
        // stored-message path.
        service.onMessageReceived(new RemoteMessage(Map.of("title", "خوش آمدید", "body", "متن پیام", "imageUrl", "http://127.0.0.1:8080/images/main_logo.png"), null));
        try (Realm realm = Realm.getDefaultInstance()) {
            MessageRO m = realm.where(MessageRO.class).findFirst();
            assertEquals("متن پیام", m.getBody());
            assertEquals("http://127.0.0.1:8080/images/main_logo.png", m.getImageUrl());
            assertFalse(m.isCheck());
        }

        main();
        // Start-up has already written both keys. Resetting them here means a later change can
        // only come from onNewToken.
        prefs().edit().putString("lastVersion", "0").putBoolean("isSetFcmDefaultTopic", false).commit();
        service.onNewToken("new-token");
        // waitFor returns the condition's final value, so the assert fails if the version never
        // comes back.
        assertTrue(Device.waitFor(() -> "2.2.7".equals(prefs().getString("lastVersion", null))));
        assertTrue(prefs().getBoolean("isSetFcmDefaultTopic", false));
    }

    /**
     * Three stored messages; on start the first unread one is shown and back closes it. The badge
     * and the inbox then count two unread, newest first. Opening one marks it read, and after a
     * restore its delete leaves two rows.
     */
    @Test
    public void inboxListsNewestFirstOpensAndMarksReadDeletesAndTheFirstUnreadOpensOnStart() throws Exception {
        Device.setUp(true);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        for (String title : new String[]{"پیام اول", "پیام دوم", "پیام سوم"}) {
            service.onMessageReceived(new RemoteMessage(Map.of("title", title, "body", "متن " + title), null));
            // Keeps the arrival times apart so the newest-first order is unambiguous.
            Thread.sleep(2);
        }
        MainActivity main = main();
        assertTrue(screen(main).contains("پیام اول\n"));
        // Three arrived and two remain unread, because showing the first one on start marked it
        // read.
        assertEquals(2, unread());
        shot(main, "34-first-unread");
        main.onBackPressed();
        Device.waitFor(() -> true);
        // Back closes the shown message without finishing MainActivity.
        assertFalse(main.isFinishing());
        assertFalse(screen(main).contains("پیام اول"));

        tap(main, "تنظیمات");
        assertEquals("2", ((TextView) main.findViewById(R.id.message_badge)).getText().toString());
        main.findViewById(R.id.message_item_layout).performClick();
        InboxMessageActivity inbox = open(InboxMessageActivity.class);
        assertTrue(screen(inbox).startsWith("پیام سوم\nمتن پیام سوم\n"));
        assertTrue(screen(inbox).contains("پیام دوم\nمتن پیام دوم\n"));
        assertTrue(screen(inbox).contains("صندوق پیام (2 پیام خوانده نشده)"));
        shot(inbox, "34-inbox");

        tap(inbox, "پیام دوم");
        // Opening a message marks it read, so two unread drop to one.
        assertEquals(1, unread());
        String message = Device.texts(inbox.findViewById(R.id.message_container));
        assertTrue(message, message.startsWith("پیام دوم\n") && message.endsWith("متن پیام دوم\n"));
        shot(inbox, "34-message");
        // Rebuilt after a rotation, the screen still shows the message and deletes it.
        Bundle state = new Bundle();
        // Saves the instance state and builds a new activity from it, as after a rotation.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(inbox, state);
        inbox = Robolectric.buildActivity(InboxMessageActivity.class).setup(state).get();
        Device.waitFor(() -> true);
        assertEquals(message, Device.texts(inbox.findViewById(R.id.message_container)));
        inbox.findViewById(R.id.delete_button).performClick();
        Device.waitFor(() -> true);
        // A fresh inbox reads storage again, which proves the delete was stored.
        InboxMessageActivity again = Robolectric.buildActivity(InboxMessageActivity.class).setup().get();
        assertEquals(2, rows(again, R.id.recyclerView_messageList));
        assertFalse(screen(again).contains("پیام دوم"));
    }

    /**
     * Counts successful POST /api/Message lines in the log. The test compares counts from before
     * and after sending, so lines from earlier runs do not matter.
     */
    private static long messagesPosted() throws Exception {
        return Files.readAllLines(SERVER_LOG.toPath()).stream().filter(l -> l.contains("\"POST /api/Message HTTP/1.1\" 200")).count();
    }

    /**
     * Without sign-up the support row opens LoginActivity with a toast. After sign-up, sending
     * empty text shows a prompt and keeps the screen open. With text, the screen finishes, a
     * success toast follows and the server logs one more POST. Offline, the screen shows the
     * connection message.
     */
    @Test
    public void messageToTheDevelopersNeedsSignUpAndTextAndReachesTheServer() throws Exception {
        MainActivity main = main();
        tap(main, "تنظیمات");
        tap(main, "ارتباط با ما");
        tap(main, "ارسال پیام به پشتیبانی");
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        assertNotNull(ShadowToast.getTextOfLatestToast());

        Device.signedUp();
        tap(main, "ارسال پیام به پشتیبانی");
        SendCommentActivity send = open(SendCommentActivity.class);
        tap(send, "ارسال پیام");
        assertTrue(screen(send).contains("لطفاً متن موردنظر خود را وارد بفرمایید"));
        assertFalse(send.isFinishing());

        long before = messagesPosted();
        ((EditText) send.findViewById(R.id.send_comment_txt)).setText("سلام، لطفاً جلسات بیشتری بگذارید");
        shot(send, "32-send");
        send.findViewById(R.id.send_comment_btn).performClick();
        // The screen finishes at once; the result of the send arrives later as a toast, hence the
        // wait.
        assertTrue(send.isFinishing());
        assertTrue(Device.waitFor(() -> "ارسال پیام با موفقیت انجام شد".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(messagesPosted() > before);

        Device.setUp(false);
        SendCommentActivity offline = Robolectric.buildActivity(SendCommentActivity.class).setup().get();
        assertTrue(screen(offline).contains("لطفاً اتصال به اینترنت خود را بررسی کنید"));
    }

    /**
     * The contact section in settings and the about screen open the same Telegram and WhatsApp
     * links with ACTION_VIEW intents.
     */
    @Test
    public void telegramAndWhatsAppRowsOpenTheirLinks() {
        MainActivity main = main();
        tap(main, "تنظیمات");
        tap(main, "ارتباط با ما");
        tap(main, "کانال تلگرام");
        Intent telegram = next();
        assertEquals(Intent.ACTION_VIEW, telegram.getAction());
        assertEquals("tg://resolve?domain=mediagallery", telegram.getDataString());
        tap(main, "واتس‌اپ");
        Intent whatsApp = next();
        assertEquals("https://wa.me/989120000000", whatsApp.getDataString());

        tap(main, "درباره ما");
        AboutUsActivity about = open(AboutUsActivity.class);
        about.findViewById(R.id.telegram_layout).performClick();
        // Each row's link must match the one read from the settings row.
        assertEquals(telegram.getDataString(), next().getDataString());
        about.findViewById(R.id.whatsapp_layout).performClick();
        assertEquals(whatsApp.getDataString(), next().getDataString());
    }
}
