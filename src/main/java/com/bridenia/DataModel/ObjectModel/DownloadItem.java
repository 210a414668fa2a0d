/*
 * Builds a download record from a compact JSON object and resolves its media id to a Media loaded
 * from the default Realm. isValid tells whether that lookup found a record.
 */
package com.bridenia.DataModel.ObjectModel;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.DataModel.RealmDTO.MediaRO;

import io.realm.Realm;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadItem {
    int mediaId;
    String device;
    Media media;
    Long date;

    /**
     * A missing C key leaves mediaId at 0, and the Realm lookup still runs with that value.
     */
    public DownloadItem(JSONObject jsonObject) {
        try {
            if(jsonObject.has("D"))
                date = jsonObject.getLong("D");
            if(jsonObject.has("C"))
                mediaId = jsonObject.getInt("C");
            if (jsonObject.has("Desc"))
                device = jsonObject.getString("Desc");
            try (Realm defaultRealm = Realm.getDefaultInstance()) {
                MediaRO mediaRO = defaultRealm.where(MediaRO.class).equalTo("id", this.mediaId).findFirst();
                if (mediaRO != null)
                    this.media = mediaRO.getMediaObject();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public boolean isValid() {
        return media != null;
    }

    public Date getDate() {
        // Unboxes date, so it throws NullPointerException when the JSON had no D key.
        return new Date(date);
    }

    public String getDeviceName() {
        return device;
    }

    public Media getMedia() {
        return media;
    }
}
