/*
 * Handles clicks in track lists. A click does nothing unless the user registration check passes
 * and the clicked view's id ends with "card_track_info_item"; only then does it open the player
 * for that item.
 */
package com.bridenia.View.misc;

import android.app.Activity;
import android.view.View;

import com.bridenia.Utility.Constant;
import com.bridenia.Utility.Util;
import com.bridenia.Utility.UtilMedia;

public class TrackClickListener implements OnItemClickListener.OnItemClickCallback {
    private static final String TAG = "TrackClickListener";

    private final Activity context;

    public TrackClickListener(Activity context) {
        this.context = context;
    }

    @Override
    public void onItemClicked(View view, int mediaId, int albumId) {
        // The second argument is the inverse of Constant.showCreditIcon.
        if (!UtilMedia.checkUserRegistration(context, !Constant.showCreditIcon)) return;
        if (Util.getId(view).endsWith("card_track_info_item")) {
            UtilMedia.gotoPlayerActivity(context, mediaId, albumId);
        }
    }

}
