/*
 * Runs as a started service that keeps one custom notification for the current song.
 * onStartCommand picks a layout, or cancels, by the intent's action. Either show method fills a
 * RemoteViews with the song name and wires four tap targets: the text opens MainActivity, and the
 * previous, pause and next buttons start BackgroundAudioServiceFoldyFlayerPro with an action
 * string. Both show methods post under one id, so each call replaces what is on screen. Cancelling
 * removes the app's notifications and stops the service, and destroying the service cancels them
 * as well.
 */
package ru.dalvenia.iuriy.foldyplayerpro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import ru.dalvenia.iyriy.foldy_player_pro.R;

public class NotificationServiceFoldyPlayerProNew extends Service {

    public NotificationServiceFoldyPlayerProNew() {
    }

    /**
     * Used by the ACTION_CANCEL path and by onDestroy. cancelAll removes every notification this
     * app has posted, not just id 9428.
     */
    void clearNotifications() {

        NotificationManager nMgr = (NotificationManager) this.getSystemService(
                Service.NOTIFICATION_SERVICE);
        nMgr.cancelAll();               //  убираем все уведомления программы

        // stopSelf leads to onDestroy, which calls this method again; that second pass only
        // repeats cancelAll and the stop request.
        stopSelf();         // останавливаем службу
    }

    /**
     * Builds the notification from layout notyfication, with songName as the displayed text.
     * Posting under the fixed id 9428 replaces any notification already shown with that id rather
     * than adding a second one.
     */
    public void showNotification(String songName) {
        // This layout is the only difference from showAlternateNotification; both layouts are
        // addressed through the same four view ids.
        RemoteViews notificationView = new RemoteViews(this.getPackageName(), R.layout.notyfication);
        notificationView.setTextViewText(R.id.textViewNotification, songName);

        // Title and text are left empty because the custom view supplies everything shown. The
        // small icon is still set, since the platform needs one to post a notification.
        Notification notification = new NotificationCompat.Builder(this).
                setSmallIcon(R.drawable.ic_note_icon).
                setContentTitle("").
                setContentText("").
                setContent(notificationView).
                build();


        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // FLAG_UPDATE_CURRENT keeps an already existing matching PendingIntent and replaces its
        // extras with this intent's. Request codes 0 to 3 give each of the four targets its own
        // PendingIntent.
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.textViewNotification, pIntent);


        Intent intentPrev = new Intent(getApplicationContext(), BackgroundAudioServiceFoldyFlayerPro.class);
        intentPrev.setAction("ru.dalvenia.iyriy.foldy_player_pro.ACTION_PREV_FOLDY_PLAYER_PRO");
        // The button press reaches the audio service as a start command carrying this action
        // string, not through a binding.
        PendingIntent prevPendingIntent = PendingIntent.getService(getApplicationContext(), 1, intentPrev, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.imageButtonNotifycationPrev, prevPendingIntent);


        Intent intentPause = new Intent(getApplicationContext(), BackgroundAudioServiceFoldyFlayerPro.class);
        // The notification has its own pause action, distinct from the widget's
        // ACTION_PAUSE_WIDGET one. Previous and next share their actions with the widget.
        intentPause.setAction("ru.dalvenia.iyriy.foldy_player_pro.ACTION_PAUSE_NOTIFICATION_FOLDY_PLAYER_PRO");
        PendingIntent pausePendingIntent = PendingIntent.getService(getApplicationContext(), 2, intentPause, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.imageButtonNotifycationPause, pausePendingIntent);


        Intent intentNext = new Intent(getApplicationContext(), BackgroundAudioServiceFoldyFlayerPro.class);
        intentNext.setAction("ru.dalvenia.iyriy.foldy_player_pro.ACTION_NEXT_FOLDY_PLAYER_PRO");
        PendingIntent nextPendingIntent = PendingIntent.getService(getApplicationContext(), 3, intentNext, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.imageButtonNotifycationNext, nextPendingIntent);


        // Id 9428 is shared with showAlternateNotification, so switching between the two layouts
        // swaps the notification in place.
        mNotificationManager.notify(9428, notification);
    }

    /**
     * Line for line the same as showNotification except for layout notyfication2, so any change to
     * the click wiring has to be made in both methods.
     */
    public void showAlternateNotification(String songName) {
        RemoteViews notificationView = new RemoteViews(this.getPackageName(), R.layout.notyfication2);
        notificationView.setTextViewText(R.id.textViewNotification, songName);

        Notification notification = new NotificationCompat.Builder(this).
                setSmallIcon(R.drawable.ic_note_icon).
                setContentTitle("").
                setContentText("").
                setContent(notificationView).
                build();


        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.textViewNotification, pIntent);


        Intent intentPrev = new Intent(getApplicationContext(), BackgroundAudioServiceFoldyFlayerPro.class);
        intentPrev.setAction("ru.dalvenia.iyriy.foldy_player_pro.ACTION_PREV_FOLDY_PLAYER_PRO");
        PendingIntent prevPendingIntent = PendingIntent.getService(getApplicationContext(), 1, intentPrev, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.imageButtonNotifycationPrev, prevPendingIntent);


        Intent intentPause = new Intent(getApplicationContext(), BackgroundAudioServiceFoldyFlayerPro.class);
        intentPause.setAction("ru.dalvenia.iyriy.foldy_player_pro.ACTION_PAUSE_NOTIFICATION_FOLDY_PLAYER_PRO");
        PendingIntent pausePendingIntent = PendingIntent.getService(getApplicationContext(), 2, intentPause, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.imageButtonNotifycationPause, pausePendingIntent);


        Intent intentNext = new Intent(getApplicationContext(), BackgroundAudioServiceFoldyFlayerPro.class);
        intentNext.setAction("ru.dalvenia.iyriy.foldy_player_pro.ACTION_NEXT_FOLDY_PLAYER_PRO");
        PendingIntent nextPendingIntent = PendingIntent.getService(getApplicationContext(), 3, intentNext, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.imageButtonNotifycationNext, nextPendingIntent);


        mNotificationManager.notify(9428, notification);
    }


    /**
     * Returning null means clients cannot bind; the service is driven only by start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the service from anywhere therefore also takes its notifications down.
        clearNotifications();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // при перезапуске службы системой intent может быть null
        if (intent == null) {
            // A restart without an intent shows nothing, since there is no action or song name to
            // act on.
            return super.onStartCommand(null, flags, startId);
        }

        // Only the three action strings below have an effect; any other action, or none, falls
        // through to the default return. songName comes from the "nameOfSong" extra and is null
        // when the sender leaves it out.
        String action = intent.getAction();
        String songName = intent.getStringExtra("nameOfSong");

        // The three tests are separate ifs, but an action can equal at most one of the strings, so
        // at most one branch runs.
        if ("ACTION_1".equals(action))
            showNotification(songName);

        if ("ACTION_2".equals(action))
            showAlternateNotification(songName);

        if ("ACTION_CANCEL".equals(action))
            clearNotifications();

        return super.onStartCommand(intent, flags, startId);
    }
}
