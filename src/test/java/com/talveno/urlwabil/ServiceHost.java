/*
 * Deliver drains the intents the app started, and settle repeats it with waits on IntentService
 * loopers, retired worker threads and the AsyncTask serial executor until two passes in a row stay
 * quiet. The get and bindable methods keep one instance per service class. destroyIfStopped drops
 * a service that stopped itself, so its next start creates a new instance.
 */
package com.talveno.urlwabil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the system's part for the app's services under Robolectric, which runs none by itself:
 * mounts external storage, creates each service once, hands its binder to bindService, delivers
 * started intents to onStartCommand, waits for IntentService workers and AsyncTasks, destroys
 * services that stopped themselves, and idles the main looper so local broadcasts arrive.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One live instance per service class; the entry is removed on destroy, so a later start
     * builds a fresh service.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Highest start id handed to each service instance, counted from 1 as Android does, so that a
     * stopSelf with an id can be matched against the latest start.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    /**
     * Looper threads of destroyed IntentServices; settle joins them so the work they had queued
     * before destroy has ended.
     */
    private final List<Thread> retiredWorkers = new ArrayList<>();
    private final List<Intent> bindIntents = new ArrayList<>();

    /** Lets the activity's bindService calls reach the audio and cache services. */
    ServiceHost() {
        // Static state lives per process: start each test as a fresh process would
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // A device has its storage mounted; Robolectric reports it removed
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bindable(new Intent("com.talveno.urlwabil.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    private void bindable(Intent intent) {
        // Creating the service first runs onCreate before onBind, the order Android uses.
        Service service = get(intent.getComponent().getClassName());
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    <T extends Service> T get(Class<T> type) {
        return type.cast(get(type.getName()));
    }

    private Service get(String className) {
        try {
            Class<? extends Service> type = Class.forName(className).asSubclass(Service.class);
            Service service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type).create().get();
                services.put(type, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Delivers the intents started so far to their services, without waiting for workers. */
    void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (isBindIntent(intent)) {
                continue; // Robolectric lists bound services as started too
            }
            Service service = get(intent.getComponent().getClassName());
            // A service started twice gets id 1 and then id 2.
            int startId = lastStartIds.getOrDefault(service, 0) + 1;
            lastStartIds.put(service, startId);
            service.onStartCommand(intent, 0, startId);
            // This is checked after each start, so a service that stopped itself inside
            // onStartCommand is destroyed before its next intent, and that intent then creates a
            // new instance.
            destroyIfStopped(service);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean isBindIntent(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            // filterEquals ignores extras, so any started intent equal to a bind intent in action,
            // data, type, class and categories is skipped.
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Runs everything started until nothing is left to do. */
    void settle() {
        // One pass can start more services, so the loop ends only after two passes in a row leave
        // no started intent waiting.
        for (int quietPasses = 0; quietPasses < 2; ) {
            deliver();
            // Iterates over a copy because destroyIfStopped removes entries from the map.
            for (Service service : new ArrayList<>(services.values())) {
                if (service instanceof IntentService) {
                    // The IntentService's own worker looper; idling it drains the intents queued
                    // for onHandleIntent before the stop check.
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(looper).idle();
                    destroyIfStopped(service);
                }
            }
            for (Thread worker : retiredWorkers) {
                join(worker);
            }
            waitForAsyncTasks();
            shadowOf(Looper.getMainLooper()).idle();
            // Peeking leaves the intent queued for the next deliver.
            quietPasses = shadowOf(app).peekNextStartedService() == null ? quietPasses + 1 : 0;
        }
    }

    private void destroyIfStopped(Service service) {
        int stopId = shadowOf(service).getStopSelfId();
        // A stop id of 0 means stopSelf with no id; otherwise the id must equal the latest start.
        // After starts 1 and 2, stopSelf(1) keeps the service and stopSelf(2) destroys it.
        if (shadowOf(service).isStoppedBySelf() && (stopId == 0 || stopId == lastStartIds.get(service))) {
            if (service instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                // The thread is taken before onDestroy, which quits this looper.
                retiredWorkers.add(looper.getThread());
            }
            service.onDestroy();
            services.remove(service.getClass());
        }
    }

    private static void join(Thread thread) {
        try {
            thread.join(TimeUnit.SECONDS.toMillis(20));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** AsyncTask.execute runs tasks one after another, so a task queued last ends after them. */
    private static void waitForAsyncTasks() {
        FutureTask<Void> barrier = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(barrier);
        try {
            // Returns once the empty barrier has run, which the serial executor does only after
            // every task queued before it; a timeout or failure becomes IllegalStateException.
            barrier.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
