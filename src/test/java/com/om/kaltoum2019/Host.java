/*
 * Stands in for Android's process and service lifecycle inside a Robolectric test. The constructor
 * resets static state, gives every media source a 60000 ms length, sends AsyncTask work to a
 * counted thread pool and pre-binds the cache and audio services. Tests then call deliver to hand
 * queued startService intents to service instances, and idle to repeat looper draining, delivery,
 * waiting for pooled work and IntentService worker draining until nothing is left. The services
 * map, keyed by class name, is the shared state that bind, deliver, idle and service all read.
 */
package com.om.kaltoum2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part that Android does on a device: creates the bound services, delivers started
 * intents to service instances (an IntentService lives until it has stopped itself), lets
 * background work run, and idles the loopers. Every media source plays for 60 seconds.
 */
final class Host {
    /**
     * The application through which every bind, start and static reset in the test goes.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cacheService;
    final AudioService audioService;
    /**
     * Live service controllers keyed by fully qualified class name, so deliver and service reach
     * the instance that bind or an earlier delivery created; an entry leaves only when an
     * IntentService has stopped itself.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Number of AsyncTask bodies submitted but not yet finished, read by idle to know when
     * background work is over.
     */
    private final AtomicInteger busyTasks = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Intents used for binding; the shadow application also queues them as started services, so
     * deliver and hasStartedIntents use this list to skip them.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Rises with every delivered intent, so each onStartCommand gets a distinct id starting at 1.
     */
    private int startId;

    Host() {
        // each test is a new process: the app's and the support library's statics start empty
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "cacheMaps");
        Audio538218_PlaylistManager.setCurrentPlaylist(null);
        // The second argument is the preparation delay, so a source is ready at once; the 60000 ms
        // length is why screens show 1:00 as the total time, and tests may replace this provider
        // afterwards.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Runs every AsyncTask on a real background thread instead of Robolectric's paused
        // scheduler; without the counter, idle could not tell when that work ends.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                // Counted on the caller's thread before submission, so idle never reads zero while
                // a task is queued but not yet started.
                busyTasks.incrementAndGet();
                pool.execute(() -> {
                    try {
                        task.run();
                    } finally {
                        // In finally so a throwing task still lowers the count; otherwise idle's
                        // wait loop would never end.
                        busyTasks.decrementAndGet();
                    }
                });
            }
        });
        cacheService = bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
        // Bound through the START action intent, so a later intent equal to it is treated as a
        // binding and not delivered as a start.
        audioService = bind(new Intent("com.om.kaltoum2019.audio.action.START", null, app, AudioService.class), AudioService.class);
        // the screen binds again with a play intent when it lost the binding
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
        // Runs whatever the two services' onCreate posted before the test begins.
        idle();
    }

    private <T extends Service> T bind(Intent intent, Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.put(type.getName(), controller);
        bindIntents.add(intent);
        // Any bindService call whose intent matches gets this instance's binder, so the app talks
        // to the same object the test holds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), controller.get().onBind(null));
        return controller.get();
    }

    /**
     * Delivers the intents started so far, without waiting for the work they start.
     */
    void deliver() {
        Intent intent;
        // Intents started while earlier ones are being delivered are picked up by the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (isBindIntent(intent)) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            // The first start of a service that was never bound builds and creates it with that
            // intent; it is kept so later intents reach the same instance until it stops itself.
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, controller);
            }
            controller.get().onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Runs everything until the app is quiet: started intents, background tasks, service workers
     * and the main looper's due tasks. An IntentService that stopped itself is destroyed.
     */
    void idle() {
        // At most 200 rounds, because each step can feed the others: a main-looper task can start
        // an intent, a delivery can queue background work, and that work can post back to the main
        // looper.
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            // Busy-waits in 5 ms steps with no limit until every pooled task has finished.
            while (busyTasks.get() > 0) {
                sleep();
            }
            // Iterates over a copy because stopped services are removed inside the loop.
            for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
                Service service = controller.get();
                if (service instanceof IntentService) {
                    // onHandleIntent runs on the service's own worker looper, not the main one, so
                    // that looper has to be drained separately.
                    shadowOf(workerLooper((IntentService) service)).idle();
                    if (shadowOf(service).isStoppedBySelf()) {
                        // Destroyed and dropped, so the next intent for this class builds a fresh
                        // instance, as a device would.
                        controller.destroy();
                        services.values().remove(controller);
                    }
                }
            }
            // Quiet only when all three sources are empty at once; a later step may have refilled
            // one that an earlier step had emptied.
            if (shadowOf(Looper.getMainLooper()).isIdle() && busyTasks.get() == 0 && !hasStartedIntents()) {
                return;
            }
        }
        // Fails the test instead of looping forever when work keeps producing more work.
        throw new AssertionError("the app never became quiet");
    }

    /**
     * Robolectric records a binding as a start; a binding starts nothing.
     */
    private boolean hasStartedIntents() {
        // Binding records at the head of the queue are consumed here, so only a real start counts
        // as pending.
        Intent intent = shadowOf(app).peekNextStartedService();
        while (intent != null && isBindIntent(intent)) {
            shadowOf(app).getNextStartedService();
            intent = shadowOf(app).peekNextStartedService();
        }
        return intent != null;
    }

    private boolean isBindIntent(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            // filterEquals compares action, data, type, class, package and categories but ignores
            // extras, so a play intent with an index extra still differs from the START binding
            // intent only by its action.
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The running instance of a started service, or null.
     */
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller != null ? type.cast(controller.get()) : null;
    }

    private static Looper workerLooper(IntentService service) {
        // Reads IntentService's private mServiceLooper field by reflection; a renamed field fails
        // the test with an AssertionError.
        return (Looper) field(IntentService.class, "mServiceLooper", service);
    }

    private static Object field(Class<?> type, String name, Object owner) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // Null as the owner sets the static field; the next getInstance or cache access then
            // rebuilds it.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
