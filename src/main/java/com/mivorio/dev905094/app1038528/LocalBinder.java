package com.mivorio.dev905094.app1038528;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound local service to its client without keeping the service alive.
 */
public class LocalBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
