/*
 * Wraps a service in a binder that holds it only weakly; clients get the service by calling get()
 * on serviceReference.
 */
package com.talveno.urlwabil;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services; clients reach the service through a weak
 * reference so a leaked binder does not keep the service alive.
 */
public class AudioServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so each use must check for null.
     */
    public final WeakReference<T> serviceReference;

    public AudioServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
