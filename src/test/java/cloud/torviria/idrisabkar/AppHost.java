package cloud.torviria.idrisabkar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import feed.FeedServer;

/**
 * Plays the system's part for the app under Robolectric: one instance per service class, its binder handed to
 * every bind, each recorded start delivered to onStartCommand, each started activity opened, media info for any
 * source, external storage mounted, and the main looper run until the app is quiet.
 */
public class AppHost {
    /**
     * Each action gets its own bind registration in the constructor, so this list has to hold
     * every action the app binds AudioService with.
     */
    static final String[] AUDIO_ACTIONS = {"START", "PLAY", "PAUSE", "STOP", "NEXT", "PREVIOUS"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Keyed by the exact class, so each class gets one instance. Insertion order makes close()
     * destroy services in the order they were first used.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Compared by identity: an Intent object is delivered to onStartCommand once, even if it is
     * seen again.
     */
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Counts up across all deliveries of this host; the first delivered start gets startId 1.
     */
    private int startId;

    public AppHost() {
        // Every media source reports a 60000 ms duration and is prepared with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // Robolectric says "removed"
        for (String action : AUDIO_ACTIONS) {
            // bind() creates the service first, so AudioService and AudioCacheService exist before
            // any activity starts.
            bind(AudioService.class, "cloud.torviria.idrisabkar.audio.action." + action);
        }
        bind(AudioCacheService.class, "cloud.torviria.idrisabkar.AudioCache.action.START");
    }

    /** Starts the feed stand-in on folder and points the JVM's http proxy settings at it. */
    public static FeedServer serve(File folder) throws IOException {
        // Port 0 lets the server take any free port; the proxy is pointed at whatever getPort then
        // reports.
        FeedServer server = new FeedServer(folder, 0);
        server.start();
        proxy(server.getPort());
        return server;
    }

    /** Points the JVM's http proxy settings at a server on this machine. */
    public static void proxy(int port) {
        System.setProperty("http.proxyHost", FeedServer.HOST);
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Clears the proxy settings and stops the stand-in. */
    public static void stopServing(FeedServer server) {
        // Both are cleared, so later connections do not go to a stopped server's port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // server is null when serve() never returned, for example after a failed setUp.
        if (server != null) server.stop();
    }

    /** Registers the service's binder for bind intents with this action. */
    public void bind(Class<? extends Service> type, String action) {
        Service service = service(type);
        Intent intent = new Intent(action, null, app, type);
        // onBind runs once, here; every later bind with a matching intent gets this same binder.
        IBinder binder = service.onBind(intent);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
    }

    /** The one instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // create() runs onCreate, so a service is always created before its first onBind or
            // onStartCommand.
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Opens an activity with the given intent and runs the app until it is quiet. */
    public <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        // Work started in onCreate or onResume finishes before the caller reads views.
        idle();
        return controller.get();
    }

    public <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app, type));
    }

    /** The newest open activity of this class, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> ActivityController<T> controller(Class<T> type) {
        // Walks from the end, so the most recently opened match wins; isInstance lets a subclass
        // match too.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (type.isInstance(activities.get(i).get())) return (ActivityController<T>) activities.get(i);
        }
        return null;
    }

    /** Ends every activity and service and forgets what the app keeps in static fields between tests. */
    public void close() throws ReflectiveOperationException {
        for (ActivityController<? extends Activity> controller : activities) {
            // Activities a test already destroyed itself are skipped, so their lifecycle is not
            // driven a second time.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        // Services go after activities, so an activity's teardown still finds its services alive.
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        // Work posted by teardown, such as saving the cache on stop, runs before the static fields
        // are cleared.
        idle();
        // These statics would otherwise carry receivers and state into the next test in the same
        // sandbox.
        forget(LocalBroadcastManager.class, "mInstance");
        forget(AudioCacheService.class, "cacheRegistry");
        forget(AudioService.class, "instance");
        forget(Podcast25494_PlaylistManager.class, "currentPlaylist");
    }

    /**
     * The field must be static and of reference type. A renamed field makes close() throw
     * NoSuchFieldException.
     */
    private static void forget(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper, services and activities until nothing more happens for a while. */
    public void idle() {
        // The condition never holds, so this returns only after 400 ms of quiet or at the 20 s
        // cap.
        idleUntil(() -> false, 400);
    }

    /** Runs the app until the condition holds (true) or it has been quiet for quietMillis (false). */
    public boolean idleUntil(BooleanSupplier condition, long quietMillis) {
        long quietSince = System.currentTimeMillis();
        // The 20 s cap applies whatever quietMillis is. For idleUntil(done, 10000), false comes
        // after 10 s with nothing busy, and the call never runs past 20 s.
        long deadline = quietSince + 20000;
        while (System.currentTimeMillis() < deadline) {
            boolean busy = step();
            // Checked after the step, so the condition sees what the step delivered.
            if (condition.getAsBoolean()) return true;
            long now = System.currentTimeMillis();
            if (busy) {
                // Any work restarts the quiet period.
                quietSince = now;
            } else if (now - quietSince >= quietMillis) {
                return false;
            } else {
                try {
                    // A short pause while only background threads are polled, instead of spinning.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored for the caller, and the wait ends as not met.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        // One last check once the 20 s are up.
        return condition.getAsBoolean();
    }

    /** True while a service's worker thread or an AsyncTask is still at work. */
    private static boolean backgroundBusy() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            Thread thread = looper.getThread();
            // The main looper is run by step() itself; loopers of finished threads can never get
            // busy again.
            if (looper == Looper.getMainLooper() || !thread.isAlive()) continue;
            // A thread parked waiting for messages is WAITING, not RUNNABLE, so an empty, waiting
            // looper counts as quiet.
            if (!looper.getQueue().isIdle() || working(thread)) return true;
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // AsyncTask pool threads are found only by their name prefix; idle pool threads are
            // parked and do not count.
            if (thread.getName().startsWith("AsyncTask #") && working(thread)) return true;
        }
        return false;
    }

    /**
     * WAITING and TIMED_WAITING count as quiet, so a thread inside Thread.sleep looks finished.
     */
    private static boolean working(Thread thread) {
        return thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED;
    }

    private boolean step() {
        // Read before the main looper runs, so messages pending at this point count as work done
        // in this step.
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || backgroundBusy();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Robolectric only records startService calls; they are delivered here. Starts made by
        // onStartCommand itself are drained in the same loop.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            busy = true;
            // Intents without a component are consumed but never delivered.
            if (!delivered.add(intent) || intent.getComponent() == null) continue;
            try {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            busy = true;
            // Only activities whose class names start with the app's package are opened; other
            // started intents are dropped.
            if (intent.getComponent() == null || !intent.getComponent().getClassName().startsWith(app.getPackageName())) continue;
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // Tracked like open(), so controller() and close() find activities the app started
                // itself.
                activities.add(Robolectric.buildActivity(type, intent).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return busy;
    }
}
