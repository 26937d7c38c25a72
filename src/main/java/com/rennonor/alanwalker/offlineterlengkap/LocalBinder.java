/*
 * Lets a client in the same process reach its service through a binder.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by a local service's onBind; the client reads the service from it. The weak
 * reference keeps a leaked binder from holding on to the service.
 */
public class LocalBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so each use must check it.
     */
    public final WeakReference<T> service;

    public LocalBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
