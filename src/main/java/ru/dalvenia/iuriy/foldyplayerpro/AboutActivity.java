/*
 * Shows a fixed screen: on creation the activity only inflates the activity_about layout and holds
 * no state or logic of its own.
 */
package ru.dalvenia.iuriy.foldyplayerpro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.dalvenia.iyriy.foldy_player_pro.R;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
