/*
 * Plain message model with static helpers that work on the default Realm: counting unread
 * MessageRO rows, marking one message's stored row as read, and deleting it. A stored row is found
 * by matching title, body, imageUrl and date together, because the in-memory Message and its
 * MessageRO share no id field. Each helper opens Realm in try-with-resources, so the instance is
 * closed on every return. Failures are logged and sent to Crashlytics rather than thrown.
 */
package com.bridenia.DataModel.ObjectModel;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.bridenia.DataModel.RealmDTO.MessageRO;
import com.bridenia.Utility.JalaliCalendar;

import io.realm.Realm;

import java.io.Serializable;
import java.util.Date;

public class Message implements Serializable {

    private String title;
    private String body;
    private Date date;
    private boolean check;
    private String imageUrl;

    public Message() {
    }

    /**
     * Builds the id by concatenating title, the short Jalali date string of date, and imageUrl,
     * then hashing. Body and check are left out, so two messages that differ only in body get the
     * same id. A null title or imageUrl concatenates as the text "null".
     */
    public int getId() {
        return (this.title + JalaliCalendar.getShortDateStr(this.date) + this.imageUrl).hashCode();
    }

    /**
     * Counts MessageRO rows whose check is false and narrows the long count to int. On any failure
     * it logs, reports and falls through to 0, so a caller cannot tell an error from having no
     * unread messages.
     */
    public static int getUnreadMessageCount() {
        try (Realm realm = Realm.getDefaultInstance()) {

            return (int) realm.where(MessageRO.class)
                    .equalTo("check", false).count();
        } catch (Exception ex) {
            Log.e("Message", "getUnreadMessageCount: ", ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return 0;
    }

    /**
     * Null input gives false. A message already flagged read in memory returns true without
     * opening Realm. The in-memory check flag is never changed here, only the stored row.
     */
    public static boolean checkMessage(Message message) {
        if (message == null)
            return false;

        if (message.isCheck())
            return true;

        try (Realm realm = Realm.getDefaultInstance()) {

            MessageRO messageRO = realm.where(MessageRO.class)
                    .equalTo("title", message.getTitle())
                    .equalTo("body", message.getBody())
                    .equalTo("imageUrl", message.getImageUrl())
                    .equalTo("date", message.getDate()).findFirst();

            // When no row matches, the method still returns true below; only an exception gives
            // false. The begin/commit pair is needed because Realm managed objects can only be
            // changed inside a write transaction.
            if (messageRO != null) {
                realm.beginTransaction();
                messageRO.setCheck(true);
                realm.commitTransaction();
            }

            return true;
        } catch (Exception ex) {
            Log.e("MessageRO", "checkMessage: " + new Gson().toJson(message), ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
            return false;
        }
    }

    /**
     * Removes the first MessageRO matching all four fields. Null input or no match is a silent
     * no-op, and errors are logged and reported instead of thrown.
     */
    public static void delete(Message message) {
        if (message == null)
            return;

        try (Realm realm = Realm.getDefaultInstance()) {

            MessageRO messageRO = realm.where(MessageRO.class)
                    .equalTo("title", message.getTitle())
                    .equalTo("body", message.getBody())
                    .equalTo("imageUrl", message.getImageUrl())
                    .equalTo("date", message.getDate()).findFirst();

            if (messageRO != null) {
                realm.beginTransaction();
                messageRO.deleteFromRealm();
                realm.commitTransaction();
            }

        } catch (Exception ex) {
            Log.e("MessageRO", "delete: " + new Gson().toJson(message), ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
