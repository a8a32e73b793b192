/*
 * Counts a sleep timer down in whole minutes on a main-thread handler and stops playback when it
 * runs out. A start request sets remainingMinutes and restarts the minute tick. Each tick lowers
 * the count and either schedules the next tick or calls notifyTimerOver, which shows a toast and
 * sends a stop action to BackgroundAudioServiceFoldyFlayerPro. A minutes request answers with a
 * broadcast that TimerActivity listens for.
 */
package ru.dalvenia.iuriy.foldyplayerpro;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import ru.dalvenia.iyriy.foldy_player_pro.R;

public class TimerService extends Service {

    String offMarker = "com.example.foldy_player_pro.Ghjk5GJOFF";
    /**
     * Read by the minutes request; a value of 0 or less is reported as no running countdown.
     */
    public int remainingMinutes;

    private Handler handler = new Handler();
    /**
     * Starting with 3: after 60 s the count is 2 and the tick reposts, after 120 s it is 1, and
     * after 180 s it is 0 and the timer ends. So N minutes pass in total, and a start value of 0
     * or less ends after the first minute.
     */
    private Runnable minuteTick = new Runnable() {
        @Override
        public void run() {
            remainingMinutes--;
            if (remainingMinutes > 0) handler.postDelayed(this, 60000L);
            else notifyTimerOver();
        }
    };

    public void notifyTimerOver() {
        Toast.makeText(getApplicationContext(), getString(R.string.timer_is_over), Toast.LENGTH_SHORT).show();
        Intent stopFoldyPlayerIntent = new Intent(this, BackgroundAudioServiceFoldyFlayerPro.class);
        stopFoldyPlayerIntent.setAction("ru.dalvenia.iyriy.foldy_player_pro.ACTION_STOP_FOLDY_PLAYER_PRO");
        // offMarker goes along as the extra value of the stop request.
        stopFoldyPlayerIntent.putExtra("com.example.foldy_player_pro.ACTION_OFF_FOLDY_PLAYER_PRO", offMarker);
        startService(stopFoldyPlayerIntent);
    }

    public TimerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // при перезапуске службы системой intent может быть null
        if (intent == null) {
            // Keeps the service sticky without touching an existing countdown.
            return START_STICKY;
        }

        String action = intent.getAction();

        if ("com.example.foldy_player_pro.ACTION_START_TIMER_FOLDY_PLAYER_PRO".equals(action)) {
            String intentTime = intent.getStringExtra("intent_time");
            try {
                // A missing extra fails parsing too. Any parse failure returns early and leaves a
                // running countdown untouched.
                remainingMinutes = Integer.parseInt(intentTime);
            } catch (NumberFormatException e) {
                return START_STICKY;
            }
            // новый запуск заменяет уже идущий отсчёт
            handler.removeCallbacks(minuteTick);
            // The first tick comes a full minute after the start, not immediately.
            handler.postDelayed(minuteTick, 60000L);
        }

        if ("com.example.foldy_player_pro.ACTION_GET_MINUTES_FOLDY_PLAYER_PRO".equals(action)) {
            if (remainingMinutes > 0) {
                String minutes = String.valueOf(remainingMinutes);
                Intent minutesIntent = new Intent();
                minutesIntent.setAction("com.example.foldy_player_pro.ACTION_TIMER_FOLDY_PLAYER_PRO");
                minutesIntent.addCategory(Intent.CATEGORY_DEFAULT);
                minutesIntent.putExtra("com.example.foldy_player_pro.TIMER_OUT_MINUTES_FOLDY_PLAYER_PRO", minutes);
                sendBroadcast(minutesIntent);
            } else {

                Intent minutesIntent = new Intent();
                minutesIntent.setAction("com.example.foldy_player_pro.ACTION_TIMER_FOLDY_PLAYER_PRO");
                minutesIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // With no countdown, the reply offers 30 as a default value rather than a
                // remaining time.
                minutesIntent.putExtra("com.example.foldy_player_pro.TIMER_OUT_MINUTES_FOLDY_PLAYER_PRO", "30");
                sendBroadcast(minutesIntent);
            }
        }

        return START_STICKY;
    }
}
