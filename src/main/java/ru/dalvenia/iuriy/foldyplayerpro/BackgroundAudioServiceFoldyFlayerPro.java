/*
 * Plays audio in a started service driven by intent actions. onStartCommand matches the action
 * string and either starts a track from a content Uri or a file path, resumes, pauses, stops or
 * seeks the single MediaPlayer, or rebroadcasts the request for another component (previous,
 * widget and notification pause, next). Results go out only as broadcasts: the track duration once
 * it is prepared, the position every second through progressUpdater on a Handler, and a completion
 * signal. mediaPlayer and the pending callback are shared state; each start path releases the old
 * player first, and pause, stop and release each remove the callback.
 */
package ru.dalvenia.iuriy.foldyplayerpro;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;

import ru.dalvenia.iyriy.foldy_player_pro.R;

public class BackgroundAudioServiceFoldyFlayerPro extends Service implements MediaPlayer.OnCompletionListener {

    /**
     * Set by onStartCommand to 0 for the ALL action, 1 for FOLDERS and 2 for MYSEARCH; nothing in
     * this class reads it.
     */
    public int sourceType;

    /**
     * Sent as the extra of the completion broadcast; the value never changes, so receivers learn
     * only that a track ended.
     */
    String extraOutName = "ru.dalvenia.iyriy.foldy_player_pro.extraOut";

    /**
     * Null until a start action or the NULL action creates a player, and null again after
     * releasePlayer succeeds.
     */
    MediaPlayer mediaPlayer;

    /**
     * Created when the service object is built on the main thread, so progressUpdater runs on the
     * main looper.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate() {
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not offered; clients reach the service only through startService intents.
        return null;
    }

    /**
     * Signals the end of a track by broadcast instead of choosing the next one here. The NEXT
     * action calls this directly, so a skip and a natural end look the same to the receiver.
     */
    @Override
    public void onCompletion(MediaPlayer _mediaPlayer) {

        Intent intent = new Intent();
        intent.setAction("ru.dalvenia.iyriy.foldy_player_pro.ACTION_MYINTENTSERVICE_FOLDY_PLAYER_PRO");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ru.dalvenia.iyriy.foldy_player_pro.EXTRA_OUT_FOLDY_PLAYER_PRO", extraOutName);
        sendBroadcast(intent);

    }

    @Override
    //Вызывается когда сервис прекращает свое существование.
    public void onDestroy() {
        //Проверяем, находится ли плеер в режиме воспроизведения и если да, то останавливаем его.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        // The player is freed in any state, and the pending position reports go with it.
        releasePlayer();
        //Завершаем работу сервиса данной командой
        stopSelf();
    }

    /**
     * Each action is tested by its own if block, so an unknown action matches nothing and the
     * method still returns START_STICKY.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky restart hands over a null intent, which carries no command.
        if (intent == null) {
            return START_STICKY;
        }
        String action = intent.getAction();

        if (action.equals("ru.dalvenia.iyriy.foldy_player_pro.ACTION_NULL_FOLDY_PLAYER_PRO")) {
            // MediaPlayer.create returns an already prepared player for the bundled raw resource
            // but does not start it; a later START action plays it.
            mediaPlayer = MediaPlayer.create(this, R.raw.a);
        }

        if (action.equals("ru.dalvenia.iyriy.foldy_player_pro.ACTION_ALL_FOLDY_PLAYER_PRO")) {
            sourceType = 0;
            // The track comes as a string extra under intent_selUri and is parsed to a Uri before
            // playback.
            String selUri = intent.getStringExtra("intent_selUri");
            Uri u = Uri.parse(selUri);
            startPlaybackFromUri(this.getApplicationContext(), u);
        }

        if (action.equals("ru.dalvenia.iyriy.foldy_player_pro.ACTION_FOLDERS_FOLDY_PLAYER_PRO")) {
            sourceType = 1;
            String pathSong = intent.getStringExtra("intent_pathSong");
            // The path string is handed over unchanged; it is not checked here for null or
            // existence.
            startPlaybackFromPath(pathSong);
        }

        if (action.equals("ru.dalvenia.iyriy.foldy_player_pro.ACTION_MYSEARCH_FOLDY_PLAYER_PRO")) {
            sourceType = 2;
            String selUri = intent.getStringExtra("intent_selUri");
            Uri u = Uri.parse(selUri);
            startPlaybackFromUri(this.getApplicationContext(), u);
        }

        if (action.equals("ru.dalvenia.iyriy.foldy_player_pro.ACTION_PREV_FOLDY_PLAYER_PRO")) {
            // Previous is not handled in this service: the request is rebroadcast for whatever
            // receiver listens for that action.
            Intent intent1 = new Intent();
            intent1.setAction("ru.dalvenia.iyriy.foldy_player_pro.ACTION_MYINTENTSERVICE_PREV_FOLDY_PLAYER_PRO");
            intent1.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(intent1);
        }

        if (action.equals("ru.dalvenia.iyriy.foldy_player_pro.ACTION_START_FOLDY_PLAYER_PRO")) {
            resumePlayback();
        }

        if (action.equals("ru.dalvenia.iyriy.foldy_player_pro.ACTION_PAUSE_FOLDY_PLAYER_PRO")) {
            pausePlayback();
        }

        if (action.equals("ru.dalvenia.iyriy.foldy_player_pro.ACTION_PAUSE_WIDGET_FOLDY_PLAYER_PRO")) {
            // Widget and notification pause requests both become the same broadcast, so one
            // receiver handles pausing instead of this service.
            Intent intent1 = new Intent();
            intent1.setAction("ru.dalvenia.iyriy.foldy_player_pro.ACTION_MYINTENTSERVICE_PAUSE_FOLDY_PLAYER_PRO");
            intent1.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(intent1);
        }

        if (action.equals("ru.dalvenia.iyriy.foldy_player_pro.ACTION_PAUSE_NOTIFICATION_FOLDY_PLAYER_PRO")) {
            Intent intent1 = new Intent();
            intent1.setAction("ru.dalvenia.iyriy.foldy_player_pro.ACTION_MYINTENTSERVICE_PAUSE_FOLDY_PLAYER_PRO");
            intent1.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(intent1);
        }

        if (action.equals("ru.dalvenia.iyriy.foldy_player_pro.ACTION_STOP_FOLDY_PLAYER_PRO")) {
            stopPlayback();
        }

        if (action.equals("ru.dalvenia.iyriy.foldy_player_pro.ACTION_NEXT_FOLDY_PLAYER_PRO")) {
            onCompletion(mediaPlayer);
        }

        if (action.equals("ru.dalvenia.iyriy.foldy_player_pro.ACTION_SEEK_CHANGE_FOLDY_PLAYER_PRO")) {
            int progress = intent.getIntExtra("Progress", 0);
            // A seek arriving while paused or stopped is dropped. Progress is a position in
            // milliseconds, with 0 when the extra is absent.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.seekTo(progress);
            }
        }

        if (action.equals("ru.dalvenia.iyriy.foldy_player_pro.ACTION_PROGRESS_UPDATER_FOLDY_PLAYER_PRO")) {
            // Restarts the once-a-second position reports. A chain that is still running is
            // removed first, so only one runs.
            handler.removeCallbacks(progressUpdater);
            handler.postDelayed(progressUpdater, 1000);
        }

        //Возвращаем константу старта сервиса, которая задает поведение, когда система прекращает работу сервиса.
        return START_STICKY;
    }

    // Запускает воспроизведение из списка воспроизведения
    public void startPlaybackFromUri(Context context, Uri selectedUri) {
        // Releasing first frees the previous track's player and cancels its pending reports, so no
        // old positions follow the new track.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        //делаем так, чтобы процессор не засыпал во время воспроизведения
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        //Устанавливаем источник данных, тем самым переводим плеер в режим Инициализирован
        try {
            // Every failure is handled the same way: stop and return before prepare, so no
            // duration broadcast or start happens.
            mediaPlayer.setDataSource(context, selectedUri);
        } catch (IOException e) {
            e.printStackTrace();
            stopPlayback();
            return;
        } catch (IllegalArgumentException e) {
            stopPlayback();
            return;
        } catch (IllegalStateException e) {
            stopPlayback();
            return;
        } catch (NullPointerException e) {
            stopPlayback();
            return;
        } catch (Exception e) {
            stopPlayback();
            return;
        }
        //Подготавливаем плеер к воспроизведению, тем самым переводим его в режим Подготовлено
        try {
            // prepare() is synchronous and blocks the calling thread until the source is ready.
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            stopPlayback();
            return;
        } catch (IllegalArgumentException e) {
            stopPlayback();
            return;
        } catch (IllegalStateException e) {
            stopPlayback();
            return;
        } catch (NullPointerException e) {
            stopPlayback();
            return;
        } catch (Exception e) {
            stopPlayback();
            return;
        }

        // Example: a three-minute track gives 180000, which receivers get in the time broadcast
        // before playback begins.
        int duration = mediaPlayer.getDuration();

        //return the duration in milliseconds, or -1 if no duration is available (for example, if streaming live content)
        Intent intent = new Intent();
        intent.setAction("ru.dalvenia.iyriy.foldy_player_pro.ACTION_MYINTENTSERVICETIME_FOLDY_PLAYER_PRO");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ru.dalvenia.iyriy.foldy_player_pro.EXTRA_OUT_DURATION_FOLDY_PLAYER_PRO", duration);
        sendBroadcast(intent);

        mediaPlayer.start();
        // The first position report is due one second after start; progressUpdater then
        // reschedules itself.
        handler.postDelayed(progressUpdater, 1000);
        mediaPlayer.setOnCompletionListener(this);

    }

    // Запускает воспроизведение из папок
    public void startPlaybackFromPath(String pathSong) {
        // Same release-first rule as the Uri path, so only one player and one report chain exist
        // at a time.
        releasePlayer();

        try {
            //Проинициализировали плеер
            mediaPlayer = new MediaPlayer();
            //делаем так, чтобы процессор не засыпал во время воспроизведения
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            //Устанавливаем источник данных, тем самым переводим плеер в режим Инициализирован
            try {
                // Unlike the Uri path, an IOException here is only logged and the method goes on
                // to the next step; only exceptions reaching the outer catch call stopPlayback.
                mediaPlayer.setDataSource(pathSong);
            } catch (IOException e) {
                e.printStackTrace();
            }
            //Подготавливаем плеер к воспроизведению, тем самым переводим его в режим Подготовлено
            try {
                // An IOException from prepare is likewise only logged, so getDuration and start
                // still run afterwards.
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }

            int duration = mediaPlayer.getDuration();

            //return the duration in milliseconds, or -1 if no duration is available (for example, if streaming live content)
            Intent intent = new Intent();
            intent.setAction("ru.dalvenia.iyriy.foldy_player_pro.ACTION_MYINTENTSERVICETIME_FOLDY_PLAYER_PRO");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("ru.dalvenia.iyriy.foldy_player_pro.EXTRA_OUT_DURATION_FOLDY_PLAYER_PRO", duration);
            sendBroadcast(intent);

            mediaPlayer.start();
            handler.postDelayed(progressUpdater, 1000);
            mediaPlayer.setOnCompletionListener(this);

        } catch (IllegalArgumentException e) {
            stopPlayback();
        } catch (IllegalStateException e) {
            stopPlayback();
        } catch (NullPointerException e) {
            stopPlayback();
        } catch (Exception e) {
            stopPlayback();
        }
    }

    /**
     * Removing before posting keeps a single report chain even when resume arrives while already
     * playing; without it each resume would add one more chain and reports would multiply.
     */
    public void resumePlayback() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.start();
                handler.removeCallbacks(progressUpdater);
                handler.postDelayed(progressUpdater, 1000);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void pausePlayback() {
        if (mediaPlayer != null) {
            try {
                // Reports are cancelled right away rather than letting the runnable notice one
                // tick later that playback stopped.
                mediaPlayer.pause();
                handler.removeCallbacks(progressUpdater);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops playback but keeps the instance; only releasePlayer frees it and clears the field.
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            try {
                handler.removeCallbacks(progressUpdater);
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                handler.removeCallbacks(progressUpdater);
                // The field is cleared only after release returns; if release throws, the old
                // reference stays in place.
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the current position once, then reschedules itself one second later only while the
     * player is still playing, so the chain ends by itself after a pause, stop, completion or
     * release. Example: after 65 seconds of play a report carries about 65000.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if(mediaPlayer != null && mediaPlayer.isPlaying()) {

                int currentTime = mediaPlayer.getCurrentPosition();

                Intent myIntentCurrentTime = new Intent();
                myIntentCurrentTime.setAction("ru.dalvenia.iyriy.foldy_player_pro.ACTION_MYINTENTSERVICE_CURRENT_FOLDY_PLAYER_PRO");
                myIntentCurrentTime.addCategory(Intent.CATEGORY_DEFAULT);
                myIntentCurrentTime.putExtra("ru.dalvenia.iyriy.foldy_player_pro.EXTRA_OUT_CURRENT_TIME_FOLDY_PLAYER_PRO", currentTime);
                sendBroadcast(myIntentCurrentTime);

                //повторяем операцию через секунду
                handler.postDelayed(this, 1000);
            }
        }
    };

}
