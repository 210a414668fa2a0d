/*
 * Static helpers shared across the app: a device id kept in shared preferences, lenient UTC date
 * parsing, locale setup, stack-based log tags, MD5 hex hashing, sorting of maps and media lists,
 * and small UI actions. Several methods read the same preferences file named by
 * Constant.PreferencesKey, which ProxyCacheFactory also uses. No mutable state is held;
 * standardFormat is a fixed list of fallback patterns.
 */
package com.bridenia.Utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jaredrummler.android.device.DeviceName;
import com.bridenia.DataModel.ObjectModel.Media;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

public class Util {
    public final static String TAG = "Util";
    /**
     * Tried in this order by getDateTimeFromString after the requested pattern fails to parse.
     */
    private static final String[] standardFormat = {
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZ",
            "MM dd, yyyy h:mm:ss a"};

    /**
     * Joins manufacturer, device name, SDK level, Android release and ANDROID_ID with dashes and
     * stores the result under "devId". The replace turns each pair of spaces into one, so three
     * spaces become two.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    private static void saveDevId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        DeviceName.init(context);
        String id = Build.MANUFACTURER + "-" + DeviceName.getDeviceName().replace("  ", " ") + "-SDK" + Build.VERSION.SDK_INT + "-Android " + Build.VERSION.RELEASE + "-" + deviceId;
        editor.putString("devId", id);
        editor.apply();
    }

    /**
     * Creates the stored id through saveDevId on the first call, then returns it. The locally
     * built id is only getString's fallback and uses a different layout; because apply() updates
     * the in-memory preferences at once, the stored value is normally found.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getDeviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String id = Build.MANUFACTURER + "-" + "SDK" + Build.VERSION.SDK_INT + " (Android " + Build.VERSION.RELEASE + ")-" + deviceId;
        SharedPreferences sp = context.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
        if (!sp.contains("devId"))
            saveDevId(context);
        return sp.getString("devId", id);
    }

    /**
     * Parses value in UTC with the given pattern, or a seven-digit-fraction pattern when format is
     * null. Only a ParseException leads to the fallback loop; any other exception, such as an
     * invalid pattern, is logged and reported. A null value, an exception other than a parse
     * failure, or no matching pattern all give null.
     */
    static public Date getDateTimeFromString(String value, String format) {
        if (value == null)
            return null;
        try {
            format = format == null ? "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZ" : format;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return simpleDateFormat.parse(value);
        } catch (ParseException ex) {
            // The first fallback pattern that parses wins; each failure is logged as a warning
            // before the next is tried.
            for (String s : standardFormat) {
                try {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(s);
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return simpleDateFormat.parse(value);
                } catch (ParseException e) {
                    Log.w(TAG, Objects.requireNonNull(e.getMessage()));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    /**
     * Uses "na" as the marker for no saved choice and saves "fa_IR" in that case. The locale
     * becomes the JVM default and is applied to the resources' configuration in place, and
     * createConfigurationContext returns a new Context that must be used for resources to reflect
     * it.
     */
    public static Context SetLanguage(Context context) {
        SharedPreferences sp = context.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
        String languageCode = sp.getString("language", "na");
        if (languageCode.equals("na")) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("language", "fa_IR");
            editor.apply();
            languageCode = "fa_IR";
        }
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    /**
     * Maps stored display names to codes: "English" gives "en"; "Persian", the "fa" default and
     * any other value give "fa".
     */
    private static Locale getLocale(Context context) {
        SharedPreferences sp = context.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
        String languageCode = sp.getString("language", "fa");
        switch (languageCode) {
            case "English":
                languageCode = "en";
                break;
            case "Persian":
            default:
                languageCode = "fa";
                break;

        }
        return new Locale(languageCode.toLowerCase());
    }

    /**
     * Scans frames from innermost outward for the first one whose file name contains the caller's
     * simple class name while the next frame's does not, i.e. the outermost frame of the first run
     * from that class, and formats it as "[File](method:line)". If no frame matches, the first
     * frame of the trace is used.
     */
    public static String getTAG(Object self) {
        final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        int index = 0;
        for (int i = 0; i < ste.length; i++) {
            if (ste[i].getFileName().contains(self.getClass().getSimpleName()) && !ste[i + 1].getFileName().contains(self.getClass().getSimpleName())) {
                index = i;
                break;
            }
        }
        StackTraceElement e = ste[index];
        return "[" + e.getFileName().replace(".java", "") + "]" + "(" + e.getMethodName() + ":" + e.getLineNumber() + ")";
    }

    /**
     * A view without an id gives "no-id"; any other id is shown as its full resource name.
     */
    public static String getId(View view) {
        return view.getId() == View.NO_ID ? "no-id" : view.getResources().getResourceName(view.getId());
    }

    /**
     * Hashes the string's bytes in the default charset and writes each byte as two lowercase hex
     * digits, padding with a leading zero, e.g. 0x0A becomes "0a", so the result has 32
     * characters. An empty string comes back only if the MD5 algorithm is unavailable.
     */
    static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & aMessageDigest));
                while (h.length() < 2)
                    h.insert(0, "0");
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return "";
    }

    /**
     * Sorts entries by value and copies the first count of them into a LinkedHashMap so iteration
     * keeps that order, e.g. {a=3, b=1, c=2} descending with count 2 gives {a=3, c=2}. A negative
     * count never reaches zero and keeps every entry; a null or empty map is returned as is, not
     * copied.
     */
    public static <K, V extends Comparable<V>> Map<K, V> sortMapByValue(Map<K, V> map, final boolean lowToHigh, int count) {
        if (map == null || map.size() == 0)
            return map;
        List<Map.Entry<K, V>> list = new LinkedList<>(map.entrySet());
        Collections.sort(list, (o1, o2) -> {
            if (lowToHigh)
                return (o1.getValue()).compareTo(o2.getValue());
            else
                return (o2.getValue()).compareTo(o1.getValue());
        });

        Map<K, V> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : list) {
            if (count == 0)
                break;
            result.put(entry.getKey(), entry.getValue());
            count--;
        }
        return result;
    }

    /**
     * Sorts the list in place and returns the same list. Newest puts later dates first, treating a
     * missing date as the current time; Title and Speaker compare Persian-normalized text, a
     * missing speaker taking a fixed placeholder name; MostDownload and Popularity order by count,
     * highest first.
     */
    public static List<Media> sortMediaList(List<Media> mediaList, ISortableObject.SortType sortType) {
        if (mediaList == null)
            return null;
        Date now = new Date();
        Collections.sort(mediaList, (o1, o2) -> {
            String speaker1, speaker2;
            Date date1, date2;
            switch (sortType) {
                case Newest:
                    date1 = o1.getPublishDate() != null ? o1.getPublishDate() : now;
                    date2 = o2.getPublishDate() != null ? o2.getPublishDate() : now;
                    return date2.compareTo(date1);
                case Title:
                    return UtilPersianNormalize.compare(UtilPersianNormalize.normalizePersianChar(o1.getTitle()), UtilPersianNormalize.normalizePersianChar(o2.getTitle()));
                case Speaker:
                    speaker1 = (o1.getSpeaker() != null) ? o1.getSpeaker().getSpeakerName() : "ناشناس";
                    speaker2 = (o2.getSpeaker() != null) ? o2.getSpeaker().getSpeakerName() : "ناشناس";
                    return UtilPersianNormalize.compare(UtilPersianNormalize.normalizePersianChar(speaker1), UtilPersianNormalize.normalizePersianChar(speaker2));
                case MostDownload:
                    return o2.getDownloadCount() - o1.getDownloadCount();
                case Popularity:
                    return o2.getFavoriteCount() - o1.getFavoriteCount();
                default:
                    return 0;
            }
        });
        return mediaList;
    }

    /**
     * True only for a non-null array with at least one element, so callers treat null and empty
     * listings alike.
     */
    public static <T> boolean hasElement(T[] array) {
        return array != null && array.length > 0;
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null)
            return;
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            //Find the currently focused view, so we can grab the correct window token from it.
            View view = activity.getCurrentFocus();
            //If no view currently has focus, create a new one, just so we can grab a window token from it
            if (view == null) {
                view = new View(activity);
            }
            // Flag 0 hides the keyboard with no extra conditions; any exception, including a null
            // input service, is logged rather than thrown.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            Log.e(TAG, "hideKeyboard: ", e);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context. If no app can open the
     * URL, startActivity throws and a short toast with a fixed error message is shown instead.
     */
    public static void openUrlInBrowser(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "خطا در باز کردن لینک", Toast.LENGTH_SHORT).show();
            Log.e("BrowserUtils", "Error opening URL", e);
        }
    }


}
