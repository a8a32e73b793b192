/*
 * Main screen of a music player: it lists audio files by folder, lists the device's MediaStore
 * audio by title, filters those titles by a search, and drives playback by sending action intents
 * to a background audio service. A click in any of the three lists reaches playFolderSong,
 * playFromCursor or playSearchResult. Each of these records playMode and the track's name and
 * artist, hands the track to the service, then calls togglePlayPause to move playState from
 * started to playing and refresh the notification and widget. playNext and playPrevious choose the
 * following track from the list the current track came from: the frozen folder snapshot, the
 * MediaStore cursor or the search result lists, under the random and repeat flags. Broadcast
 * receivers registered in onCreate and unregistered in onDestroy carry the service's duration,
 * position and next/previous/pause messages, media keys, the headset jack and a control action
 * back into those same methods.
 */
package ru.dalvenia.iuriy.foldyplayerpro;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import ru.dalvenia.iyriy.foldy_player_pro.R;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * playState starts at 0, stateNone, and togglePlayPause has no case for it, so play/pause
     * presses do nothing until a play method sets stateStarted. From there the toggle moves
     * started to playing, playing to paused and paused to playing.
     */
    final private int stateNone = 0;
    final private int stateStarted = 1;
    final private int statePlaying = 2;
    final private int statePaused = 3;

    /**
     * displayNames and itemPaths are rebuilt together by loadFolder and kept index-aligned. The
     * list row at position p shows displayNames[p], and clicking it opens itemPaths[p].
     */
    private List<String> displayNames = null;
    private List<String> itemPaths = null;
    /**
     * Song rows of the folder on screen, with their note prefix. loadFolder points songTitles at
     * the same list.
     */
    public List<String> folderSongNames = null;
    /**
     * Positions already played in the current list, used by random mode. Every list click handler
     * clears it and seeds it with the clicked row, and pickRandomIndex appends each new pick.
     * Callers compare its size with the list's track count to decide when random play has run out.
     */
    public List<Integer> playedIndices = null;
    /**
     * Holds the itemPaths list of the folder where playback started. loadFolder assigns fresh
     * lists instead of clearing the old ones, so browsing to another folder leaves this list, and
     * next/previous, on the original folder.
     */
    public List<String> playlistPaths = null;
    public List<String> songTitles = null;

    public ArrayAdapter listAdapter;
    /**
     * folderListSize is the row count minus the first row ("../" or "/"), which is also the
     * highest valid index into itemPaths. folderOnlyCount is what remains after the songs. With
     * "../", 2 folders and 3 songs, the 6 rows give 5, 3 and 2, so the songs sit at indices 3 to
     * 5. The saved copies are frozen when a folder track is clicked.
     */
    public int folderListSize;
    public int savedFolderListSize;
    public int folderSongCount;
    public int savedFolderSongCount;
    public int folderOnlyCount;
    public int savedFolderOnlyCount;
    public String parentPath;
    public String currentPath;
    public String startFolder;
    private final Handler handler = new Handler();
    /**
     * folderIndex is the itemPaths index of the folder track now playing. nextIndex is the index
     * playNext or playPrevious last chose.
     */
    public int folderIndex = 0;
    public int nextIndex;
    public int randomStep;
    public int randomIndex;
    /**
     * cursorPosition is the all-songs cursor row last chosen for play. cursorCount is that
     * cursor's row count at the last loadSongList.
     */
    public int cursorPosition;
    SimpleCursorAdapter cursorAdapter;
    public int cursorCount;

    public Uri mediaUri;
    public Uri internalMediaUri;
    public static final String APP_PREFERENCES = "mysettings";
    public SharedPreferences prefs;

    private DurationReceiver durationReceiver;
    private CurrentTimeReceiver currentTimeReceiver;
    private NextReceiver nextReceiver;
    private PreviousReceiver prevReceiver;
    private PausePlaybackReceiver pauseReceiver;
    private MediaButtonReceiver mediaButtonReceiver;
    private HeadsetReceiver headsetReceiver;

    private TextView headerText;
    TextView nowPlayView;
    TextView minTimeView;
    TextView maxTimeView;
    private SeekBar seekBar;
    Intent serviceIntent;

    public String toastText;
    public String nowPlayingText;
    public Toast lastToast;

    public String secondaryStorage = System.getenv("SECONDARY_STORAGE");
    public String listSongName;
    public String folderSongName;
    public String artistFromList;
    public String artistFromFolder;
    public String currentName;
    public String searchQuery;
    public String cursorTitle;
    public String cursorId;
    public ArrayList<String> searchTitles;
    public ArrayList<String> searchIds;
    /**
     * Raised by every play method. ensurePhoneListener uses the first raise, to 1, to register the
     * call listener once.
     */
    public int playCount;
    /**
     * playIndex is the search-result index playNext chose. searchPosition and searchCount are the
     * index and list size that playSearchResult stored for the current search track.
     */
    public int playIndex;
    public int searchPosition;
    /**
     * The random and repeat buttons take their on/off state from the parity of these click counts.
     * Both start at 0 with the flags off, so the first click turns a mode on.
     */
    public int randomClickCount;
    public int repeatClickCount = 0;
    public int searchCount;
    /**
     * 0 is all songs, 1 folders and 2 search, as set by the drawer. It decides what the back key
     * and the make-default item do. onCreate replaces the start value with the saved start-screen
     * setting.
     */
    public int screenMode = 1;
    /**
     * The screenMode of the list that the playing track came from. Next, previous and the shown
     * name follow it, whichever list is on screen.
     */
    public int playMode;
    public int selectedTheme;
    /**
     * searchPending is set by the search dialog so that the next loadSongList filters, and it is
     * cleared there. searchActive marks that the list shows search results, and it chooses which
     * click listener loadSongList installs.
     */
    public boolean searchPending;
    private int playState;
    int themeId;
    boolean proEnabled;
    boolean toastEnabled;
    boolean popupToastEnabled;
    boolean randomOn;
    boolean repeatOn;
    boolean pauseOnUnplug;
    /**
     * False until a play method runs. playNext and playPrevious do nothing before that, so media
     * keys and service messages cannot start playback from an empty state.
     */
    boolean playbackStarted = false;
    public boolean searchActive = false;

    public Context appContext;
    /**
     * Parent directory of the external storage directory. It is the fallback start folder and one
     * of the paths that loadFolder turns into the three-row storage chooser.
     */
    private String rootPath = Environment.getExternalStorageDirectory().getParent();
    public String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Targets of the chooser's "local" and "SD" rows. onCreate swaps them when the change-memory
     * setting is on.
     */
    public String primaryRoot;
    public String secondaryRoot;

    /**
     * Keys in the APP_PREFERENCES file. keyStartFolder is also written by the make-default menu
     * item.
     */
    final String keyPro = "KEY_CHECKBOX_PRO";
    final String keyPopup = "KEY_CHECKBOX_POPUP";
    final String keyPause = "KEY_CHECKBOX_PAUSE";
    final String keyChangeMemory = "KEY_CHECKBOX_CHANGE_MEMORY";
    final String keyNonstandardSd = "KEY_NONSTANDARD_SD";
    final String keyStartScreen = "KEY_SPINNER_START_SCREEN";
    final String keyStartFolder = "KEY_STRING_START_FOLDER";

    /**
     * These are final ints with constant initialisers, so Java treats them as constant variables
     * and accepts them as case labels. Their values continue into the literal cases 4 to 10 used
     * beside them.
     */
    final int constantOne = 1;
    final int constantTwo = 2;
    final int constantThree = 3;

    ImageButton randomButton;
    ImageButton loopButton;
    ImageButton prevButton;
    ImageButton playButton;
    ImageButton nextButton;

    private TelephonyManager telephonyManager;

    /**
     * These are static, so the toast and back-press timers are shared by every instance of the
     * activity and keep their values when it is recreated in the same process.
     */
    private static long lastToastTime = 0;
    private static long lastBackPressTime = 0;

    // Directories first, then files, each group sorted by lower-cased name
    Comparator<? super File> fileComparator = new Comparator<File>()
    {
        @Override
        public int compare(File file1, File file2) {
            // A worked case: "b.mp3", "Music", "a.mp3", "docs" sort to docs, Music, a.mp3, b.mp3.
            // Directories always come before files, whatever their names.
            if (file1.isDirectory()) {
                if (file2.isDirectory()) return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
                else return -1;
            } if (file2.isDirectory()) return 1;
            else return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
        }
    } ;

    /**
     * Reacts only to the headset-plug broadcast. State 0 means unplugged, and playback then pauses
     * if the pause-on-unplug setting is on. Plugging in (1) or a missing extra (-1) changes
     * nothing.
     */
    private class HeadsetReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
            {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        if (pauseOnUnplug){
                            pausePlayback();
                        }
                        break;
                    case 1:
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Receives the next-track action registered in onCreate and moves on exactly as the next
     * button does.
     */
    public class NextReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            playNext();
        }
    }

    /**
     * Takes the track length in milliseconds from the extra, or 0 if it is absent. The seek bar's
     * maximum is set in the same unit, so bar progress and seekTo values are milliseconds too.
     */
    public class DurationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int totalTime = intent.getIntExtra("ru.dalvenia.iyriy.foldy_player_pro.EXTRA_OUT_DURATION_FOLDY_PLAYER_PRO", 0);
            seekBar.setMax(totalTime);
            String totalTimeString;
            // Minutes are totalTime / 60000 and seconds the rest of the whole seconds. For 90000
            // this gives 1 and 30, shown as "1:30".
            int minutes = totalTime / 1000 / 60;
            int sec = totalTime / 1000 % 60;
            // Seconds below ten get a leading zero: 65000 ms gives 1 and 5, shown as "1:05" rather
            // than "1:5".
            if (sec < 10) {
                totalTimeString = minutes + ":" + "0" + sec;
            } else totalTimeString = minutes + ":" + sec;
            maxTimeView.setText(totalTimeString);
        }
    }

    public class PreviousReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            playPrevious();
        }
    }

    /**
     * Updates the elapsed-time label and the bar from each position broadcast. It then installs a
     * fresh seek-bar listener, which replaces the one set by the previous broadcast.
     */
    public class CurrentTimeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int currentTime = intent.getIntExtra("ru.dalvenia.iyriy.foldy_player_pro.EXTRA_OUT_CURRENT_TIME_FOLDY_PLAYER_PRO", 0);
            String currentTimeString;
            int minutes = currentTime / 1000 / 60;
            int sec = currentTime / 1000 % 60;
            if (sec < 10) {
                currentTimeString = minutes + ":" + "0" + sec;
            } else currentTimeString = minutes + ":" + sec;
            minTimeView.setText(currentTimeString);
            seekBar.setProgress(currentTime);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int lastProgress;
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek. The setProgress call above also fires
                    // onProgressChanged with fromUser false. Without this check, every position
                    // broadcast would be sent straight back to the service as a seek.
                    if (fromUser){
                        lastProgress = seekBar.getProgress();
                        seekTo(lastProgress);
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });
        }
    }

    /**
     * Created and registered in onCreate, and unregistered in onDestroy.
     */
    BroadcastReceiver controlReceiver;

    View.OnClickListener randomClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            randomClickCount ++;
            // An even count means off. Both branches reset randomStep, and the toast obeys the
            // shared one-a-second limit.
            if (randomClickCount % 2 == 0 )
            {
                toastText = getString(R.string.random_off);
                showToast(toastText);
                randomButton.setImageResource(R.drawable.random_off);
                randomOn = false;
                randomStep = 0;
            }
            else
            {
                toastText = getString(R.string.random_on);
                showToast(toastText);
                randomButton.setImageResource(R.drawable.random_on);
                randomOn = true;
                randomStep = 0;
            }
        }
    };

    View.OnClickListener repeatClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            repeatClickCount++;
            // Same parity rule as random. Repeat is checked before random in playNext, so with
            // both on the current track repeats.
            if (repeatClickCount % 2 == 0)
            {
                toastText = getString(R.string.repeat_off);
                showToast(toastText);
                repeatOn = false;
                loopButton.setImageResource(R.drawable.loop_off);
            }
            else
            {
                toastText = getString(R.string.repeat_on);
                showToast(toastText);
                repeatOn = true;
                loopButton.setImageResource(R.drawable.loop_on);
            }
        }
    };

    View.OnClickListener prevClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            playPrevious();
        }
    };

    View.OnClickListener playClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            togglePlayPause();
        }
    };

    View.OnClickListener nextClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            playNext();
        }
    };

    /**
     * Maps media key codes to player actions. The play, pause and play-pause keys all call the
     * same toggle, so the result follows playState rather than which key was pressed. Other key
     * codes are ignored.
     */
    public class MediaButtonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == event.getKeyCode()) {
                    playPrevious();
                } else if (KeyEvent.KEYCODE_MEDIA_PAUSE == event.getKeyCode()) {
                    togglePlayPause();
                } else if (KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode()) {
                    togglePlayPause();
                } else if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == event.getKeyCode()) {
                    togglePlayPause();
                } else if (KeyEvent.KEYCODE_MEDIA_STOP == event.getKeyCode()) {
                    stopPlayback();
                } else if (KeyEvent.KEYCODE_MEDIA_NEXT == event.getKeyCode()) {
                    playNext();
                }
            }
        }
    }

    /**
     * Calls the toggle rather than a plain pause, so this action also resumes a paused track.
     */
    public class PausePlaybackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            togglePlayPause();
        }
    }
    /**
     * Draws from [min, min + max), since Math.random is in [0, 1): pickRandomIndex(0, 5) yields 0
     * to 4, and pickRandomIndex(3, 3) yields 3 to 5. A draw already in playedIndices makes another
     * draw by recursion. The recursive call leaves its result in the randomIndex field, which the
     * outer call then returns. Callers compare playedIndices.size() with the count before calling.
     */
    public int pickRandomIndex(final int min, final int max) {
        randomIndex = (int) (Math.random() * (max)) + min;
        if (playedIndices.contains(randomIndex)) {
            pickRandomIndex(min, max);
        } else {
            playedIndices.add(randomIndex);
        }
        return randomIndex;
    }

    /**
     * Plays a search-result track from its MediaStore URI, its index in the results and the result
     * count. It reads the artist tag, shows "index+1/count" with the artist (when present) and the
     * title, sends the URI string to the audio service under the search action, and stores index
     * and count for playNext/playPrevious. For index 0 of 4 results the text starts "1/4".
     */
    public void playSearchResult(final Uri outUri, final String outTitle, final int cursorPos, final int cursorCount) {
        try {
            playCount++;
            // The counter is raised first, so the first play of any kind makes it 1 and registers
            // the call listener.
            ensurePhoneListener();
            playbackStarted = true;
            playMode = 2;
            // Reading the tag first means a URI that cannot be opened throws before the display,
            // the service or the state are touched, and the catch below moves on.
            MediaMetadataRetriever smmr = new MediaMetadataRetriever();
            smmr.setDataSource(getApplicationContext(), outUri);
            String artistName = smmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            smmr.release();
            artistFromList = artistName;
            if (artistName == null) {
                nowPlayingText = (cursorPos + 1) + "/" + cursorCount + "\n" + outTitle;
            } else nowPlayingText = (cursorPos + 1) + "/" + cursorCount + "\n" + artistName + "\n" + outTitle;
            nowPlayView.setText(nowPlayingText);
            listSongName = outTitle;
            toastText = outTitle;
            showPopupToast(toastText);
            String parseUri = String.valueOf(outUri);
            serviceIntent = new Intent(this, BackgroundAudioServiceFoldyFlayerPro.class);
            serviceIntent.setAction("ru.dalvenia.iyriy.foldy_player_pro.ACTION_MYSEARCH_FOLDY_PLAYER_PRO");
            serviceIntent.putExtra("intent_selUri", parseUri);
            startService(serviceIntent);
            // playNext and playPrevious step from these stored values. playNext passes its pick
            // back in here as cursorPos, so the next step starts from it.
            searchCount = cursorCount;
            searchPosition = cursorPos;
            // stateStarted makes the toggle take its start branch. That branch starts the progress
            // updater, shows the notification and updates the widget without sending a resume,
            // then leaves playState at statePlaying.
            playState = stateStarted;
            togglePlayPause();
            playButton.setImageResource(R.drawable.pause);
        }  catch (IllegalArgumentException |IllegalStateException |NullPointerException e1)
        {
            // Any failure, such as a file the metadata reader cannot open, skips to the next
            // track. With repeat on the next track is this one, so playback stops instead.
            if (repeatOn) stopPlayback(); else playNext();
        } catch (Exception e) {
            if (repeatOn) stopPlayback(); else playNext();
        }
    }

    /**
     * Plays an all-songs track in the same way as playSearchResult, but under the all-songs action
     * and playMode 0. The count shown comes from the cursorCount field set by loadSongList, so row
     * 2 of 120 shows "3/120".
     */
    public void playFromCursor(final Uri outUri, final String outTitle, final Cursor cursor, final int cursorPos) {
        try {
            playCount++;
            ensurePhoneListener();
            playbackStarted = true;
            playMode = 0;
            MediaMetadataRetriever smmr = new MediaMetadataRetriever();
            smmr.setDataSource(getApplicationContext(), outUri);
            artistFromList = smmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            smmr.release();
            if (artistFromList == null) {
                nowPlayingText = (cursorPos + 1) + "/" + cursorCount + "\n" + outTitle;
            } else
                nowPlayingText = (cursorPos + 1) + "/" + cursorCount + "\n" + artistFromList + "\n" + outTitle;
            nowPlayView.setText(nowPlayingText);
            listSongName = outTitle;
            toastText = outTitle;
            showPopupToast(toastText);
            String parseUri = String.valueOf(outUri);
            serviceIntent = new Intent(this, BackgroundAudioServiceFoldyFlayerPro.class);
            serviceIntent.setAction("ru.dalvenia.iyriy.foldy_player_pro.ACTION_ALL_FOLDY_PLAYER_PRO");
            serviceIntent.putExtra("intent_selUri", parseUri);
            startService(serviceIntent);
            playState = stateStarted;
            togglePlayPause();
            playButton.setImageResource(R.drawable.pause);
        } catch (IllegalArgumentException | IllegalStateException | NullPointerException e1){
            if (repeatOn) stopPlayback(); else playNext();
        } catch (Exception e) {
            if (repeatOn) stopPlayback(); else playNext();
        }
    }

    /**
     * Deletes a file, or a directory with everything below it, then reports and reloads sPath. The
     * same name and sPath are passed down the recursion, so each deleted entry inside a folder
     * also toasts the top item's name and reloads sPath. The one-a-second toast limit keeps most
     * of those toasts from showing.
     */
    public void deleteFile(File file, final String name, final String sPath) {
        if (file.exists())
        {
            if (file.isDirectory())
            {
                // Contents go first, because File.delete removes a directory only when it is
                // empty.
                File[] list = file.listFiles();
                for(File content : list){
                    deleteFile(content, name, sPath);}
                file.delete(); }
            else
            {
                file.delete();
            }
            // Success is judged by whether the file still exists afterwards, not by the return
            // value of delete.
            if (!file.exists()) {
                toastText = getString(R.string.deleted) + ": " + name;
                showToast(toastText);
                loadFolder(sPath);
            } else {
                toastText = "Error: " + getString(R.string.not_deleted) + ": " + name;
                showToast(toastText);
            }
        }
    }

    /**
     * Fills the list with a folder's subfolders and audio files, or with the storage chooser, and
     * sets the row-count fields and both click listeners. Clicking a file starts a folder session
     * that next/previous keep using after the user browses away.
     */
    public void loadFolder(final String folderPath)
    {
        headerText.setText(" " + folderPath);
        displayNames = new ArrayList<>();
        itemPaths = new ArrayList<>();
        folderSongNames = new ArrayList<>();
        final File innerFile = new File(folderPath);
        final File[] files = innerFile.listFiles();
        // The storage root, "/", "/storage" or an empty path show three rows instead of a listing.
        // "/" leads back to rootPath, and the local and SD rows open primaryRoot and
        // secondaryRoot. parentPath and currentPath keep their previous values on this path.
        if (folderPath.equals(rootPath) || folderPath.equals("/") || folderPath.equals("/storage") || folderPath.isEmpty())
        {
            displayNames.add("/");
            itemPaths.add(rootPath);
            displayNames.add(getString(R.string.local));
            itemPaths.add(primaryRoot);
            displayNames.add(getString(R.string.sd));
            itemPaths.add(secondaryRoot);
        }
        else
        {
            File openFolder = new File(folderPath);
            // The first row goes up one level. parentPath and currentPath are set here for the
            // back key and the make-default item.
            displayNames.add("\u2190" + " ../ ");
            itemPaths.add(openFolder.getParent());
            parentPath = openFolder.getParent();
            currentPath = String.valueOf(openFolder);
            Arrays.sort(files, fileComparator);
            for (int i = 0; i < files.length; i++)
            {
                File file = files[i];
                // Hidden or unreadable entries are skipped. Readable directories, and files whose
                // lower-cased name ends in one of the audio extensions, get both a path and a row.
                // Every other file is left out of both lists, which keeps them aligned.
                if (!file.isHidden() && file.canRead()) {
                    if (file.isDirectory() || file.getName().toLowerCase().endsWith(".mp3")
                            || file.getName().toLowerCase().endsWith(".wav")
                            || file.getName().toLowerCase().endsWith(".flac")
                            || file.getName().toLowerCase().endsWith(".ogg")
                            || file.getName().toLowerCase().endsWith(".aac")
                            || file.getName().toLowerCase().endsWith(".mp4")
                            || file.getName().toLowerCase().endsWith(".ape")
                            || file.getName().toLowerCase().endsWith(".mpga")) {
                        itemPaths.add(file.getPath());
                    }
                    if (file.isDirectory()) {
                        displayNames.add(file.getName() + "/");
                    } else if (file.getName().toLowerCase().endsWith(".mp3")
                            || file.getName().toLowerCase().endsWith(".wav")
                            || file.getName().toLowerCase().endsWith(".flac")
                            || file.getName().toLowerCase().endsWith(".ogg")
                            || file.getName().toLowerCase().endsWith(".aac")
                            || file.getName().toLowerCase().endsWith(".mp4")
                            || file.getName().toLowerCase().endsWith(".ape")
                            || file.getName().toLowerCase().endsWith(".mpga")) {
                        // Songs carry a note-sign prefix both in their row and in folderSongNames.
                        displayNames.add( "\u266a" + " " + file.getName());
                        folderSongNames.add("\u266a" + " " + file.getName());
                    }
                }
            }
        }

        listAdapter = new ArrayAdapter<>(this, R.layout.row, displayNames);
        // getCount() - 1 leaves out the first row, so the value equals the last index into
        // itemPaths.
        folderListSize = listAdapter.getCount() - 1;
        folderSongCount = folderSongNames.size();
        folderOnlyCount = folderListSize - folderSongCount;
        songTitles = folderSongNames;

        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(listAdapter);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Deletion is offered only on the folder screen. The long press returns true in
                // every mode, so no click follows it.
                if (screenMode == 1) {
                    final File file = new File(itemPaths.get(position));
                    if (file.canRead()) {
                        final String name = file.getName();
                        final String sPath = file.getParent();
                        final CharSequence[] dialogItems = {getString(R.string.long_delete), getString(R.string.cancel)};
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                        // The negative button, labelled delete, runs deleteFile. The positive
                        // button, labelled cancel, only shows a toast.
                        alertDialog.setTitle(name)
                                .setCancelable(true)
                                .setNegativeButton(getString(R.string.long_delete),new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        deleteFile(file, name, sPath);
                                    }
                                })
                                .setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        toastText = getString(R.string.cancel);
                                        showToast(toastText);
                                    }
                                });
                        AlertDialog innerDialog = alertDialog.create();
                        innerDialog.show();
                    } else {
                        toastText = getString(R.string.closed_folder);
                        showToast(toastText);
                    }
                }
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final File file = new File(itemPaths.get(position));
                // A readable directory opens in place. An unreadable one only shows a toast.
                if (file.isDirectory()){
                    if (file.canRead()) {
                        loadFolder(itemPaths.get(position));
                    } else {
                        toastText = getString(R.string.closed_folder);
                        showToast(toastText);
                    }
                }
                else {
                    String filePath = file.getAbsolutePath();
                    String name = file.getName();
                    // A file click starts a new folder session. The random history is reset to the
                    // clicked row, and the path list and counts are frozen into the saved fields
                    // used by playFolderSong, playNext and playPrevious.
                    randomStep = 0;
                    playedIndices.clear();
                    playedIndices.add(position);
                    playlistPaths = itemPaths;
                    folderIndex = position;
                    savedFolderListSize = folderListSize;
                    savedFolderSongCount = folderSongCount;
                    savedFolderOnlyCount = folderOnlyCount;
                    playFolderSong(filePath, name, savedFolderListSize, position);
                }
            }
        });
    }

    /**
     * Sends ACTION_1 with the track name to the notification service. togglePlayPause uses it on
     * start and resume, and updateNotification's ACTION_2 on pause. Only the name is put in the
     * intent.
     */
    public void showNotification(final String name, final String artist) {
        Intent serviceIntent = new Intent(this, NotificationServiceFoldyPlayerProNew.class);
        serviceIntent.setAction("ACTION_1");
        serviceIntent.putExtra("nameOfSong", name);
        startService(serviceIntent);
    }

    /**
     * Plays a file from the frozen folder session by path. The counter shown is the song's place
     * among the folder's songs: with 2 subfolders, index 3 of 3 songs shows "1/3". Unlike the
     * other two play methods, it runs the toggle before handing the path to the audio service
     * under the folder action.
     */
    public void playFolderSong(final String filePath, final String name, final int lastIndex, final int listIndex) {
        try {

            playCount++;
            ensurePhoneListener();
            playbackStarted = true;
            playMode = 1;
            MediaMetadataRetriever smmr = new MediaMetadataRetriever();
            smmr.setDataSource(filePath);
            artistFromFolder = smmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            smmr.release();
            if (artistFromFolder == null) {
                // listIndex - savedFolderOnlyCount turns an itemPaths index into a 1-based song
                // number, because songs follow the first row and the subfolders.
                nowPlayingText = ((listIndex - savedFolderOnlyCount) + "/" + savedFolderSongCount) + "\n" + name;
            } else
                nowPlayingText = ((listIndex - savedFolderOnlyCount) + "/" + savedFolderSongCount) + "\n" + artistFromFolder + "\n" + name;
            nowPlayView.setText(nowPlayingText);
            toastText = name;
            folderSongName = name;
            showPopupToast(toastText);
            playState = stateStarted;
            togglePlayPause();
            serviceIntent = new Intent(this, BackgroundAudioServiceFoldyFlayerPro.class);
            serviceIntent.setAction("ru.dalvenia.iyriy.foldy_player_pro.ACTION_FOLDERS_FOLDY_PLAYER_PRO");
            serviceIntent.putExtra("intent_pathSong", filePath);
            startService(serviceIntent);
        } catch (IllegalArgumentException |IllegalStateException |NullPointerException e2) {
            if (repeatOn) stopPlayback(); else playNext();
        } catch (Exception e) {
            if (repeatOn) stopPlayback(); else playNext();
        }
    }

    /**
     * Handles the drawer items. The list items set screenMode before loading; the other items open
     * screens, dialogs or a web page. The drawer is closed after any item.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // loadSongList clears searchActive, so this installs the plain cursor click listener even
        // after a search.
        if (id == R.id.menu_all_songs) {
            screenMode = 0;
            loadSongList();
            headerText.setText(getString(R.string.all_songs) + " :");
        }
        else if (id == R.id.menu_folders) {
            screenMode = 1;
            loadFolder(startFolder);
        }
        else if (id == R.id.menu_search) {
            // The list changes only when the dialog's OK is pressed; showSearchDialog also sets
            // the mode.
            screenMode = 2;
            showSearchDialog();
        }
        else if (id == R.id.menu_sleep_timer) {
            Intent timerIntent = new Intent(this, TimerActivity.class);
            timerIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(timerIntent);
        }
        else if (id == R.id.menu_settings) {
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(settingsIntent);
        }
        else if (id == R.id.menu_equalizer) {
        }
        else if (id == R.id.menu_app_theme) {
            showThemeDialog();
        }
        else if(id == R.id.menu_buy) {
            Intent buyIntent = new Intent(this, BuyActivity.class);
            buyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(buyIntent);
        }
        else if(id == R.id.menu_rate) {
            // Opens a web page through ACTION_VIEW, in whatever app handles it.
            String url = "https://play.google.com/store/apps/details?id=ru.dalvenia.iyriy.foldy_player_pro";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
        else if (id == R.id.menu_about) {
            Intent aboutIntent = new Intent(this, AboutActivity.class);
            aboutIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(aboutIntent);

        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Asks the audio service to seek to a position in milliseconds, the unit of the bar set by
     * DurationReceiver.
     */
    public void seekTo(int seekProgress)
    {
        Intent serviceIntent = new Intent(this, BackgroundAudioServiceFoldyFlayerPro.class);
        serviceIntent.setAction("ru.dalvenia.iyriy.foldy_player_pro.ACTION_SEEK_CHANGE_FOLDY_PLAYER_PRO");
        serviceIntent.putExtra("Progress", seekProgress);
        startService(serviceIntent);
    }

    /**
     * Shows at most one toast a second. The time is stored even when a toast is suppressed, so
     * calls at 0, 600 and 1300 ms show only the first: at 1300 only 700 ms have passed since 600.
     * The timer is shared with showPopupToast.
     */
    public void showToast(String message)
    {
        if (toastEnabled) {
            if (lastToastTime + 1_000 <= System.currentTimeMillis())
            {
                if (lastToast != null) lastToast.cancel();
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
            lastToastTime = System.currentTimeMillis();
        }
    }

    /**
     * The pause counterpart of showNotification, under ACTION_2 and with the name only.
     */
    public void updateNotification(final String name, final String artist) {
        Intent serviceIntent = new Intent(this, NotificationServiceFoldyPlayerProNew.class);
        serviceIntent.setAction("ACTION_2");
        serviceIntent.putExtra("nameOfSong", name);
        startService(serviceIntent);
    }

    /**
     * Stops playback, stores the theme number and hands it to ThemeManager. commit writes
     * synchronously, so the value is stored before the restart call. Numbers must match the order
     * of showThemeDialog and the header colours in onCreate. Values outside 1 to 10 only stop
     * playback.
     */
    public void changeTheme(int menuItem) {
        stopPlayback();
        SharedPreferences.Editor editor = prefs.edit();
        switch (menuItem) {
            case constantOne:
                editor.putInt("themes", 1);
                editor.commit();
                ThemeManager.restartWithTheme(MainActivity.this, 1);
                ThemeManager.currentTheme = 1;
                break;
            case constantTwo:
                editor.putInt("themes", 2);
                editor.commit();
                ThemeManager.restartWithTheme(MainActivity.this, 2);
                ThemeManager.currentTheme = 2;
                break;
            case constantThree:
                editor.putInt("themes", 3);
                editor.commit();
                ThemeManager.restartWithTheme(MainActivity.this, 3);
                ThemeManager.currentTheme = 3;
                break;
            case 4:
                editor.putInt("themes", 4);
                editor.commit();
                ThemeManager.restartWithTheme(MainActivity.this, 4);
                ThemeManager.currentTheme = 4;
                break;
            case 5:
                editor.putInt("themes", 5);
                editor.commit();
                ThemeManager.restartWithTheme(MainActivity.this, 5);
                ThemeManager.currentTheme = 5;
                break;
            case 6:
                editor.putInt("themes", 6);
                editor.commit();
                ThemeManager.restartWithTheme(MainActivity.this, 6);
                ThemeManager.currentTheme = 6;
                break;
            case 7:
                editor.putInt("themes", 7);
                editor.commit();
                ThemeManager.restartWithTheme(MainActivity.this, 7);
                ThemeManager.currentTheme = 7;
                break;
            case 8:
                editor.putInt("themes", 8);
                editor.commit();
                ThemeManager.restartWithTheme(MainActivity.this, 8);
                ThemeManager.currentTheme = 8;
                break;
            case 9:
                editor.putInt("themes", 9);
                editor.commit();
                ThemeManager.restartWithTheme(MainActivity.this, 9);
                ThemeManager.currentTheme = 9;
                break;
            case 10:
                editor.putInt("themes", 10);
                editor.commit();
                ThemeManager.restartWithTheme(MainActivity.this, 10);
                ThemeManager.currentTheme = 10;
                break;
        }
    }

    /**
     * The track-title toast, governed by the popup setting and the same one-a-second timer as
     * showToast.
     */
    public void showPopupToast(String message)
    {
        if (popupToastEnabled) {
            if (lastToastTime + 1_000 <= System.currentTimeMillis())
            {
                if (lastToast != null) lastToast.cancel();
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
            lastToastTime = System.currentTimeMillis();
        }
    }

    /**
     * Sends the name, artist and playState to the widget update service for every instance of the
     * widget provider. togglePlayPause calls this before it assigns the new state, so the value
     * sent is the state being left: 1 on a start, 2 on a pause, 3 on a resume.
     */
    public void updateWidget(final String name, final String artist){
        ComponentName myWidget = new ComponentName(getApplicationContext(), AppWidgetFoldyFlayerPro.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(myWidget);
        Intent serviceIntent = new Intent(getApplicationContext(), UpdateServiceFoldyPlayerPro.class);
        serviceIntent.setAction("ru.dalvenia.iyriy.foldy_player_pro.ACTION_UPDATE_FOLDY_PLAYER_PRO");
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        serviceIntent.putExtra("nameOfSong", name);
        serviceIntent.putExtra("artist", artist);
        serviceIntent.putExtra("state", playState);
        startService(serviceIntent);
    }

    /**
     * Registers the call listener once. Every play method raises playCount just before calling
     * this, so the first track makes the count 1.
     */
    public void ensurePhoneListener() {
        if (playCount == 1) {
            listenPhoneState();
        }
    }

    /**
     * Any failure, such as a missing phone permission, is swallowed, and playback goes on without
     * call handling.
     */
    public void listenPhoneState() {
        try {
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (SecurityException|IllegalArgumentException |IllegalStateException|NullPointerException e1){}
        catch (Exception e) {}
    }

        /**
         * Tries the two environment variables in turn and falls back to "/mnt/". The non-standard
         * SD setting overrides the result with "/storage/".
         */
        public void detectSecondaryStorage() {
            secondaryStorage = System.getenv("SECONDARY_STORAGE");
            if (secondaryStorage == null || secondaryStorage.length() == 0) {
                secondaryStorage = System.getenv("EXTERNAL_SDCARD_STORAGE");
            }
            if (secondaryStorage == null || secondaryStorage.isEmpty())
                secondaryStorage = "/mnt/";
            if (prefs.getBoolean(keyNonstandardSd, false)) {
                secondaryStorage = "/storage/";
            }
        }

        /**
         * Only an incoming ring pauses playback. Idle and off-hook change nothing, so nothing
         * resumes when the call ends.
         */
        public PhoneStateListener callStateListener = new PhoneStateListener(){
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        pausePlayback();
                        break;
                    default:
                        break;
                }
            }
        };


        /**
         * Queries mediaUri ordered by title and shows the titles. With searchPending set, it
         * filters them into searchTitles/searchIds and shows those instead. loadInBackground is
         * called directly, so the query runs on the calling thread.
         */
        public void loadSongList () {
            searchActive = false;
            ListView listView = (ListView) findViewById(R.id.list);
            String[] columns = new String[]{"title",};
            int[] to = new int[]{android.R.id.text1};
            CursorLoader cursorLoader = new CursorLoader(this, mediaUri, null, null, null, "title");
            Cursor cursor = cursorLoader.loadInBackground();
            cursorCount = cursor.getCount();
            // The cursor that this one replaces is closed, and its observers go with it.
            if (cursorAdapter != null) cursorAdapter.changeCursor(null);
            // The list follows changes to the MediaStore table.
            cursorAdapter = new SimpleCursorAdapter(this, R.layout.list_item, cursor, columns, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
            listView.setAdapter(cursorAdapter);

            if (searchPending) {
                searchTitles = new ArrayList<>();
                searchIds = new ArrayList<>();
                {
                    // This loop consumes the cursor; later handlers move to positions explicitly,
                    // so its final position does not matter. It starts before the first row, as
                    // setAdapter has moved the cursor to the list's selection. searchTitles and
                    // searchIds are filled in step and share indices.
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        cursorTitle = cursor.getString(cursor.getColumnIndex("title"));
                        cursorId = cursor.getString(cursor.getColumnIndex("_id"));
                        // String.contains is case-sensitive and matches anywhere in the title:
                        // "love" matches "Endless love" but not "Love Song". The header changes
                        // only when at least one title matches.
                        if (cursorTitle.contains(searchQuery)) {
                            headerText.setText(getString(R.string.search) + " :" + searchQuery);
                            searchTitles.add(cursorTitle);
                            searchIds.add(cursorId);
                        }
                    }
                }
                if (searchTitles.isEmpty()){
                    toastText = getString(R.string.not_found);
                    showToast(toastText);
                }
                // The result list replaces the cursor adapter on the view. cursorAdapter keeps its
                // cursor, which playPrevious still reads.
                listAdapter = new ArrayAdapter<>(this, R.layout.row, searchTitles);
                listView.setAdapter(listAdapter);
                searchActive = true;
                searchPending = false;
                screenMode = 2;
            }
            // A plain call cleared searchActive at the top, so only a call that just ran a search
            // installs the result listener.
            if (searchActive) {
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Uri outUri = Uri.withAppendedPath(mediaUri, searchIds.get(position));
                        final String outTitle = searchTitles.get(position);
                        final int cursorCount = searchTitles.size();
                        randomStep = 0;
                        playedIndices.clear();
                        playedIndices.add(position);
                        cursorPosition = position;
                        playSearchResult(outUri, outTitle, cursorPosition, cursorCount);
                    }
                });
            }
            else {
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        // In this mode the cursor adapter is shown, so the clicked position is the
                        // cursor row.
                        Cursor cursor = cursorAdapter.getCursor();
                        cursor.moveToPosition(position);
                        String selectedId = cursor.getString(cursor.getColumnIndex("_id"));
                        final String outTitle = cursor.getString(cursor.getColumnIndex("title"));
                        Uri outUri = Uri.withAppendedPath(mediaUri, selectedId);
                        cursorPosition = position;
                        randomStep = 0;
                        playedIndices.clear();
                        playedIndices.add(position);
                        playFromCursor(outUri, outTitle, cursor, cursorPosition);
                    }
                });
            }
        }

        /**
         * Asks the notification service to cancel its notification. onDestroy then stops that
         * service.
         */
        public void cancelNotification(){
            Intent serviceIntent = new Intent(this, NotificationServiceFoldyPlayerProNew.class);
            serviceIntent.setAction("ACTION_CANCEL");
            startService(serviceIntent);
        }

        public void stopNotification(){
            Intent myService = new Intent(this, NotificationServiceFoldyPlayerProNew.class);
            stopService(myService);
        }

        public void togglePlayPause() {
            String name;
            String artist;
            // A folder track shows its name and artist. All-songs and search tracks both use
            // listSongName, which playFromCursor and playSearchResult set.
            if (playMode == 1) {
                name = folderSongName;
                artist = artistFromFolder;
            }
            else {
                name = listSongName;
                artist = artistFromList;
            }
            currentName = name;
            // stateNone has no case, so a toggle before the first track does nothing. Only the
            // paused case sends a resume; the started case relies on the play method having just
            // sent the track.
            switch (playState) {
                case stateStarted:
                    startProgressUpdater();
                    playButton.setImageResource(R.drawable.pause);
                    showNotification(name, artist);
                    updateWidget(name, artist);
                    playState = statePlaying;
                    break;
                case statePlaying:
                    pausePlayback();
                    startProgressUpdater();
                    playButton.setImageResource(R.drawable.play);
                    updateNotification(name, artist);
                    updateWidget(name, artist);
                    playState = statePaused;
                    break;
                case statePaused:
                    resumePlayback();
                    startProgressUpdater();
                    playButton.setImageResource(R.drawable.pause);
                    showNotification(name, artist);
                    updateWidget(name, artist);
                    playState = statePlaying;
                    break;
            }
        }

        /**
         * Closes the drawer, then handles the press by screenMode, with the same press still
         * counting. Leaving the screen needs two presses less than a second apart.
         */
        @Override
        public void onBackPressed() {
            appContext = getApplicationContext();
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            }
            // With presses at 0 and 700 ms, the second pauses and leaves. With presses at 0 and
            // 1500 ms, the second only shows the hint again and restarts the window.
            switch (screenMode) {
                case 0:
                    if (lastBackPressTime + 1_000 > System.currentTimeMillis()) {
                        pausePlayback();
                        super.onBackPressed();
                    } else {
                        toastText = getString(R.string.press_again);
                        showToast(toastText);
                    }
                    lastBackPressTime = System.currentTimeMillis();
                    break;
                case 1:
                    // At top level, the first press shows the storage chooser. A second press
                    // within a second stops playback and leaves.
                    if (parentPath.equals("/storage") || parentPath.equals("/storage/emulated") || parentPath.equals("/")) {
                        if (lastBackPressTime + 1_000 > System.currentTimeMillis()) {
                            stopPlayback();
                            super.onBackPressed();
                        } else {
                            loadFolder(rootPath);
                            toastText = getString(R.string.press_again);
                            showToast(toastText);
                        }
                        lastBackPressTime = System.currentTimeMillis();
                    } else {
                        // In the start folder, a quick second press leaves without pausing.
                        // Anywhere else, the press goes up one folder.
                        if (currentPath.equals(startFolder)) {
                            if (lastBackPressTime + 1_000 > System.currentTimeMillis()) {
                                super.onBackPressed();
                            } else {
                                toastText = getString(R.string.press_again);
                                showToast(toastText);
                            }
                            lastBackPressTime = System.currentTimeMillis();
                        } else loadFolder(parentPath);
                    }
                    break;
                case 2:
                    if (lastBackPressTime + 1_000 > System.currentTimeMillis()) {
                        pausePlayback();
                        super.onBackPressed();
                    } else {
                        toastText = getString(R.string.press_again);
                        showToast(toastText);
                    }
                    lastBackPressTime = System.currentTimeMillis();
                    break;
                case 3:
                    super.onBackPressed();
                    break;
                default:
                    super.onBackPressed();
            }
        }

        /**
         * Reads the settings, applies the saved theme, resolves the storage roots, builds the
         * views and the start screen, colours the drawer header, and registers the receivers. It
         * starts the audio service last.
         */
        @Override
        protected void onCreate (Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            playCount = 0;
            mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            internalMediaUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
            prefs = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            themeId = prefs.getInt("themes", 1);
            if (prefs.contains("themes")) {
                ThemeManager.applyDarkTheme(MainActivity.this, themeId);
            }
            proEnabled = prefs.getBoolean(keyPro, false);
            // toastEnabled ends up true on both paths; only popupToastEnabled follows the popup
            // setting, which defaults to on.
            if (!prefs.getBoolean(keyPopup, true)) {
                toastEnabled = true;
                popupToastEnabled = false;
            }
            else {
                toastEnabled = true;
                popupToastEnabled = true;
            }
            detectSecondaryStorage();
            if (secondaryStorage == null || secondaryStorage.isEmpty())
                secondaryStorage = "/mnt/";
            // With change-memory on, the all-songs list reads the internal MediaStore table, and
            // the chooser's local and SD rows swap their targets.
            if (prefs.getBoolean(keyChangeMemory, false)) {
                mediaUri = internalMediaUri;
                primaryRoot = secondaryStorage;
                secondaryRoot = externalRoot;
            }
            else {
                primaryRoot = externalRoot;
                secondaryRoot = secondaryStorage;
            }
            if (!prefs.getBoolean(keyPause, true)) {
                pauseOnUnplug = false;
            }
            else pauseOnUnplug = true;

            // Defaults to folders. Only 0 and 1 load a list below; any other saved value leaves
            // the list empty until a drawer item is chosen.
            screenMode = prefs.getInt(keyStartScreen, constantOne);
            setContentView(R.layout.activity_main);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.setDrawerListener(toggle);
            toggle.syncState();
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
            appContext = getApplicationContext();
            headerText = (TextView) findViewById(R.id.header);
            prevButton = (ImageButton) findViewById(R.id.imageButtonPrev);
            prevButton.setOnClickListener(prevClickListener);
            nextButton = (ImageButton) findViewById(R.id.imageButtonNext);
            nextButton.setOnClickListener(nextClickListener);
            playButton = (ImageButton) findViewById(R.id.imageButtonPlay);
            playButton.setOnClickListener(playClickListener);
            randomButton = (ImageButton) findViewById(R.id.imageButtonRandom);
            randomButton.setOnClickListener(randomClickListener);
            loopButton = (ImageButton) findViewById(R.id.imageButtonLoop);
            loopButton.setOnClickListener(repeatClickListener);
            nextButton = (ImageButton) findViewById(R.id.imageButtonNext);
            minTimeView = (TextView) findViewById(R.id.timeMin);
            maxTimeView = (TextView) findViewById(R.id.timeMax);
            nowPlayView = (TextView) findViewById(R.id.nowPlay);
            randomOn = false;
            repeatOn = false;
            playedIndices = new ArrayList<>();
            // A top-level value, so a back press in folder mode before any non-root folder was
            // listed takes the top-level branch.
            parentPath = "/storage";
            // A saved start folder that no longer exists falls back to rootPath with a toast.
            String lastPath = prefs.getString(keyStartFolder, rootPath);
            File lastPathFile = new File(lastPath);
            if (lastPathFile.exists()){
                startFolder = lastPath;
            }
            else {
                showToast(getString(R.string.wrong_default_folder));
                startFolder = rootPath;}
            switch (screenMode) {
                case 0:
                    loadSongList();
                    break;
                case 1:
                    loadFolder(startFolder);
                    break;
            }
            seekBar = (SeekBar) findViewById(R.id.seekBar);
            View header = navigationView.getHeaderView(0);
            View topLayout = header.findViewById(R.id.L0);
            // Header colours for themes 1 to 10, in the order of showThemeDialog. Any other number
            // leaves the header as laid out.
            switch (themeId) {
                case constantOne: {
                    topLayout.setBackgroundColor(getResources().getColor(R.color.colorMBlack));
                    navigationView.setItemIconTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorMBlack)));
                    break;
                }

                case constantTwo: {
                    topLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark_Red));
                    navigationView.setItemIconTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimaryDark_Red)));
                    break;
                }
                case constantThree: {
                    topLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark_Pink));
                    navigationView.setItemIconTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimaryDark_Pink)));
                    break;
                }
                case 4: {
                    topLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark_Purple));
                    navigationView.setItemIconTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimaryDark_Purple)));
                    break;
                }
                case 5: {
                    topLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark_Indigo));
                    navigationView.setItemIconTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimaryDark_Indigo)));
                    break;
                }
                case 6: {
                    topLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark_Blue2));
                    navigationView.setItemIconTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimaryDark_Blue2)));
                    break;
                }
                case 7: {
                    topLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark_Green));
                    navigationView.setItemIconTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimaryDark_Green)));
                    break;
                }
                case 8: {
                    topLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark_Green2));
                    navigationView.setItemIconTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimaryDark_Green2)));
                    break;
                }
                case 9: {
                    topLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark_Yellow));
                    navigationView.setItemIconTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimaryDark_Yellow)));
                    break;
                }
                case 10: {
                    topLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark_Orange));
                    navigationView.setItemIconTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimaryDark_Orange)));
                    break;
                }
            }

            controlReceiver = new BroadcastReceiver() {


                @Override
                public void onReceive(Context context, Intent intent) {
                    int task = intent.getIntExtra("task_pro", 0);
                    int status = intent.getIntExtra("status_pro", 0);
                    // Commands are only accepted when they carry the expected status code
                    if (status == 479409) {
                        // Task 1 plays the previous track, 2 toggles and 3 plays the next track;
                        // other values are ignored.
                        switch (task) {
                            case constantOne:
                                playPrevious();
                                break;
                            case constantTwo:
                                togglePlayPause();
                                break;
                            case constantThree:
                                playNext();
                                break;
                        }
                    }
                }
            };

            // Senders must use exactly this action string for the control receiver to get their
            // broadcast.
            String BROADCAST_ACTION_FOLDY_PLAYER_PRO = "ru.dalvenia.iyriy.foldy_player_pro" + ".BROADCAST_ACTION." + "ofaetoHO4t";
            IntentFilter intFilterControl = new IntentFilter(BROADCAST_ACTION_FOLDY_PLAYER_PRO);
            registerReceiver(controlReceiver, intFilterControl);

            // Every receiver registered here is unregistered in onDestroy. The two lists must stay
            // in step, since unregistering a receiver that was never registered throws
            // IllegalArgumentException.
            nextReceiver = new NextReceiver();
            IntentFilter intFilterNext = new IntentFilter("ru.dalvenia.iyriy.foldy_player_pro.ACTION_MYINTENTSERVICE_FOLDY_PLAYER_PRO");
            intFilterNext.addCategory(Intent.CATEGORY_DEFAULT);
            registerReceiver(nextReceiver, intFilterNext);

            durationReceiver = new DurationReceiver();
            IntentFilter intFilterDuration = new IntentFilter("ru.dalvenia.iyriy.foldy_player_pro.ACTION_MYINTENTSERVICETIME_FOLDY_PLAYER_PRO");
            intFilterDuration.addCategory(Intent.CATEGORY_DEFAULT);
            registerReceiver(durationReceiver, intFilterDuration);

            currentTimeReceiver = new CurrentTimeReceiver();
            IntentFilter intFilterCurrent = new IntentFilter("ru.dalvenia.iyriy.foldy_player_pro.ACTION_MYINTENTSERVICE_CURRENT_FOLDY_PLAYER_PRO");
            intFilterCurrent.addCategory(Intent.CATEGORY_DEFAULT);
            registerReceiver(currentTimeReceiver, intFilterCurrent);

            prevReceiver = new PreviousReceiver();
            IntentFilter intFilterPrevious = new IntentFilter("ru.dalvenia.iyriy.foldy_player_pro.ACTION_MYINTENTSERVICE_PREV_FOLDY_PLAYER_PRO");
            intFilterPrevious.addCategory(Intent.CATEGORY_DEFAULT);
            registerReceiver(prevReceiver, intFilterPrevious);

            pauseReceiver = new PausePlaybackReceiver();
            IntentFilter intFilterPause = new IntentFilter("ru.dalvenia.iyriy.foldy_player_pro.ACTION_MYINTENTSERVICE_PAUSE_FOLDY_PLAYER_PRO");
            intFilterPause.addCategory(Intent.CATEGORY_DEFAULT);
            registerReceiver(pauseReceiver, intFilterPause);

            mediaButtonReceiver = new MediaButtonReceiver();
            IntentFilter mediaButtonFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
            registerReceiver(mediaButtonReceiver, mediaButtonFilter);

            headsetReceiver = new HeadsetReceiver();
            IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(headsetReceiver, headsetFilter);

            serviceIntent = new Intent(this, BackgroundAudioServiceFoldyFlayerPro.class);
            serviceIntent.setAction("ru.dalvenia.iyriy.foldy_player_pro.ACTION_NULL_FOLDY_PLAYER_PRO");
            // The audio service is started once at creation, before any track command reaches it.
            startService(serviceIntent);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.main, menu);
            return true;
        }

        /**
         * Stops playback and the audio service, drops all receivers and the notification, and
         * stops call listening. telephonyManager is null when no track was played, so the check
         * avoids using it then.
         */
        @Override
        protected void onDestroy() {
            super.onDestroy();
            stopPlayback();
            serviceIntent = new Intent(this, BackgroundAudioServiceFoldyFlayerPro.class);
            stopService(serviceIntent);
            unregisterReceiver(nextReceiver);
            unregisterReceiver(durationReceiver);
            unregisterReceiver(currentTimeReceiver);
            unregisterReceiver(prevReceiver);
            unregisterReceiver(pauseReceiver);
            unregisterReceiver(headsetReceiver);
            unregisterReceiver(controlReceiver);
            unregisterReceiver(mediaButtonReceiver);
            cancelNotification();
            stopNotification();
            if (telephonyManager != null) telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.unregisterMediaButtonEventReceiver(
                    new ComponentName(getPackageName(), MediaButtonReceiver.class.getName()));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.menu_make_default) {
                // Only the folder screen can save a default. It stores currentPath, the last
                // non-root folder listed, and shows it.
                if (screenMode == 1) {
                    prefs = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(keyStartFolder, currentPath);
                    editor.apply();
                    showToast(String.valueOf(currentPath));
                } else {
                    showToast(getString(R.string.menu_make_default_alert));
                }
            }
            if (id == R.id.menu_close) {
                // Leaves at once, without the double press or any pause.
                super.onBackPressed();
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Steps back in the list the current track came from. All songs and search stop at the
         * first row and replay it. Folders stop at the first song. Random mode steps back by
         * position, not through the random history.
         */
        public void playPrevious() {
            if (playbackStarted) {
            switch (playMode) {
                case 0: {
                    // Clamped at 0: from row 0 the same row plays again.
                    if (cursorPosition > 0) {
                        cursorPosition = cursorPosition - 1;
                    }
                    Cursor cursor = cursorAdapter.getCursor();
                    if (randomOn) {
                        cursor.moveToPosition(cursorPosition);
                        String selectedId = cursor.getString(cursor.getColumnIndex("_id"));
                        String selectedTitle = cursor.getString(cursor.getColumnIndex("title"));
                        Uri selectedUri = Uri.withAppendedPath(mediaUri, selectedId);
                        playFromCursor(selectedUri, selectedTitle, cursor, cursorPosition);
                    } else {
                        // isFirst looks at where the cursor now rests, which the list moves while
                        // drawing rows. If it rests on the first row, that row plays without a
                        // move, labelled with cursorPosition.
                        if (cursor.isFirst()) {
                            String selectedId = cursor.getString(cursor.getColumnIndex("_id"));
                            final String selectedTitle = cursor.getString(cursor.getColumnIndex("title"));
                            final Uri selectedUri = Uri.withAppendedPath(mediaUri, selectedId);
                            playFromCursor(selectedUri, selectedTitle, cursor, cursorPosition);
                        } else {
                            cursor.moveToPosition(cursorPosition);
                            String selectedId = cursor.getString(cursor.getColumnIndex("_id"));
                            final String selTitle = cursor.getString(cursor.getColumnIndex("title"));
                            final Uri selUri = Uri.withAppendedPath(mediaUri, selectedId);
                            playFromCursor(selUri, selTitle, cursor, cursorPosition);
                        }
                    }
                    break;
                }
                case 1:
                    int index = folderIndex;
                    int nextIndex;
                    // Goes back only while above the first song, whose index is
                    // savedFolderOnlyCount + 1. With 2 subfolders and songs at 3 to 5, index 4
                    // steps to 3, while index 3 plays 3 again.
                    if (folderIndex > savedFolderOnlyCount + 1) {
                        nextIndex = index - 1;
                        folderIndex = folderIndex - 1;
                        File file = new File(playlistPaths.get(nextIndex));
                        if (file.isDirectory()) {
                            if (file.canRead()) {
                                loadFolder(playlistPaths.get(nextIndex));
                            } else {
                                toastText = getString(R.string.closed_folder);
                                showToast(toastText);
                            }
                        } else {
                            String filePath = file.getAbsolutePath();
                            String name = file.getName();
                            playFolderSong(filePath, name, savedFolderListSize, nextIndex);
                        }
                    } else {
                        nextIndex = index;
                        final File file = new File(playlistPaths.get(nextIndex));
                        if (file.isDirectory()) {
                            if (file.canRead()) {
                                loadFolder(playlistPaths.get(nextIndex));
                            } else {
                                toastText = getString(R.string.closed_folder);
                                showToast(toastText);
                            }
                        } else {
                            String filePath = file.getAbsolutePath();
                            String name = file.getName();
                            playFolderSong(filePath, name, savedFolderListSize, nextIndex);
                        }
                    }
                    break;
                case 2:
                    break;
                case 3:
                    break;
            }

                // Search mode is handled after the switch, whose case 2 is empty. playIndex keeps
                // the index before the step.
                if (playMode == 2) {
                    playIndex = searchPosition;
                    if (searchPosition > 0) {
                        searchPosition = searchPosition - 1;
                    }
                    // All three branches play the result at searchPosition. The cursor calls act
                    // on the all-songs cursor and do not change which result plays.
                    Cursor cursor = cursorAdapter.getCursor();
                    if (randomOn) {
                        final Uri selUri = Uri.withAppendedPath(mediaUri, searchIds.get(searchPosition));
                        final String selTitle = searchTitles.get(searchPosition);
                        cursor.moveToPosition(searchPosition);
                        playSearchResult(selUri, selTitle, searchPosition, searchCount);
                    } else {
                        if (cursor.isFirst()) {
                            final Uri selUri = Uri.withAppendedPath(mediaUri, searchIds.get(searchPosition));
                            final String selTitle = searchTitles.get(searchPosition);
                            cursor.moveToPosition(searchPosition);
                            playSearchResult(selUri, selTitle, searchPosition, searchCount);
                        } else {
                            final Uri selUri = Uri.withAppendedPath(mediaUri, searchIds.get(searchPosition));
                            final String selTitle = searchTitles.get(searchPosition);
                            cursor.moveToPosition(searchPosition);
                            playSearchResult(selUri, selTitle, searchPosition, searchCount);
                        }
                    }
                }
            }
        }

        /**
         * Advances in the list the current track came from, with repeat checked before random. It
         * stops playback when the list runs out: past the end in order, or every index already
         * played in random mode.
         */
        public void playNext() {
            if (playbackStarted) {
            switch (playMode) {
                case 0: {
                    cursorPosition = cursorPosition + 1;
                    // Past the last row without random or repeat, playback stops. With random on,
                    // the code continues and the random branch picks a row instead; with repeat
                    // on, the last row is played again.
                    if (cursorPosition >= cursorCount) {
                        if (!randomOn && !repeatOn) {
                            stopPlayback();
                            toastText = getString(R.string.stop);
                            playButton.setImageResource(R.drawable.play);
                            return;
                        }
                    }
                    Cursor cursor = cursorAdapter.getCursor();
                    if (repeatOn) {
                        // Repeat undoes the increment above and replays the row last played. The
                        // list moves the cursor as it draws rows, so its position can't tell.
                        cursorPosition = cursorPosition - 1;
                        cursor.moveToPosition(cursorPosition);
                        String selectedId = cursor.getString(cursor.getColumnIndex("_id"));
                        String selectedTitle = cursor.getString(cursor.getColumnIndex("title"));
                        Uri selectedUri = Uri.withAppendedPath(mediaUri, selectedId);
                        playFromCursor(selectedUri, selectedTitle, cursor, cursorPosition);
                    } else {
                        // Picks among all rows, 0 to cursorCount - 1, skipping those in
                        // playedIndices.
                        if (randomOn && !repeatOn) {
                            int nextPosition;
                            // When every row is already recorded, playback stops instead of a
                            // new pick.
                            if (playedIndices.size() < cursorCount) {
                                nextIndex = pickRandomIndex(0, cursorCount);
                            } else {
                                stopPlayback();
                                playButton.setImageResource(R.drawable.play);
                                return;
                            }
                            cursor.moveToPosition(nextIndex);
                            String selectedId = cursor.getString(cursor.getColumnIndex("_id"));
                            String selectedTitle = cursor.getString(cursor.getColumnIndex("title"));
                            Uri selectedUri = Uri.withAppendedPath(mediaUri, selectedId);
                            nextPosition = cursor.getPosition();
                            // The position follows the pick, as in folder and search modes.
                            cursorPosition = nextPosition;
                            playFromCursor(selectedUri, selectedTitle, cursor, nextPosition);
                        } else {
                            cursor.moveToPosition(cursorPosition);
                            String selectedId = cursor.getString(cursor.getColumnIndex("_id"));
                            String selectedTitle = cursor.getString(cursor.getColumnIndex("title"));
                            Uri songUri = Uri.withAppendedPath(mediaUri, selectedId);
                            playFromCursor(songUri, selectedTitle, cursor, cursorPosition);
                        }
                    }
                    return;
                }
                case 1:
                    // Repeat replays the same index. Random picks among the song indices only,
                    // savedFolderOnlyCount + 1 to savedFolderOnlyCount + savedFolderSongCount.
                    // Once every song is recorded, savedFolderListSize + 1 forces the stop branch
                    // below.
                    if (repeatOn) {
                        nextIndex = folderIndex;
                    } else if (!randomOn) {
                        nextIndex = folderIndex + 1;
                    }
                    else if (randomOn){
                        if (playedIndices.size() < savedFolderSongCount) {
                            nextIndex = pickRandomIndex(savedFolderOnlyCount + 1 , savedFolderSongCount);
                        } else nextIndex = savedFolderListSize + 1;
                    }
                    folderIndex = nextIndex;
                    // itemPaths has savedFolderListSize + 1 entries. With 6 rows, index 5 is the
                    // last song and 6 stops playback.
                    if (nextIndex <= savedFolderListSize) {
                        final File file = new File(playlistPaths.get(nextIndex));
                        // A directory entry is not played; playback neither moves on nor stops
                        // here.
                        if (file.isDirectory()) {
                            if (file.canRead()) {
                                playlistPaths.get(nextIndex);
                            }

                        } else {
                            String filePath = file.getAbsolutePath();
                            String name = file.getName();
                            playFolderSong(filePath, name, savedFolderListSize, nextIndex);
                        }
                    } else{
                        stopPlayback();
                        toastText = getString(R.string.stop);
                        playButton.setImageResource(R.drawable.play);
                    }
                    break;
                case 2:
                    break;
                default:
                    return;
            }

            // Search mode only, as in playPrevious. An index at or past searchCount ends playback.
            if (playMode == 2) {
                if (repeatOn) {
                    playIndex = searchPosition;
                }
                else if (randomOn) {
                    // Random search picks among 0 to searchCount - 1. When all are recorded,
                    // searchCount + 1 falls into the stop branch.
                    if (playedIndices.size() < searchCount) {
                        playIndex = pickRandomIndex(0, searchCount);
                    } else playIndex = searchCount + 1;
                } else playIndex = searchPosition + 1;
                if (playIndex < searchCount) {
                    playSearchResult(Uri.withAppendedPath(mediaUri, searchIds.get(playIndex)), searchTitles.get(playIndex), playIndex, searchCount);
                }
                else {
                    stopPlayback();
                    toastText = getString(R.string.stop);
                    playButton.setImageResource(R.drawable.play);
                }
            }
            }
        }

        /**
         * Sends the resume action. togglePlayPause calls this only when leaving statePaused.
         */
        public void resumePlayback() {
            Intent serviceIntent = new Intent(this, BackgroundAudioServiceFoldyFlayerPro.class);
            serviceIntent.setAction("ru.dalvenia.iyriy.foldy_player_pro.ACTION_START_FOLDY_PLAYER_PRO");
            startService(serviceIntent);
        }

        public void pausePlayback() {
            Intent serviceIntent = new Intent(this, BackgroundAudioServiceFoldyFlayerPro.class);
            serviceIntent.setAction("ru.dalvenia.iyriy.foldy_player_pro.ACTION_PAUSE_FOLDY_PLAYER_PRO");
            startService(serviceIntent);

        }

        /**
         * Resets the bar before asking the service to stop, so the position shows zero.
         */
        public void stopPlayback() {
            seekBar.setProgress(0);
            Intent serviceIntent = new Intent(this, BackgroundAudioServiceFoldyFlayerPro.class);
            serviceIntent.setAction("ru.dalvenia.iyriy.foldy_player_pro.ACTION_STOP_FOLDY_PLAYER_PRO");
            startService(serviceIntent);
        }

        /**
         * Sent by togglePlayPause on every transition, including the pause.
         */
        public void startProgressUpdater() {
            Intent serviceIntent = new Intent(this, BackgroundAudioServiceFoldyFlayerPro.class);
            serviceIntent.setAction("ru.dalvenia.iyriy.foldy_player_pro.ACTION_PROGRESS_UPDATER_FOLDY_PLAYER_PRO");
            startService(serviceIntent);
        }

        /**
         * Offers ten themes. The clicked row, counted from 0, becomes theme row + 1, so this order
         * must match changeTheme and the header colours in onCreate.
         */
        public void showThemeDialog ()
        {
            final CharSequence[] themeItems = {
                    getString(R.string.theme_black),
                    getString(R.string.theme_red),
                    getString(R.string.theme_pink),
                    getString(R.string.theme_purple),
                    getString(R.string.theme_indigo),
                    getString(R.string.theme_blue2),
                    getString(R.string.theme_green),
                    getString(R.string.theme_green2),
                    getString(R.string.theme_yellow),
                    getString(R.string.theme_orange)
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.theme_select));
            builder.setItems(themeItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    selectedTheme = item + 1;
                    changeTheme(selectedTheme);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * Asks for a title fragment. OK stores the query and sets searchPending, so loadSongList
         * shows the filtered results. Dismissing the dialog leaves screenMode at 2 with the old
         * list.
         */
        public void showSearchDialog(){
            screenMode = 2;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.search));
            builder.setMessage(getString(R.string.search_by_the_name));
            final EditText search = new EditText(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            search.setLayoutParams(layoutParams);
            builder.setView(search);
            builder.setIcon(R.drawable.ic_menu_search);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    searchQuery = String.valueOf(search.getText());
                    searchPending = true;
                    loadSongList();
                    // After the search, so that the one-a-second toast limit keeps "not found"
                    // rather than this.
                    toastText = getString(R.string.search) + ": " + searchQuery;
                    showToast(toastText);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
