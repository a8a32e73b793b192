/*
 * Runs the player through one user scenario per test on a fresh Host. Every test starts from the
 * same small Music folder, and the drawer, list, notification, widget and broadcasts all act
 * through Host so that each resulting service start runs before the asserts. The asserts read what
 * a user would see (list rows, header and now-playing text, button icons, toasts) and, through the
 * shadows, what the player was given and whether it plays. Where a test shows a second toast, it
 * calls host.later() first, because the app shows at most one toast a second.
 */
package ru.dalvenia.iuriy.foldyplayerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalvenia.iuriy.foldyplayerpro.Host.control;
import static ru.dalvenia.iuriy.foldyplayerpro.Host.icon;
import static ru.dalvenia.iuriy.foldyplayerpro.Host.primary;
import static ru.dalvenia.iuriy.foldyplayerpro.Host.row;
import static ru.dalvenia.iuriy.foldyplayerpro.Host.rows;
import static ru.dalvenia.iuriy.foldyplayerpro.Host.text;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import ru.dalvenia.iyriy.foldy_player_pro.R;

/** One test a job of shared/JOBS.md, in its order, each run as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * A new Host each test, so the services and activity maps start empty.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        // job02 counts five rows here: up, Sub/, a, b and c.MP3. notes.txt and .hidden.mp3 are
        // left out, and the uppercase extension still counts as music.
        host = new Host().files("Music/a.mp3", "Music/b.mp3", "Music/c.MP3", "Music/notes.txt",
                "Music/.hidden.mp3", "Music/Sub/d.ogg");
    }

    /**
     * Only a key-down event is sent, with no matching key-up.
     */
    static Intent mediaKey(int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private View widget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(host.app);
        // Creating the widget runs its provider's update; run() then serves any service start it
        // caused, and getViewFor returns the live view that later updates change.
        int id = shadowOf(manager).createWidget(AppWidgetFoldyFlayerPro.class, R.layout.widget1);
        host.run();
        return shadowOf(manager).getViewFor(id);
    }

    private SharedPreferences prefs() {
        // The preferences file whose keys the tests read after the app saves.
        return host.app.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
    }

    @Test
    public void job01_startShowsToolbarDrawerAndTheStorageMenu() {
        MainActivity activity = host.launch();

        assertNotNull(activity.getSupportActionBar());
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.nav_view);
        assertNotNull(navigation.getMenu().findItem(R.id.menu_sleep_timer));
        // The storage menu has three rows: root, local storage and SD card.
        assertEquals(3, rows(activity));
        assertEquals("/", row(activity, 0));
        assertEquals(activity.getString(R.string.local), row(activity, 1));
        assertEquals(activity.getString(R.string.sd), row(activity, 2));
        // The audio service is up from the start.
        assertNotNull(host.player());

        // The settings, timer and about screens open too.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        Robolectric.buildActivity(TimerActivity.class).setup();
        Robolectric.buildActivity(AboutActivity.class).setup();
    }

    @Test
    public void job02_folderBrowsingOpensGoesUpAndLeavesOnTwoBacks() {
        MainActivity activity = host.openMusic();

        // The header is the open folder's full path after a single space.
        assertEquals(" " + host.path("Music"), text(activity, R.id.header));
        assertEquals(5, rows(activity));
        assertEquals("\u2190 ../ ", row(activity, 0));
        assertEquals("Sub/", row(activity, 1));
        assertEquals("\u266a a.mp3", row(activity, 2));
        assertEquals("\u266a c.MP3", row(activity, 4));

        // Row 1 is Sub/; inside it, row 0 is the up row and row 1 is d.ogg.
        host.tap(activity, 1);
        assertEquals("\u266a d.ogg", row(activity, 1));
        host.tap(activity, 0);
        assertEquals(" " + host.path("Music"), text(activity, R.id.header));
        // Back from Music returns to storage, where Music/ is the second row.
        activity.onBackPressed();
        assertEquals(" " + host.storage.getPath(), text(activity, R.id.header));
        assertEquals("Music/", row(activity, 1));

        // On the storage menu, a first Back asks for a second one, which leaves.
        MainActivity start = host.launch();
        start.onBackPressed();
        assertEquals(start.getString(R.string.press_again), ShadowToast.getTextOfLatestToast());
        assertFalse(start.isFinishing());
        // The second Back falls inside the window, because Host cleared the last-Back time when it
        // was built.
        start.onBackPressed();
        assertTrue(start.isFinishing());
    }

    @Test
    public void job03_playingAFolderSongShowsNumberArtistTitleAndTimes() {
        // Only b.mp3 gets an artist, which shows as the middle line of nowPlay.
        ShadowMediaMetadataRetriever.addMetadata(host.path("Music/b.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        MainActivity activity = host.openMusic();

        host.tap(activity, "\u266a b.mp3");

        assertTrue(host.playing());
        assertEquals(host.file("Music/b.mp3"), host.source());
        // "2/3" is b's place among the three playable files a, b and c; the lines after it are the
        // artist, then the file name.
        assertEquals("2/3\nBand\nb.mp3", text(activity, R.id.nowPlay));
        assertEquals("3:20", text(activity, R.id.timeMax));
        // After 61 s the clock reads 1:01, and the seek bar counts in milliseconds, so it reads
        // 61_000.
        host.advance(61_000);
        assertEquals("1:01", text(activity, R.id.timeMin));
        assertEquals(61_000, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());

        // The system may destroy the service mid-track, and restart it with no intent and no
        // player; the controls then find no player. The decoder acts as a device's does.
        shadowOf(host.player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // run() then destroys the service and drops it from Host's map, so the next start builds a
        // new instance.
        host.app.stopService(new Intent(host.app, BackgroundAudioServiceFoldyFlayerPro.class));
        host.run();
        host.advance(1000);
        host.click(activity, R.id.imageButtonPlay);
        // Relies on the click above having started a new instance; the null intent replays a
        // restart by the system.
        host.service(BackgroundAudioServiceFoldyFlayerPro.class).onStartCommand(null, 0, 0);
        host.click(activity, R.id.imageButtonPlay);
        host.advance(1000);
        assertFalse(host.playing());
    }

    @Test
    public void job04_everyPauseControlPausesAndResumesTheSamePlayer() {
        MainActivity activity = host.openMusic();
        host.tap(activity, "\u266a a.mp3");
        // The widget is made after playback starts, so it begins in the playing state.
        View widget = widget();

        // Each control below toggles the same player, and the assert after each one checks the
        // result.
        host.click(activity, R.id.imageButtonPlay);
        assertFalse(host.playing());
        assertEquals(R.drawable.play, icon((ImageButton) activity.findViewById(R.id.imageButtonPlay)));
        host.click(host.notification().findViewById(R.id.imageButtonNotifycationPause));
        assertTrue(host.playing());
        host.click(widget.findViewById(R.id.imageButtonWidgetPause));
        assertFalse(host.playing());
        host.broadcast(control(2));
        assertTrue(host.playing());
        host.broadcast(mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertFalse(host.playing());
        host.broadcast(mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY));
        assertTrue(host.playing());
        // Resuming through the media key keeps a.mp3, rather than reloading another file.
        assertEquals(host.file("Music/a.mp3"), host.source());
        host.broadcast(mediaKey(KeyEvent.KEYCODE_MEDIA_STOP));
        assertFalse(host.playing());
    }

    @Test
    public void job05_nextAndPreviousFromEveryControl() {
        MainActivity activity = host.openMusic();
        // The widget is made before the first tap, unlike in job04.
        View widget = widget();
        host.tap(activity, "\u266a a.mp3");

        host.click(activity, R.id.imageButtonNext);
        assertEquals(host.file("Music/b.mp3"), host.source());
        // Letting b run for its full DURATION ends it, and playback moves on to c.MP3 by itself.
        host.advance(Host.DURATION);
        assertEquals(host.file("Music/c.MP3"), host.source());
        host.click(activity, R.id.imageButtonPrev);
        assertEquals(host.file("Music/b.mp3"), host.source());
        host.click(host.notification().findViewById(R.id.imageButtonNotifycationPrev));
        assertEquals(host.file("Music/a.mp3"), host.source());
        host.click(widget.findViewById(R.id.imageButtonWidgetNext));
        assertEquals(host.file("Music/b.mp3"), host.source());
        host.click(host.notification().findViewById(R.id.imageButtonNotifycationNext));
        assertEquals(host.file("Music/c.MP3"), host.source());
        host.click(widget.findViewById(R.id.imageButtonWidgetPrev));
        assertEquals(host.file("Music/b.mp3"), host.source());
        host.broadcast(mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        assertEquals(host.file("Music/a.mp3"), host.source());
        host.broadcast(mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals(host.file("Music/b.mp3"), host.source());
        // The asserts after these two broadcasts show which way each task code moves.
        host.broadcast(control(3));
        assertEquals(host.file("Music/c.MP3"), host.source());
        host.broadcast(control(1));
        assertEquals(host.file("Music/b.mp3"), host.source());
        assertTrue(host.playing());

        // Repeat and random toggle on a tap and show their state.
        ImageButton loop = (ImageButton) activity.findViewById(R.id.imageButtonLoop);
        host.click(loop);
        assertEquals(R.drawable.loop_on, icon(loop));
        // With repeat on, Next keeps b.mp3 as the source.
        host.click(activity, R.id.imageButtonNext);
        assertEquals(host.file("Music/b.mp3"), host.source());
        host.click(loop);
        assertEquals(R.drawable.loop_off, icon(loop));
        ImageButton random = (ImageButton) activity.findViewById(R.id.imageButtonRandom);
        host.click(random);
        assertEquals(R.drawable.random_on, icon(random));
        host.click(random);
        assertEquals(R.drawable.random_off, icon(random));
    }

    @Test
    public void job06_draggingTheSeekBarMovesThePlayingTrack() {
        MainActivity activity = host.openMusic();
        host.tap(activity, "\u266a a.mp3");
        host.advance(1000);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);

        // The x of the middle of the track, inside the padding; with DURATION 200_000 this is
        // about 100_000 ms.
        float middle = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, middle, 5, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, middle, 5, 0));
        host.run();

        // The lower bound allows for thumb and rounding offsets around the exact middle.
        assertTrue(seekBar.getProgress() > 90_000);
        // The tap must also seek the player itself, not just move the bar.
        assertEquals(seekBar.getProgress(), host.player().getCurrentPosition());
    }

    @Test
    public void job07_allSongsListsTheMediaStoreByTitleAndPlaysTheTappedRow() {
        MainActivity activity = host.launch();

        host.drawer(activity, R.id.menu_all_songs);
        assertEquals(4, rows(activity));
        assertEquals("a", row(activity, 0));
        assertEquals("d", row(activity, 3));
        host.tap(activity, 1);

        long id = ((ListView) activity.findViewById(R.id.list)).getAdapter().getItemId(1);
        Uri uri = Uri.withAppendedPath(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        assertEquals(DataSource.toDataSource(host.app, uri), host.source());
        assertTrue(host.playing());
        // With no artist, nowPlay has only the position among four rows and the title.
        assertEquals("2/4\nb", text(activity, R.id.nowPlay));

        // A row that the player can't open leaves the service standing, and nothing plays.
        long brokenId = ((ListView) activity.findViewById(R.id.list)).getAdapter().getItemId(2);
        Uri broken = Uri.withAppendedPath(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(brokenId));
        // Opening this row's Uri throws an IOException from the decoder.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.app, broken), new IOException("corrupt"));
        host.tap(activity, 2);
        // Host.playing() still reaches a player here, so the service survived the failure.
        assertFalse(host.playing());
    }

    @Test
    public void job08_searchListsMatchingTitlesAndPlaysOne() {
        MainActivity activity = host.launch();

        host.search(activity, "c");
        assertEquals(1, rows(activity));
        assertEquals("c", row(activity, 0));
        host.tap(activity, 0);
        assertTrue(host.playing());
        // Numbering counts within the search results, so it reads 1/1.
        assertEquals("1/1\nc", text(activity, R.id.nowPlay));

        // Clears the one-toast-a-second limit so the not-found toast is actually shown.
        host.later();
        host.search(activity, "zz");
        assertEquals(0, rows(activity));
        assertEquals(activity.getString(R.string.not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job09_longPressDeletesAFileAndAFolderAfterTheDialog() {
        MainActivity activity = host.openMusic();

        // Row 4 is c.MP3; after deletion the list has four rows.
        delete(activity, 4);
        assertFalse(new File(host.path("Music/c.MP3")).exists());
        assertEquals(activity.getString(R.string.deleted) + ": c.MP3", ShadowToast.getTextOfLatestToast());
        assertEquals(4, rows(activity));
        // Clears the toast limit so the next deletion's toast is not suppressed.
        host.later();
        // Row 1 is Sub/; the folder goes along with its d.ogg, and a.mp3 moves up to row 1.
        delete(activity, 1);
        assertFalse(new File(host.path("Music/Sub")).exists());
        assertEquals("\u266a a.mp3", row(activity, 1));

        // A row whose file can no longer be read is not offered for deletion.
        host.later();
        new File(host.path("Music/b.mp3")).delete();
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Row 2 is still b.mp3 in the list, but its file no longer exists, so a toast replaces the
        // dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        assertEquals(activity.getString(R.string.closed_folder), ShadowToast.getTextOfLatestToast());
    }

    private void delete(MainActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        // The negative button confirms here: the asserts after delete() find the file gone.
        host.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
    }

    @Test
    public void job10_optionsMenuMakesTheOpenFolderTheStartFolderAndCloses() {
        MainActivity activity = host.openMusic();

        shadowOf(activity).clickMenuItem(R.id.menu_make_default);
        // The stored value is the full path of the open folder.
        assertEquals(host.path("Music"), prefs().getString("KEY_STRING_START_FOLDER", null));
        MainActivity next = host.launch();
        assertEquals(" " + host.path("Music"), text(next, R.id.header));

        // Clears the toast limit before the refusal toast that follows.
        host.later();
        host.drawer(next, R.id.menu_all_songs);
        // In all-songs mode there is no open folder, so the app only shows the alert toast.
        shadowOf(next).clickMenuItem(R.id.menu_make_default);
        assertEquals(next.getString(R.string.menu_make_default_alert), ShadowToast.getTextOfLatestToast());
        shadowOf(next).clickMenuItem(R.id.menu_close);
        assertTrue(next.isFinishing());
    }

    @Test
    public void job11_themeDialogStoresTheNumberAndRestartsInThatTheme() {
        MainActivity activity = host.launch();

        host.drawer(activity, R.id.menu_app_theme);
        // Choosing item 4 stores 5, as the assert below shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);

        assertEquals(5, prefs().getInt("themes", 0));
        assertTrue(activity.isFinishing());
        // The activity finishes and asks for its own restart; launching that intent brings up the
        // themed instance.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        MainActivity themed = host.launch(restart);
        // The themed colorPrimary equals the Indigo dark colour resource, and the drawer header's
        // background uses it too.
        int indigo = themed.getResources().getColor(R.color.colorPrimaryDark_Indigo);
        assertEquals(indigo, primary(themed));
        View header = ((NavigationView) themed.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.L0);
        assertEquals(indigo, ((ColorDrawable) header.getBackground()).getColor());
        // The settings and timer screens take the light variant of the same colour.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(indigo, primary(settings));
        assertNotNull(settings.getSupportActionBar());
        assertEquals(indigo, primary(Robolectric.buildActivity(TimerActivity.class).setup().get()));
    }

    @Test
    public void job12_settingsAreShownSavedAndFollowedAtTheNextStart() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Serves anything the screen started while it was set up.
        host.run();

        CheckBox popup = (CheckBox) settings.findViewById(R.id.checkBoxPopup);
        // These asserts are the defaults on a fresh install.
        assertTrue(popup.isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.checkBoxChangeMemory)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.checkBoxPause)).isChecked());
        Spinner spinner = (Spinner) settings.findViewById(R.id.spinner);
        assertEquals(1, spinner.getSelectedItemPosition());
        assertEquals("/", text(settings, R.id.editText));

        host.click(popup);
        host.click(settings, R.id.checkBoxChangeMemory);
        host.click(settings, R.id.checkBoxPause);
        spinner.setSelection(0);
        ((EditText) settings.findViewById(R.id.editText)).setText(host.path("Music"));
        host.run();
        host.click(settings, R.id.buttonSave);

        assertTrue(settings.isFinishing());
        assertEquals(settings.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        // Each getBoolean or getInt default is the opposite of the expected value, so a key that
        // was never saved fails the assert.
        assertFalse(prefs().getBoolean("KEY_CHECKBOX_POPUP", true));
        assertTrue(prefs().getBoolean("KEY_CHECKBOX_CHANGE_MEMORY", false));
        assertFalse(prefs().getBoolean("KEY_CHECKBOX_PAUSE", true));
        assertEquals(0, prefs().getInt("KEY_SPINNER_START_SCREEN", 1));

        // All songs at the start, from the internal table, where this machine has none.
        MainActivity activity = host.launch();
        assertEquals(0, rows(activity));
        // The start folder is opened in folder mode; a missing one falls back with a toast.
        prefs().edit().putInt("KEY_SPINNER_START_SCREEN", 1).commit();
        assertEquals(" " + host.path("Music"), text(host.launch(), R.id.header));
        // Clears the toast limit so the wrong-folder toast can show.
        host.later();
        prefs().edit().putString("KEY_STRING_START_FOLDER", host.path("Gone")).commit();
        // With the start folder missing, the app falls back to the three-row storage menu.
        assertEquals(3, rows(host.launch()));
        assertEquals(settings.getString(R.string.wrong_default_folder), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job13_sleepTimerStopsPlaybackAtZero() {
        MainActivity activity = host.openMusic();
        host.tap(activity, "\u266a a.mp3");

        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
        host.run();
        // The timer screen opens at 30.
        assertEquals("30", text(timer, R.id.editTextTimer));
        host.click(timer, R.id.button2);
        assertEquals("10", text(timer, R.id.editTextTimer));
        // The reopened screen below reads 3 after 2 minutes, so the timer was set to 5 minutes and
        // runs out 3 minutes later.
        host.click(timer, R.id.button1);
        host.click(timer, R.id.buttonOk);
        assertTrue(timer.isFinishing());

        host.advance(2 * 60_000);
        TimerActivity reopened = Robolectric.buildActivity(TimerActivity.class).setup().get();
        host.run();
        assertEquals("3", text(reopened, R.id.editTextTimer));
        // Still playing with 3 minutes left on the timer.
        assertTrue(host.playing());
        host.advance(3 * 60_000);
        assertFalse(host.playing());
        assertEquals(timer.getString(R.string.timer_is_over), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job14_notificationShowsTheSongAlternatesWhenPausedAndGoesWithTheApp() {
        MainActivity activity = host.openMusic();
        host.tap(activity, "\u266a a.mp3");

        View shown = host.notification();
        // The notification shows the file name only.
        assertEquals("a.mp3", text(shown, R.id.textViewNotification));
        assertEquals(R.drawable.pause, icon((ImageButton) shown.findViewById(R.id.imageButtonNotifycationPause)));
        host.click(activity, R.id.imageButtonPlay);
        // Each state change posts a new notification, so it is read again after every click.
        assertEquals(R.drawable.play, icon((ImageButton) host.notification().findViewById(R.id.imageButtonNotifycationPause)));
        host.click(host.notification().findViewById(R.id.imageButtonNotifycationNext));
        assertEquals(host.file("Music/b.mp3"), host.source());
        assertEquals(R.drawable.pause, icon((ImageButton) host.notification().findViewById(R.id.imageButtonNotifycationPause)));

        shadowOf(activity).clickMenuItem(R.id.menu_close);
        // Closing only finishes the activity; end() completes the lifecycle, after which the
        // notification is gone.
        host.end(activity);
        assertNull(host.notification());
    }

    @Test
    public void job15_widgetShowsTheSongAndStateAndItsButtonsReachTheService() {
        ShadowMediaMetadataRetriever.addMetadata(host.path("Music/a.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        View widget = widget();
        // Before anything plays, the widget shows the app name.
        assertEquals(host.app.getString(R.string.app_name), text(widget, R.id.textViewWidget));

        MainActivity activity = host.openMusic();
        host.tap(activity, "\u266a a.mp3");
        // The same widget view is updated in place, showing the artist, then the file name,
        // without the number that nowPlay has.
        assertEquals("Band\na.mp3", text(widget, R.id.textViewWidget));
        ImageButton pause = (ImageButton) widget.findViewById(R.id.imageButtonWidgetPause);
        assertEquals(R.drawable.pause, icon(pause));
        host.click(pause);
        assertFalse(host.playing());
        assertEquals(R.drawable.play, icon((ImageButton) widget.findViewById(R.id.imageButtonWidgetPause)));
        host.click(widget.findViewById(R.id.imageButtonWidgetNext));
        assertEquals(host.file("Music/b.mp3"), host.source());

        // Tapping the widget text launches MainActivity.
        widget.findViewById(R.id.textViewWidget).performClick();
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void job16_unpluggingTheHeadsetOrARingingPhonePauses() {
        MainActivity activity = host.openMusic();
        host.tap(activity, "\u266a a.mp3");

        // A state of 0 in the headset-plug broadcast means the headset was unplugged.
        host.broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertFalse(host.playing());
        host.tap(activity, "\u266a a.mp3");
        assertTrue(host.playing());
        TelephonyManager telephony = host.app.getSystemService(TelephonyManager.class);
        // Setting the call state notifies the registered phone-state listeners; run() then serves
        // what they start.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
        host.run();
        assertFalse(host.playing());

        // With the setting off, unplugging leaves playback alone.
        shadowOf(activity).clickMenuItem(R.id.menu_close);
        // The first activity is closed and ended so the next launch reads the changed preference.
        host.end(activity);
        prefs().edit().putBoolean("KEY_CHECKBOX_PAUSE", false).commit();
        MainActivity again = host.openMusic();
        host.tap(again, "\u266a b.mp3");
        host.broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(host.playing());
    }

    @Test
    public void job17_drawerOpensAboutBuyAndTheStorePage() {
        MainActivity activity = host.launch();

        host.drawer(activity, R.id.menu_about);
        // Each drawer item starts an activity, read from the shadow's queue of started activities.
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        host.drawer(activity, R.id.menu_buy);
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(BuyActivity.class.getName(), buy.getComponent().getClassName());
        // Building BuyActivity with the drawer's intent must not throw.
        Robolectric.buildActivity(BuyActivity.class, buy).setup();
        host.drawer(activity, R.id.menu_rate);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate intent names the app's package in its id query parameter.
        assertEquals("ru.dalvenia.iyriy.foldy_player_pro", rate.getData().getQueryParameter("id"));
    }
}
