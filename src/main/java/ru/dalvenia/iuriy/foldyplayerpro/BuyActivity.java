/*
 * Shows the activity_buy layout and does nothing else; no purchase logic or state lives in this
 * activity.
 */
package ru.dalvenia.iuriy.foldyplayerpro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.dalvenia.iyriy.foldy_player_pro.R;

public class BuyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);

    }
}
