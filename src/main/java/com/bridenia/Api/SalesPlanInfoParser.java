/*
 * When the sales-plan request succeeds, saves the user's credits from the response and then
 * replaces every stored SalesPlanTypeRO with the plan types listed in the response. All work runs
 * on a default Realm instance that is opened and closed inside the callback. A failed request
 * changes nothing, and a JSON error is logged and reported to Crashlytics.
 */
package com.bridenia.Api;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.DataModel.ObjectModel.SalesPlanType;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.DataModel.RealmDTO.SalesPlanTypeRO;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalesPlanInfoParser implements ApiService.OnInfoReceived{
    private Context context;
    public SalesPlanInfoParser(Context context) { this.context = context; }

    @Override
    public void onReceived(boolean received, JSONObject data) {
        if (received) {
            try (Realm realm = Realm.getDefaultInstance()) {
                // Credits are saved before any Realm change, so they are kept even if the plan
                // list below cannot be parsed.
                JSONObject userClient = data.getJSONObject("clientUser");
                UserClient.saveUserCredits(context, userClient);
                // The old rows are deleted and committed in their own transaction, before the new
                // array is read.
                realm.beginTransaction();
                realm.where(SalesPlanTypeRO.class).findAll().deleteAllFromRealm();
                realm.commitTransaction();
                realm.beginTransaction();
                JSONArray salesType = data.getJSONArray("salesPlanTypes");
                for (int i = 0; i < salesType.length(); i++)
                {
                    JSONObject jo = salesType.getJSONObject(i);
                    realm.copyToRealm(new SalesPlanTypeRO(new SalesPlanType(jo)));
                }
                realm.commitTransaction();
            }
            catch (JSONException ex) {
                Log.e("SalesPlanInfoParser", "onReceived: " + data.toString(), ex);
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }
}
