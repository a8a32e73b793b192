/*
 * Edits the player settings kept in the private preferences file "mysettings": four check boxes, a
 * start-screen spinner and a start-folder field. onCreate applies the saved theme before inflating
 * the layout, finds the views, and starts tracking the spinner position in startScreen. It then
 * fills the views through loadSettings. All values are written in onBackPressed, so leaving with
 * the back key saves just as OnSave does.
 */
package ru.dalvenia.iuriy.foldyplayerpro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import ru.dalvenia.iyriy.foldy_player_pro.R;

public class SettingsActivity extends AppCompatActivity {

    public SharedPreferences startupPrefs;
    public boolean popupEnabled, changeMemoryEnabled, nonstandardSdEnabled, pauseEnabled;
    /**
     * Spinner position as last reported by the item listener. This is what onBackPressed stores,
     * not a fresh read of the spinner.
     */
    public int startScreen;
    public String startFolder;
    SharedPreferences prefs;
    CheckBox popupCheckBox, changeMemoryCheckBox, nonstandardSdCheckBox, pauseCheckBox;
    Spinner startScreenSpinner;
    EditText folderEditText;

    /**
     * Used as the stored folder when none has been saved yet. An empty field on save is stored as
     * an empty string, not as this default.
     */
    private String defaultFolder = "/";

    /**
     * Each key is written in onBackPressed and read in loadSettings. Renaming one leaves earlier
     * stored values behind under the old name.
     */
    final String KEY_CHECKBOX_POPUP = "KEY_CHECKBOX_POPUP";
    final String KEY_CHECKBOX_PAUSE = "KEY_CHECKBOX_PAUSE";
    final String KEY_CHECKBOX_CHANGE_MEMORY = "KEY_CHECKBOX_CHANGE_MEMORY";
    final String KEY_NONSTANDARD_SD = "KEY_NONSTANDARD_SD";
    final String KEY_SPINNER_START_SCREEN = "KEY_SPINNER_START_SCREEN";
    final String KEY_STRING_START_FOLDER = "KEY_STRING_START_FOLDER";
    /**
     * onBackPressed saves and finishes the activity. The toast uses the application context, so it
     * still shows after the activity is gone.
     */
    public void OnSave(View view) {
        onBackPressed();
        Toast.makeText(getApplicationContext(), getString(R.string.saved), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        prefs = getSharedPreferences("mysettings", MODE_PRIVATE);
        SharedPreferences.Editor mEditor = prefs.edit();

        startFolder = String.valueOf(folderEditText.getText());
        mEditor.putString(KEY_STRING_START_FOLDER, startFolder);

        if (popupCheckBox.isChecked()) {
            mEditor.putBoolean(KEY_CHECKBOX_POPUP, true);
        } else {
            mEditor.putBoolean(KEY_CHECKBOX_POPUP, false);
        }

        if (changeMemoryCheckBox.isChecked()) {
            mEditor.putBoolean(KEY_CHECKBOX_CHANGE_MEMORY, true);
        } else {
            mEditor.putBoolean(KEY_CHECKBOX_CHANGE_MEMORY, false);
        }

        if (nonstandardSdCheckBox.isChecked()) {
            mEditor.putBoolean(KEY_NONSTANDARD_SD, true);
        } else {
            mEditor.putBoolean(KEY_NONSTANDARD_SD, false);
        }

        if (pauseCheckBox.isChecked()) {
            mEditor.putBoolean(KEY_CHECKBOX_PAUSE, true);
        } else {
            mEditor.putBoolean(KEY_CHECKBOX_PAUSE, false);
        }

        mEditor.putInt(KEY_SPINNER_START_SCREEN, startScreen);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the caller is not blocked.
        mEditor.apply();

        // The base class closes the activity only after the editor has been applied.
        super.onBackPressed();
    }

    private void loadSettings() {
        SharedPreferences mSharedPreference = getSharedPreferences("mysettings", MODE_PRIVATE);

        // Defaults when nothing is stored: pop-up and pause on, memory change and non-standard SD
        // off, start screen 1, folder "/".
        popupEnabled = mSharedPreference.getBoolean(KEY_CHECKBOX_POPUP, true);
        changeMemoryEnabled = mSharedPreference.getBoolean(KEY_CHECKBOX_CHANGE_MEMORY, false);
        nonstandardSdEnabled = mSharedPreference.getBoolean(KEY_NONSTANDARD_SD, false);
        pauseEnabled = mSharedPreference.getBoolean(KEY_CHECKBOX_PAUSE, true);

        // Only true values touch the boxes; a stored false leaves each box in whatever state the
        // layout gives it.
        if (popupEnabled) popupCheckBox.setChecked(true);
        if (changeMemoryEnabled) changeMemoryCheckBox.setChecked(true);
        if (nonstandardSdEnabled) nonstandardSdCheckBox.setChecked(true);
        if (pauseEnabled) pauseCheckBox.setChecked(true);

        startScreenSpinner.setSelection(mSharedPreference.getInt(KEY_SPINNER_START_SCREEN, 1));

        startFolder = mSharedPreference.getString(KEY_STRING_START_FOLDER, defaultFolder);
        folderEditText.setText(startFolder);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startupPrefs = getSharedPreferences("mysettings", MODE_PRIVATE);
        int selectedPosition = startupPrefs.getInt("themes", 1);

        // The theme changes only when a value was saved, so the default 1 from getInt never
        // reaches applyLightTheme. Numbers outside 2 to 10 get the black light style.
        if (startupPrefs.contains("themes")) {
            ThemeManager.applyLightTheme(this, selectedPosition);
        }

        // setTheme has to run before this call for the theme to affect the inflated views.
        setContentView(R.layout.activity_settings);

        popupCheckBox = (CheckBox) findViewById(R.id.checkBoxPopup);
        changeMemoryCheckBox = (CheckBox) findViewById(R.id.checkBoxChangeMemory);
        nonstandardSdCheckBox = (CheckBox) findViewById(R.id.checkBoxNonstandardSD);
        pauseCheckBox = (CheckBox) findViewById(R.id.checkBoxPause);
        folderEditText = (EditText) findViewById(R.id.editText);

        startScreenSpinner = (Spinner) findViewById(R.id.spinner);
        startScreenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView<?> parent, View view, int position, long id) {
                startScreen = startScreenSpinner.getSelectedItemPosition();
                }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Runs after all views are found, because it writes into them. Its setSelection call can
        // in turn trigger the listener above.
        loadSettings();         // обратно считываем настройки

    }
}
