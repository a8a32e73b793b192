/*
 * Drives the app under Robolectric the way a device would. Each launch keeps its activity
 * controller, so end() can later take that activity through pause, stop and destroy. run()
 * alternates idling the main looper with serving the service start and stop queues, and returns
 * only when all three are empty. Services live in a map keyed by class name, one instance each: it
 * is built on the first start and dropped on stop, so a later start builds a fresh one. advance()
 * moves the clock in one-second steps with a run() after each, and the rest are the taps, clicks,
 * broadcasts and reads the tests use.
 */
package ru.dalvenia.iuriy.foldyplayerpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.dalvenia.iyriy.foldy_player_pro.R;

/**
 * Does Android's part for the tests: hands each intent that the app starts or stops to the one
 * live instance of its real service, runs the main looper, gives the audio decoders a duration
 * and registers the MediaStore stand-in. The rest are a user's taps and reads.
 */
class Host {
    /**
     * Track length in milliseconds given to every decoder: 200_000 ms is 200 s, which the player
     * shows as 3:20.
     */
    static final int DURATION = 200_000;

    final Application app = RuntimeEnvironment.getApplication();
    final File storage = Environment.getExternalStorageDirectory();
    /**
     * Keyed by the service's class name, so repeated starts reach the same instance until a stop
     * removes it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Lets end() find the controller that built an activity; only activities from launch() are in
     * here.
     */
    private final Map<MainActivity, ActivityController<MainActivity>> activities = new HashMap<>();
    /**
     * Grows across all starts, so each startCommand gets a new id, beginning at 1.
     */
    private int startId;

    Host() throws Exception {
        // Any data source reports the same duration, and a preparation delay of zero, so prepare
        // finishes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Registered under the MediaStore authority, so the app's media queries are answered by
        // MediaStoreStandIn.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // The throttle fields are static, so a value left by an earlier test in the same JVM would
        // otherwise carry over.
        later();
    }

    /**
     * A second or more passes for MainActivity's one-toast-a-second limit and its two-Backs
     * window, which read the wall clock and keep their last times in static fields.
     */
    void later() {
        try {
            for (String name : new String[]{"lastToastTime", "lastBackPressTime"}) {
                Field field = MainActivity.class.getDeclaredField(name);
                field.setAccessible(true);
                // The fields are static, hence the null target; a time of zero lies far behind the
                // wall clock, so the next toast or Back counts as the first.
                field.setLong(null, 0);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates the files, with their folders, under external storage. */
    Host files(String... paths) throws IOException {
        for (String path : paths) {
            File file = new File(storage, path);
            // Needed for nested paths such as Music/Sub/d.ogg; a folder that already exists is
            // left as it is.
            file.getParentFile().mkdirs();
            // Makes an empty file; an existing file is kept unchanged.
            file.createNewFile();
        }
        return this;
    }

    String path(String name) {
        return new File(storage, name).getPath();
    }

    MainActivity launch() {
        return launch(new Intent(app, MainActivity.class));
    }

    MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume, and makes it visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activities.put(controller.get(), controller);
        // Services started from onCreate get their onStartCommand before the activity is handed
        // back.
        run();
        return controller.get();
    }

    /** Ends an activity that has finished, as Android does once the user has left it. */
    void end(MainActivity activity) {
        activities.get(activity).pause().stop().destroy();
        run();
    }

    /** Launches MainActivity and opens local storage, then the folder Music. */
    MainActivity openMusic() {
        MainActivity activity = launch();
        tap(activity, activity.getString(R.string.local));
        tap(activity, "Music/");
        return activity;
    }

    /** Runs the looper and the services until nothing is left to do. */
    void run() {
        ShadowApplication shadow = shadowOf(app);
        while (true) {
            // Idling first flushes posted work, which may queue new service starts or stops.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadow.getNextStartedService();
            // A stop is read only when no start is pending, so queued starts are always served
            // first.
            Intent stopped = started == null ? shadow.getNextStoppedService() : null;
            if (started != null) {
                // Builds and creates the service on its first start, then delivers the intent with
                // flags 0 and the next start id.
                controller(started).withIntent(started).startCommand(0, ++startId);
            } else if (stopped != null) {
                ServiceController<? extends Service> controller = services.remove(stopped.getComponent().getClassName());
                // A stop for a service that was never started has no controller, and nothing is
                // destroyed.
                if (controller != null) controller.destroy();
            } else {
                return;
            }
        }
    }

    /** Lets the clock run on a second at a time, the services answering as they go. */
    void advance(long millis) {
        for (long passed = 0; passed < millis; passed += 1000) {
            // The last step takes only the remainder: advance(2500) idles for 1000, 1000, then 500
            // ms.
            shadowOf(Looper.getMainLooper()).idleFor(Math.min(1000, millis - passed), TimeUnit.MILLISECONDS);
            run();
        }
    }

    private ServiceController<? extends Service> controller(Intent intent) {
        // Only the first start of a class creates a service; later starts reuse the cached
        // controller.
        return services.computeIfAbsent(intent.getComponent().getClassName(), name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        // Null when the service was never started or has since been stopped.
        return controller == null ? null : (T) controller.get();
    }

    MediaPlayer player() {
        // Reads the service's player field directly; the audio service must be running, because
        // service() returns null otherwise.
        return service(BackgroundAudioServiceFoldyFlayerPro.class).mediaPlayer;
    }

    boolean playing() {
        // A missing player counts as not playing.
        return player() != null && player().isPlaying();
    }

    /** What the player was last given to play: a path, or a content Uri. */
    DataSource source() {
        return shadowOf(player()).getDataSource();
    }

    DataSource file(String name) {
        return DataSource.toDataSource(path(name));
    }

    void click(View view) {
        view.performClick();
        run();
    }

    void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        run();
    }

    /** Chooses an item of the navigation drawer. */
    void drawer(MainActivity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        run();
    }

    /** The posted notification as the status bar draws it, or null. */
    View notification() {
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9428);
        // The RemoteViews are inflated into a FrameLayout parent, so their buttons can be found
        // and clicked like real views.
        return notification == null ? null : notification.contentView.apply(app, new FrameLayout(app));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Taps the list row at position, as a user does. */
    void tap(MainActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        shadowOf(list).performItemClick(position);
        run();
    }

    /** Taps the first list row that shows text. */
    void tap(MainActivity activity, String text) {
        for (int i = 0; i < rows(activity); i++) {
            // Compares the whole row text, including prefixes such as "♪ " or a trailing "/".
            if (row(activity, i).equals(text)) {
                tap(activity, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static String row(MainActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        Object item = list.getAdapter().getItem(position);
        // In all-songs and search mode the rows are cursor rows, read by their title column;
        // folder rows are plain strings.
        return item instanceof Cursor ? ((Cursor) item).getString(((Cursor) item).getColumnIndex("title")) : (String) item;
    }

    static int rows(MainActivity activity) {
        return ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount();
    }

    /** The drawable that an image button shows. */
    static int icon(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** The external control broadcast, with the status code it must carry. */
    static Intent control(int task) {
        return new Intent("ru.dalvenia.iyriy.foldy_player_pro.BROADCAST_ACTION.ofaetoHO4t")
                .putExtra("task_pro", task).putExtra("status_pro", 479409);
    }

    /** The colour that the activity's theme gives colorPrimary. */
    static int primary(Activity activity) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, data holds the colour itself rather than a reference to it.
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    /** Searches from the drawer's dialog. */
    void search(MainActivity activity, String query) {
        drawer(activity, R.id.menu_search);
        // The latest dialog is the search dialog just opened by the drawer item.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(query);
        // The positive button submits the query, and click() then runs what it started.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }
}
