/*
 * Binder for binding within one process: it holds the service directly and getService returns it,
 * so clients cast it to the concrete service type.
 */
package com.ixritia.maha;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service itself, in this process.
 */
final class LocalBinder extends Binder {
    private final Service service;

    LocalBinder(Service service) {
        this.service = service;
    }

    Service getService() {
        return service;
    }
}
