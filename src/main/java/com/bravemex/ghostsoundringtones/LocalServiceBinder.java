package com.bravemex.ghostsoundringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound screen the service itself; only within this process.
 */
public class LocalServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public LocalServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
