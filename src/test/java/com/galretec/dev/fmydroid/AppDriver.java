/*
 * Tests drive the app through static helpers that share one table of created services and one
 * start-id counter. Both outlive a single test. runStartedServices drains the intents the app
 * queued with startService and calls onStartCommand on the matching service, creating that service
 * on first use. step combines this with a look at every FMLServiceBase thread pool and at the main
 * looper's idle state. until and settle loop on step under wall-clock limits, so tests wait for
 * background work without fixed sleeps. reset must run around every test, because the app's
 * singletons are static and would otherwise carry over between tests.
 */
package com.galretec.dev.fmydroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.galretec.dev.fmydroid.fml.service.FMLServiceBase;
import com.galretec.dev.fmydroid.fml.service.FMLServiceExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part under Robolectric: runs the services the app starts (one instance of each
 * kept alive, as the system does) and lets the main looper deliver what their threads post.
 */
public final class AppDriver {
    /**
     * Keyed by service class, so a second intent for the same service reaches the same instance.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    /**
     * Incremented before each onStartCommand, so start ids begin at 1. reset never clears it, so
     * the count runs across tests.
     */
    private static int sStartId;
    /**
     * Null until the first reset reads the flag; every later reset writes that first-seen value
     * back.
     */
    private static Boolean sSplashDisplayed;

    /**
     * Class names under the app package whose static self-typed fields reset nulls. A name that
     * does not resolve makes reset throw IllegalStateException.
     */
    private static final String[] SINGLETONS = {
        "network.FMLConnectionController", "data.cache.FMLCacheController", "data.FMLAppSettings",
        "data.FMLTrackerManager", "data.FMLDataController", "fml.xml.FMLXMLController",
        "fml.user.FMLUserManager", "fml.FMLCategory", "fml.FMLModerationController",
        "ui.NotificationController"};

    private AppDriver() {
    }

    /** Forgets the app's singletons and services, which would outlive the test's application. */
    public static void reset() {
        for (ServiceController<? extends Service> c : SERVICES.values()) {
            // Each service is destroyed before the map forgets it, so the next test's first intent
            // builds and creates a fresh instance.
            c.destroy();
        }
        SERVICES.clear();
        try {
            for (String name : SINGLETONS) {
                Class<?> c = Class.forName("com.galretec.dev.fmydroid." + name);
                for (Field f : c.getDeclaredFields()) {
                    // Only static fields typed as the class itself are nulled. Constants and other
                    // statics keep their values.
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
            // The splash's shown-once flag, as a fresh process has it (read before any test ran one).
            Field splash = Class.forName("com.galretec.dev.fmydroid.ui.SplashActivity").getDeclaredField("SPLASH_DISPLAYED");
            splash.setAccessible(true);
            // Later calls skip the read, so a test that flipped the flag cannot change the value
            // that gets restored.
            if (sSplashDisplayed == null) {
                sSplashDisplayed = splash.getBoolean(null);
            }
            splash.setBoolean(null, sSplashDisplayed);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands each intent the app started to its service; true when there was one. */
    @SuppressWarnings("unchecked")
    public static boolean runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        boolean ran = false;
        Intent intent;
        // The queue is drained fully, so an intent started synchronously inside onStartCommand is
        // handled in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // Intents must name an explicit component, because the service class is loaded
                // from it.
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> c = SERVICES.get(cls);
                if (c == null) {
                    // create() runs onCreate once, on the first intent for this class only.
                    c = Robolectric.buildService(cls).create();
                    SERVICES.put(cls, c);
                }
                // Passes flags 0 and a fresh start id per intent; the returned start mode is
                // ignored.
                c.get().onStartCommand(intent, 0, ++sStartId);
                ran = true;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return ran;
    }

    /** The running instance of the given service, or null when the app has not started it. */
    public static Service service(Class<? extends Service> cls) {
        ServiceController<? extends Service> c = SERVICES.get(cls);
        return c == null ? null : c.get();
    }

    /** How many intents the app's services have been handed so far. */
    public static int startedServices() {
        return sStartId;
    }

    /** Runs services and the main looper until the condition holds; fails after ten seconds. */
    public static void until(BooleanSupplier condition) {
        // The deadline is in real time, not the looper clock, which step advances separately.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            step();
        }
    }

    /** Runs services and the main looper until nothing has happened for half a second. */
    public static void settle() {
        // quietSince moves forward whenever a step reports work. If work keeps going for 3 s,
        // settle returns at about 3.5 s. It always returns by 15 s even if work never stops, and
        // it never fails.
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 15000;
        while (System.currentTimeMillis() - quietSince < 500 && System.currentTimeMillis() < end) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /** True while a live FMLService's pool still runs or holds a request. */
    private static boolean requestsOutstanding() {
        try {
            // These private fields are reached by reflection, so renaming mServiceExecutor or
            // mExecutors makes this throw IllegalStateException.
            Field executor = FMLServiceBase.class.getDeclaredField("mServiceExecutor");
            Field pool = FMLServiceExecutor.class.getDeclaredField("mExecutors");
            executor.setAccessible(true);
            pool.setAccessible(true);
            for (ServiceController<? extends Service> c : SERVICES.values()) {
                if (c.get() instanceof FMLServiceBase) {
                    ThreadPoolExecutor p = (ThreadPoolExecutor) pool.get(executor.get(c.get()));
                    // An active count above zero covers requests that are running; a non-empty
                    // queue covers requests still waiting for a thread.
                    if (p.getActiveCount() > 0 || !p.getQueue().isEmpty()) {
                        return true;
                    }
                }
            }
            return false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean step() {
        // When services ran, the short-circuit skips the pool check for this step, since busy is
        // already true.
        boolean busy = runStartedServices() || requestsOutstanding();
        // The looper is checked before idleFor runs its messages, so pending messages count as
        // work for this step.
        busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        // The clock moves as the real one would, so delayed messages of every looper come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            // The real sleep gives pool threads time to run between looper passes, so each step
            // takes at least 20 ms.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return busy;
    }
}
