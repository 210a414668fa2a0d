/*
 * Receives playback-control intents and forwards them to the shared PlayerBase instance. Each
 * start command is handled once, and the service keeps no state of its own. If no player exists
 * yet, it first asks UtilMedia to resume the saved media and album. It then dispatches the action
 * by comparing it, ignoring case, with the NotificationCenter action strings.
 */
package com.bridenia.Notification;

import static com.bridenia.Notification.NotificationCenter.ACTION_FAST_FORWARD;
import static com.bridenia.Notification.NotificationCenter.ACTION_FAST_REWIND;
import static com.bridenia.Notification.NotificationCenter.ACTION_NEXT;
import static com.bridenia.Notification.NotificationCenter.ACTION_PLAY;
import static com.bridenia.Notification.NotificationCenter.ACTION_PREV;
import static com.bridenia.Notification.NotificationCenter.ACTION_STOP;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bridenia.Utility.UtilMedia;
import com.bridenia.View.activities.PlayerBase;

public class MediaNotifService extends Service {

    private final static String TAG = "MediaNotifService";

    public MediaNotifService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        handleIncomingActions(intent);

        // START_NOT_STICKY means the system will not recreate the service with a null intent after
        // killing it, so a command only matters while its intent is being delivered.
        return START_NOT_STICKY;
    }

    private void handleIncomingActions(Intent playbackAction) {

        // Intents without an action carry no command, so they are ignored before any player is
        // created.
        if (playbackAction == null || playbackAction.getAction() == null)
            return;

        // With no live player, UtilMedia.play is asked to start the saved media and album so that
        // the action has a target.
        if (PlayerBase.getInstance() == null)
            UtilMedia.play(this, UtilMedia.getPlayingMedia(this), UtilMedia.getPlayingAlbum(this), true);

        // Checked again because the play call may still leave no instance, and in that case the
        // action is dropped.
        if (PlayerBase.getInstance() == null)
            return;

        String actionString = playbackAction.getAction();
        // ACTION_PLAY toggles: it pauses when playing and plays otherwise. An action that matches
        // no branch does nothing.
        if (actionString.equalsIgnoreCase(ACTION_PLAY)) {
            if (PlayerBase.getInstance().isPlaying())
                PlayerBase.getInstance().pause();
            else
                PlayerBase.getInstance().play();
        } else if (actionString.equalsIgnoreCase(ACTION_NEXT)) {
            PlayerBase.getInstance().nextPlay();
        } else if (actionString.equalsIgnoreCase(ACTION_PREV)) {
            PlayerBase.getInstance().prevPlay();
        } else if (actionString.equalsIgnoreCase(ACTION_FAST_REWIND)) {
            PlayerBase.getInstance().fastRewindPlay();
        } else if (actionString.equalsIgnoreCase(ACTION_FAST_FORWARD)) {
            PlayerBase.getInstance().fastForwardPlay();
        } else if (actionString.equalsIgnoreCase(ACTION_STOP)) {
            PlayerBase.getInstance().stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered, so the service is driven only through start intents.
        return null;
    }
}
