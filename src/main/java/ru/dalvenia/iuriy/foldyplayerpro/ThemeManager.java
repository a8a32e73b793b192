/*
 * Maps a saved theme number to a style and applies it to an activity. There are two families: a
 * dark one without an action bar and a light "W" one. In both switches numbers 2 to 10 pick a
 * colour, and any other value, including 0 and 1, falls to the black style of that family.
 * setTheme only takes effect before the activity inflates its layout, so callers use it before
 * setContentView.
 */
package ru.dalvenia.iuriy.foldyplayerpro;

import android.app.Activity;
import android.content.Intent;

import ru.dalvenia.iyriy.foldy_player_pro.R;

public class ThemeManager {

    /**
     * Static, so the value lasts only as long as the process. The choice that survives restarts is
     * the "themes" preference read by the activities.
     */
    public static int currentTheme;

    /**
     * Stores the number and relaunches the same activity class as a new instance. themeId is not
     * applied here, so the new instance has to apply a theme itself.
     */
    public static void restartWithTheme(Activity activity, int themeId) {
        currentTheme = themeId;

        activity.finish();
        activity.startActivity(new Intent(activity, activity.getClass()));
    }

    /**
     * For example, newTheme 5 gives the indigo style and 1 gives the black one.
     */
    public static void applyDarkTheme(Activity activity, int newTheme) {
        switch (newTheme) {
            case 2:
                activity.setTheme(R.style.Theme1_Red_NoActionBar);
                break;
            case 3:
                activity.setTheme(R.style.Theme1_Pink_NoActionBar);
                break;
            case 4:
                activity.setTheme(R.style.Theme1_Purple_NoActionBar);
                break;
            case 5:
                activity.setTheme(R.style.Theme1_Indigo_NoActionBar);
                break;
            case 6:
                activity.setTheme(R.style.Theme1_Blue2_NoActionBar);
                break;
            case 7:
                activity.setTheme(R.style.Theme1_Green_NoActionBar);
                break;
            case 8:
                activity.setTheme(R.style.Theme1_Green2_NoActionBar);
                break;
            case 9:
                activity.setTheme(R.style.Theme1_Yellow_NoActionBar);
                break;
            case 10:
                activity.setTheme(R.style.Theme1_Orange_NoActionBar);
                break;
            default:
                activity.setTheme(R.style.Theme0_Black_NoActionBar);
                break;

        }
    }

    /**
     * Uses the same numbering as applyDarkTheme, so a colour added to one switch belongs in the
     * other too. For example, 7 gives the green W style.
     */
    public static void applyLightTheme(Activity activity, int newTheme) {
        switch (newTheme) {
            case 2:
                activity.setTheme(R.style.Theme1_RedW);
                break;
            case 3:
                activity.setTheme(R.style.Theme1_PinkW);
                break;
            case 4:
                activity.setTheme(R.style.Theme1_PurpleW);
                break;
            case 5:
                activity.setTheme(R.style.Theme1_IndigoW);
                break;
            case 6:
                activity.setTheme(R.style.Theme1_Blue2W);
                break;
            case 7:
                activity.setTheme(R.style.Theme1_GreenW);
                break;
            case 8:
                activity.setTheme(R.style.Theme1_Green2W);
                break;
            case 9:
                activity.setTheme(R.style.Theme1_YellowW);
                break;
            case 10:
                activity.setTheme(R.style.Theme1_OrangeW);
                break;
            default:
                activity.setTheme(R.style.Theme0_BlackW);
                break;
        }

    }
}
