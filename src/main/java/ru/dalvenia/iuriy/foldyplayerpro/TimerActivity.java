/*
 * Lets the user pick a sleep-timer length in minutes and hands it to TimerService. On creation it
 * registers TimerReceiver and asks the service for the remaining minutes. The service answers with
 * a broadcast; the receiver puts the value in the field and then removes itself shortly after.
 * Preset buttons fill the field with 5, 10, 15, 30 or 60, and OnOkTimer starts the countdown with
 * the field's text and leaves the screen.
 */
package ru.dalvenia.iuriy.foldyplayerpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.dalvenia.iyriy.foldy_player_pro.R;

public class TimerActivity extends AppCompatActivity implements View.OnClickListener {

    TextView headerText;
    EditText timerEditText;

    Intent serviceIntent;
    public SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("mysettings", MODE_PRIVATE);
        int selectedPosition = prefs.getInt("themes", 1);

        if (prefs.contains("themes")) {
            ThemeManager.applyLightTheme(this, selectedPosition);
        }

        setContentView(R.layout.activity_timer);

        Button btn1 = (Button) findViewById(R.id.button1);
        Button btn2 = (Button) findViewById(R.id.button2);
        Button btn3 = (Button) findViewById(R.id.button3);
        Button btn4 = (Button) findViewById(R.id.button4);
        Button btn5 = (Button) findViewById(R.id.button5);

        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);
        btn5.setOnClickListener(this);

        timerEditText = (EditText) findViewById(R.id.editTextTimer);
        headerText = (TextView)findViewById(R.id.textHeader);

        // Registered before requestMinutes, so the service's reply cannot arrive before anything
        // is listening.
        timerReceiver = new TimerReceiver();
        IntentFilter filter = new IntentFilter("com.example.foldy_player_pro.ACTION_TIMER_FOLDY_PLAYER_PRO");
        // TimerService adds CATEGORY_DEFAULT to its reply, and a filter only matches an intent
        // whose categories it lists in full, so this line is needed for delivery.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(timerReceiver, filter);

        requestMinutes();

    }

    public void OnOkTimer(View view){
        // The text is sent unchecked; TimerService ignores anything that does not parse as an
        // integer. With "15" the toast ends with "(15:00)".
        String intentTime = String.valueOf(timerEditText.getText());

        serviceIntent = new Intent(this, TimerService.class);
        serviceIntent.setAction("com.example.foldy_player_pro.ACTION_START_TIMER_FOLDY_PLAYER_PRO");
        serviceIntent.putExtra("intent_time", intentTime);
        startService(serviceIntent);

        Toast.makeText(getApplicationContext(), getString(R.string.timer_start) + " (" + intentTime + ":00)", Toast.LENGTH_SHORT).show();
        // Finishes this screen, which runs onDestroy and its receiver cleanup.
        onBackPressed();                    // возвращаемся в основную активность
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A receiver that no reply has reached yet is still registered.
        handler.removeCallbacks(unregisterTask);
        // timerReceiver is null once unregisterTask has run, which keeps the receiver from being
        // unregistered twice.
        if (timerReceiver != null) unregisterReceiver(timerReceiver);
    }

    /**
     * Inner rather than static, so it can write to this activity's timerEditText.
     */
    public class TimerReceiver extends BroadcastReceiver {
        public TimerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // The service sends "30" when no countdown is running, so the field then shows that as
            // a starting value.
            String minutes = intent.getStringExtra("com.example.foldy_player_pro.TIMER_OUT_MINUTES_FOLDY_PLAYER_PRO");
            timerEditText.setText(minutes);
            scheduleUnregister();
        }
    }
    private TimerReceiver timerReceiver;
    /**
     * Created with the activity on the main thread, so posted tasks run there too.
     */
    private Handler handler = new Handler();
    /**
     * Nulling the field marks the receiver as gone for onDestroy. If the activity is destroyed
     * first, onDestroy removes this task before it can run.
     */
    private Runnable unregisterTask = new Runnable() {
        @Override
        public void run() {
            unregisterReceiver(timerReceiver);
            timerReceiver = null;
        }
    };

    public void requestMinutes() {
        serviceIntent = new Intent(this, TimerService.class);
        serviceIntent.setAction("com.example.foldy_player_pro.ACTION_GET_MINUTES_FOLDY_PLAYER_PRO");
        startService(serviceIntent);
    }

    public void scheduleUnregister() { // после прихода ответа от TimerService разрегистрировать receiver срочной задачей
        handler.postDelayed(unregisterTask, 10);
    }

    @Override
    public void onClick(View v) {
        // Each preset only fills the field; nothing is sent until OnOkTimer.
        switch (v.getId()) {
            case R.id.button1:
                timerEditText.setText("5");
            break;
            case R.id.button2:
                timerEditText.setText("10");
                break;
            case R.id.button3:
                timerEditText.setText("15");
            break;
            case R.id.button4:
                timerEditText.setText("30");
            break;
            case R.id.button5:
                timerEditText.setText("60");
        }
    }
}
