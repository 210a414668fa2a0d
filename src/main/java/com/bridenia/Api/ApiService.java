/*
 * The app's client of its server. Each method POSTs a JSON object to Constant.BASE_URL + "/api/"
 * + a verb on a small background pool; the body carries Phone, DevId and Token plus the method's
 * own data. The callback runs on the main looper with ok = HTTP 2xx and a JSON object body, and
 * is never handed null: a failure gives the parsed error body or an empty object.
 */
package com.bridenia.Api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.bridenia.DataModel.ObjectModel.ActionLog;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ApiService {
    private static final String TAG = "ApiService";
    private static final ExecutorService executor = Executors.newFixedThreadPool(3, r -> {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    });
    private final Context context;

    public interface OnInfoReceived {
        void onReceived(boolean isSuccess, JSONObject response);
    }

    public interface OnInfoProcessed {
        void onLoad(boolean isSuccessful);
    }

    public ApiService(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Sends the time of the last successful fetch (0 asks for everything) and stores the time of
     * this request once the server has answered it.
     */
    public void getBaseInfo(OnInfoReceived callback, String phone) {
        SharedPreferences pref = context.getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
        long fetchTime = System.currentTimeMillis();
        long lastDate = pref.getLong(Constant.prefLastDateOfFetchingBaseInfoKey, 0);
        post("BaseInfo", phone, body -> body.put("LastDate", lastDate), (ok, response) -> {
            if (ok)
                pref.edit().putLong(Constant.prefLastDateOfFetchingBaseInfoKey, fetchTime).apply();
            callback.onReceived(ok, response);
        });
    }

    public void getUserCredit(OnInfoReceived callback) {
        post("UserCredit", storedPhone(), null, callback);
    }

    /**
     * The callers pass null for the second argument: the stored user's phone is sent.
     */
    public void getPlanList(OnInfoReceived callback, String unused) {
        post("PlanList", storedPhone(), null, callback);
    }

    public void sendSalesPlanRequest(OnInfoReceived callback, String unused, int salesPlanTypeId) {
        post("SalesPlanRequest", storedPhone(), body -> body.put("SalesPlanTypeId", salesPlanTypeId), callback);
    }

    public void getUserSoldPlan(OnInfoReceived callback, String phone, Long fromMillis) {
        post("SoldPlans", phone, body -> body.put("From", fromMillis), callback);
    }

    public void getUserDownloadHistory(OnInfoReceived callback, String phone, Long fromMillis) {
        post("DownloadHistory", phone, body -> body.put("From", fromMillis), callback);
    }

    /**
     * A null fromMillis asks for the whole history.
     */
    public void getUserActionHistory(OnInfoReceived callback, String phone, Long fromMillis) {
        post("ActionHistory", phone, body -> body.put("From", fromMillis), callback);
    }

    public void sendUserActivityLog(OnInfoReceived callback, List<ActionLog> actions) {
        post("ActionLog", storedPhone(), body -> body.put("Actions", ActionLog.getActionLogJsonFormat(context, actions, true)), callback);
    }

    public void sendUserProfile(OnInfoReceived callback, UserClient user) {
        post("UserProfile", user.getPhoneNumber(), body -> body.put("Profile", new JSONObject(new Gson().toJson(user))), callback);
    }

    public void sendFcmToken(OnInfoReceived callback, String phone, String token) {
        post("FcmToken", phone, body -> body.put("FcmToken", token), callback);
    }

    public void sendMessage(OnInfoReceived callback, String jsonBody) {
        post("Message", storedPhone(), body -> body.put("Message", new JSONObject(jsonBody)), callback);
    }

    public void loginOrRegister(OnInfoReceived callback, String phone) {
        post("Login", phone, null, callback);
    }

    public void verifyUser(OnInfoReceived callback, String phone, String code) {
        post("Verify", phone, body -> body.put("Code", code), callback);
    }

    private String storedPhone() {
        UserClient userClient = UserClient.getUserClient(context);
        return userClient == null ? null : userClient.getPhoneNumber();
    }

    private interface BodyFiller {
        void fill(JSONObject body) throws JSONException;
    }

    /**
     * filler adds the method's own keys (a null value leaves its key out) on the worker thread.
     */
    private void post(String verb, String phone, BodyFiller filler, OnInfoReceived callback) {
        executor.execute(() -> {
            boolean ok = false;
            JSONObject response = new JSONObject();
            HttpURLConnection connection = null;
            try {
                JSONObject body = new JSONObject();
                body.put("Phone", phone == null ? "" : phone);
                body.put("DevId", Util.getDeviceId(context));
                body.put("Token", Constant.Token);
                if (filler != null)
                    filler.fill(body);

                connection = (HttpURLConnection) new URL(Constant.BASE_URL + "/api/" + verb).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                InputStream is = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                if (is != null) {
                    try (InputStream in = is) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; )
                            bytes.write(buffer, 0, n);
                    }
                }
                Object parsed = new JSONTokener(bytes.toString("UTF-8")).nextValue();
                if (parsed instanceof JSONObject) {
                    response = (JSONObject) parsed;
                    ok = code / 100 == 2;
                }
            } catch (Exception e) {
                Log.w(TAG, verb + ": ", e);
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            boolean isSuccess = ok;
            JSONObject result = response;
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceived(isSuccess, result));
        });
    }
}
