/*
 * Wraps a bound service so that clients reach it through serviceReference, whose get yields null
 * once the service has been collected.
 */
package clar.tanzania.luna;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the bound services. It holds the service weakly, so a client that keeps
 * the binder after the service is destroyed does not keep the service alive.
 */
public class AudioBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    public AudioBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
