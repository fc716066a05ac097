/*
 * Binder that hands a same-process client the service object, held through a weak reference so the
 * binder does not keep it reachable.
 */
package com.melvirix.shylat.net;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Hands a bound client the service itself (same process)
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(final T s) {
        service = new WeakReference<>(s);
    }
}
