/*
 * Redraws the home-screen widgets from song details carried in an update intent. For the update
 * action it takes the widget ids from EXTRA_APPWIDGET_IDS, copies the song name, artist and play
 * state into fields, and calls updateWidget for each id. updateWidget builds a fresh widget1
 * layout with the text, a play or pause image and four tap targets, then pushes it to that widget.
 */
package ru.dalvenia.iuriy.foldyplayerpro;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import ru.dalvenia.iyriy.foldy_player_pro.R;

public class UpdateServiceFoldyPlayerPro extends Service {
    Context context;
    /**
     * Written in onStartCommand just before each updateWidget call, which reads them instead of
     * taking parameters.
     */
    String songName, artist;
    public int playState;

    /**
     * Values of the "state" extra. The drawing code only tells statePaused (2) apart from all the
     * others.
     */
    private final int stateIdle = 0;
    private final int stateLoading = 1;
    private final int statePaused = 2;
    private final int stateStopped = 3;

    public UpdateServiceFoldyPlayerPro() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Get action
        if (intent == null) {
            return super.onStartCommand(null, flags, startId);
        }

        String action = intent.getAction();
        // Without an action nothing is redrawn.
        if(action == null){
            return super.onStartCommand(intent, flags, startId);
        }

        if (action.equals("ru.dalvenia.iyriy.foldy_player_pro.ACTION_UPDATE_FOLDY_PLAYER_PRO")) {
            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            for (int currentWidgetId : appWidgetIds) {
                // The extras are the same on every pass, so all listed widgets get identical
                // content.
                songName = intent.getStringExtra("nameOfSong");
                artist = intent.getStringExtra("artist");
                //состояние плейера
                playState = intent.getIntExtra("state", 0);
                updateWidget(currentWidgetId);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void updateWidget(int currentWidgetId) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        context = getApplicationContext();

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget1);

        // A null song name falls back to the app name and is stored in the field, but the next
        // loop pass reads the extra again.
        if (songName == null) {
            songName = getString(R.string.app_name);
        }

        if (artist == null) {
            remoteViews.setTextViewText(R.id.textViewWidget, songName);
        }else{
            // Artist "A" and song "B" give the two-line text "A\nB".
            remoteViews.setTextViewText(R.id.textViewWidget, artist + "\n" + songName);
        }

        // While paused the button shows the play image; in any other state it shows the pause
        // image.
        if (playState == statePaused){                        // если пауза
            remoteViews.setImageViewResource(R.id.imageButtonWidgetPause, R.drawable.play);
        } else {
            remoteViews.setImageViewResource(R.id.imageButtonWidgetPause, R.drawable.pause);
        }


        Intent intent = new Intent(context, MainActivity.class);
        // Flags 0 reuse an existing matching PendingIntent as it is. The previous and next intents
        // here have the same target, action and request code as the notification's, so the system
        // treats them as the same PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.textViewWidget, pendingIntent);

        Intent intentPrev = new Intent(context, BackgroundAudioServiceFoldyFlayerPro.class);
        intentPrev.setAction("ru.dalvenia.iyriy.foldy_player_pro.ACTION_PREV_FOLDY_PLAYER_PRO");
        PendingIntent prevPendingIntent = PendingIntent.getService(context, 1, intentPrev, 0);
        remoteViews.setOnClickPendingIntent(R.id.imageButtonWidgetPrev, prevPendingIntent);

        Intent intentPause = new Intent(context, BackgroundAudioServiceFoldyFlayerPro.class);
        // The widget sends its own pause action, separate from the notification's.
        intentPause.setAction("ru.dalvenia.iyriy.foldy_player_pro.ACTION_PAUSE_WIDGET_FOLDY_PLAYER_PRO");
        PendingIntent pausePendingIntent = PendingIntent.getService(context, 2, intentPause, 0);
        remoteViews.setOnClickPendingIntent(R.id.imageButtonWidgetPause, pausePendingIntent);

        Intent intentNext = new Intent(context, BackgroundAudioServiceFoldyFlayerPro.class);
        intentNext.setAction("ru.dalvenia.iyriy.foldy_player_pro.ACTION_NEXT_FOLDY_PLAYER_PRO");
        PendingIntent nextPendingIntent = PendingIntent.getService(context, 3, intentNext, 0);
        remoteViews.setOnClickPendingIntent(R.id.imageButtonWidgetNext, nextPendingIntent);

        // Replaces the whole view of this one widget with the layout built above.
        appWidgetManager.updateAppWidget(currentWidgetId, remoteViews);
    }

}
