/*
 * Robolectric tests that drive the player's screens through a Host fixture. The fixture is seeded
 * with three songs in one folder and one in a subfolder. The tests check next and previous in
 * folder, all-songs and search modes, then the duration text, the theme fallback, timer input and
 * control broadcasts. Each test picks a song by tapping a row index or a label, presses buttons,
 * and compares the current source, the now-playing text and the playing state. playedOver and
 * repeatReplaysThenNextStops bundle the random and repeat checks.
 */
package ru.dalvenia.iuriy.foldyplayerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.dalvenia.iuriy.foldyplayerpro.Host.rows;
import static ru.dalvenia.iuriy.foldyplayerpro.Host.text;
import static ru.dalvenia.iuriy.foldyplayerpro.Host.control;
import static ru.dalvenia.iuriy.foldyplayerpro.Host.icon;
import static ru.dalvenia.iuriy.foldyplayerpro.Host.primary;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import ru.dalvenia.iyriy.foldy_player_pro.R;

/** The rules that the jobs rest on: next and previous in each mode, the time text, themes, timer. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Rebuilt before every test, so no playback or mode state carries from one test to the next.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Music holds three songs directly and d.ogg sits one level down, which is why folder
        // counts read "/3" while all-songs and search read "/4".
        host = new Host().files("Music/a.mp3", "Music/b.mp3", "Music/c.mp3", "Music/Sub/d.ogg");
    }

    private void next(MainActivity activity) {
        host.click(activity, R.id.imageButtonNext);
    }

    /** Presses Next, playback going on each time; returns what played, the first song included. */
    private Set<DataSource> playedOver(MainActivity activity, int presses) {
        // A set collapses repeats, so its size counts distinct songs; presses plus one distinct
        // entries means random never chose a song twice.
        Set<DataSource> played = new HashSet<>();
        played.add(host.source());
        for (int i = 0; i < presses; i++) {
            next(activity);
            // Checked on every press so that random stopping early fails here rather than showing
            // up as a short set.
            assertTrue(host.playing());
            played.add(host.source());
        }
        return played;
    }

    /** From the last song: Next with repeat on replays it, then Next with repeat off stops. */
    private void repeatReplaysThenNextStops(MainActivity activity) {
        DataSource last = host.source();
        // Repeat is turned on and later off again; the final Next must run with it off, or it
        // would replay instead of stopping.
        host.click(activity, R.id.imageButtonLoop);
        next(activity);
        assertEquals(last, host.source());
        assertTrue(host.playing());
        host.click(activity, R.id.imageButtonLoop);
        next(activity);
        assertFalse(host.playing());
    }

    private MainActivity allSongs() {
        MainActivity activity = host.launch();
        host.drawer(activity, R.id.menu_all_songs);
        return activity;
    }

    @Test
    public void folderNextStopsPastTheLastSongAndPreviousStaysOnTheFirst() {
        MainActivity activity = host.openMusic();
        // Song rows in the folder view are labelled with a note sign before the file name.
        host.tap(activity, "\u266a a.mp3");

        // Prev on the first song does not wrap to the last; it stays on a.mp3.
        host.click(activity, R.id.imageButtonPrev);
        assertEquals(host.file("Music/a.mp3"), host.source());
        assertEquals("1/3\na.mp3", text(activity, R.id.nowPlay));
        next(activity);
        next(activity);
        assertEquals("3/3\nc.mp3", text(activity, R.id.nowPlay));
        // Next past the third song stops playback and restores the play icon, rather than wrapping
        // to a.mp3.
        next(activity);
        assertFalse(host.playing());
        assertEquals(R.drawable.play, icon((ImageButton) activity.findViewById(R.id.imageButtonPlay)));
    }

    @Test
    public void folderRepeatReplaysAndRandomPlaysEachSongOnceThenStops() {
        MainActivity activity = host.openMusic();
        host.tap(activity, "\u266a b.mp3");
        host.click(activity, R.id.imageButtonLoop);
        next(activity);
        assertEquals(host.file("Music/b.mp3"), host.source());
        host.click(activity, R.id.imageButtonLoop);

        host.click(activity, R.id.imageButtonRandom);
        // Starting on b, two presses plus the first song give three distinct songs, the whole
        // folder.
        assertEquals(3, playedOver(activity, 2).size());
        // Once every song has played, one more Next stops instead of starting a new round.
        next(activity);
        assertFalse(host.playing());

        // With repeat on, a song that the tag reader can't open stops playback instead of being
        // tried again and again.
        host.click(activity, R.id.imageButtonRandom);
        host.tap(activity, "\u266a a.mp3");
        host.click(activity, R.id.imageButtonLoop);
        // The tag reader is made to throw for c.mp3 before it is tapped, while repeat is still on.
        ShadowMediaMetadataRetriever.addException(host.file("Music/c.mp3"), new IllegalArgumentException());
        host.tap(activity, "\u266a c.mp3");
        assertFalse(host.playing());
    }

    @Test
    public void folderNextAfterASearchStaysInTheFolder() {
        MainActivity activity = host.launch();
        // An empty query matches all four songs, as the search test below counts; playing from it
        // first puts the player in search mode before the folder is opened.
        host.search(activity, "");
        host.tap(activity, 0);
        host.drawer(activity, R.id.menu_folders);
        host.tap(activity, activity.getString(R.string.local));
        host.tap(activity, "Music/");
        host.tap(activity, "\u266a a.mp3");

        next(activity);
        // b and "2/3" show the folder list replaced the earlier search results.
        assertEquals(host.file("Music/b.mp3"), host.source());
        assertEquals("2/3\nb.mp3", text(activity, R.id.nowPlay));

        // After a cancelled search, or with the all-songs list shown, previous and next stay in the
        // folder.
        host.drawer(activity, R.id.menu_search);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        host.click(activity, R.id.imageButtonPrev);
        assertEquals(host.file("Music/a.mp3"), host.source());
        host.drawer(activity, R.id.menu_all_songs);
        // Letting the song run out advances automatically. It still moves within the folder to b,
        // and the notification shows that file name.
        host.advance(Host.DURATION);
        assertEquals(host.file("Music/b.mp3"), host.source());
        assertEquals("b.mp3", text(host.notification(), R.id.textViewNotification));
    }

    @Test
    public void allSongsNextStopsPastTheLastRowUnlessRepeatIsOn() {
        MainActivity activity = allSongs();
        // Row 3 is the last of four, so the shared helper starts from the end of the list.
        host.tap(activity, 3);
        repeatReplaysThenNextStops(activity);
    }

    @Test
    public void allSongsRandomPlaysEveryRowOnceThenStopsUnlessRepeatIsOn() {
        MainActivity activity = allSongs();
        host.click(activity, R.id.imageButtonRandom);
        host.tap(activity, 0);

        // Three presses plus the first row cover all four rows once; the helper then starts from
        // whichever song random played last.
        assertEquals(4, playedOver(activity, 3).size());
        repeatReplaysThenNextStops(activity);
    }

    @Test
    public void searchNextAndPreviousStayInTheResultsAndStopPastTheLast() {
        MainActivity activity = host.launch();
        host.search(activity, "");
        assertEquals(4, rows(activity));
        host.tap(activity, 2);
        // Search rows show the title without its extension, so the label reads "c" rather than
        // "c.mp3".
        assertEquals("3/4\nc", text(activity, R.id.nowPlay));

        host.click(activity, R.id.imageButtonPrev);
        assertEquals("2/4\nb", text(activity, R.id.nowPlay));
        next(activity);
        next(activity);
        assertEquals("4/4\nd", text(activity, R.id.nowPlay));
        next(activity);
        assertFalse(host.playing());
    }

    @Test
    public void timeTextPadsSecondsBelowTen() {
        MainActivity activity = host.launch();
        host.broadcast(new Intent("ru.dalvenia.iyriy.foldy_player_pro.ACTION_MYINTENTSERVICETIME_FOLDY_PLAYER_PRO")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("ru.dalvenia.iyriy.foldy_player_pro.EXTRA_OUT_DURATION_FOLDY_PLAYER_PRO", 7_500));
        // 7500 ms gives 7 whole seconds, shown as 0 minutes and "07", the seconds padded to two
        // digits.
        assertEquals("0:07", text(activity, R.id.timeMax));
    }

    @Test
    public void unknownThemeNumberFallsBackToBlack() {
        // Written before launch so that onCreate reads the unknown theme number.
        host.app.getSharedPreferences("mysettings", Context.MODE_PRIVATE).edit().putInt("themes", 11).commit();

        MainActivity activity = host.launch();
        assertEquals(activity.getResources().getColor(R.color.colorMBlack), primary(activity));
        // SettingsActivity applies the same fallback as the main screen.
        assertEquals(activity.getResources().getColor(R.color.colorMBlack),
                primary(Robolectric.buildActivity(SettingsActivity.class).setup().get()));
    }

    @Test
    public void timerIgnoresTextThatIsNoNumber() {
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
        host.run();
        ((EditText) timer.findViewById(R.id.editTextTimer)).setText("soon");
        host.click(timer, R.id.buttonOk);

        // Text that is no number leaves the service with no minutes set.
        assertEquals(0, host.service(TimerService.class).remainingMinutes);
        TimerActivity reopened = Robolectric.buildActivity(TimerActivity.class).setup().get();
        host.run();
        // Reopening shows "30" instead of the rejected text.
        assertEquals("30", text(reopened, R.id.editTextTimer));
    }

    @Test
    public void controlBroadcastWithoutTheStatusCodeIsIgnored() {
        MainActivity activity = host.openMusic();
        host.tap(activity, "\u266a a.mp3");

        // A broadcast with a non-matching status code, and one with none, must both leave the song
        // and playback as they were.
        host.broadcast(control(3).putExtra("status_pro", 1));
        assertEquals(host.file("Music/a.mp3"), host.source());
        host.broadcast(control(4));
        assertTrue(host.playing());
    }
}
