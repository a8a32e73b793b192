package ru.dalvenia.iuriy.foldyplayerpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import ru.dalvenia.iyriy.foldy_player_pro.R;

/**
 * Does Android's part for the tests: hands each intent that the app starts or stops to the one
 * live instance of its real service, runs the main looper, gives the audio decoders a duration
 * and registers the MediaStore stand-in.
 */
class Host {
    static final int DURATION = 200_000;

    final Application app = RuntimeEnvironment.getApplication();
    final File storage = Environment.getExternalStorageDirectory();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    Host() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // MainActivity keeps its last toast and Back times in static fields, while the clock
        // starts anew with each test.
        for (String name : new String[]{"lastToastTime", "lastBackPressTime"}) {
            Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setLong(null, 0);
        }
    }

    /** Creates the files, with their folders, under external storage. */
    Host files(String... paths) throws IOException {
        for (String path : paths) {
            File file = new File(storage, path);
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        return this;
    }

    MainActivity launch() {
        return launch(new Intent(app, MainActivity.class));
    }

    MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        run();
        return activity;
    }

    /** Runs the looper and the services until nothing is left to do. */
    void run() {
        ShadowApplication shadow = shadowOf(app);
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadow.getNextStartedService();
            Intent stopped = started == null ? shadow.getNextStoppedService() : null;
            if (started != null) {
                controller(started).withIntent(started).startCommand(0, ++startId);
            } else if (stopped != null) {
                ServiceController<? extends Service> controller = services.remove(stopped.getComponent().getClassName());
                if (controller != null) controller.destroy();
            } else {
                return;
            }
        }
    }

    /** Lets the clock run on, with what falls due on the way. */
    void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        run();
    }

    private ServiceController<? extends Service> controller(Intent intent) {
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
        return controller == null ? null : (T) controller.get();
    }

    /** Taps the list row at position, as a user does. */
    static void tap(MainActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        shadowOf(list).performItemClick(position);
    }

    static String row(MainActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        Object item = list.getAdapter().getItem(position);
        return item instanceof String ? (String) item : ((android.database.Cursor) item).getString(1);
    }

    static int rows(MainActivity activity) {
        return ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount();
    }
}
