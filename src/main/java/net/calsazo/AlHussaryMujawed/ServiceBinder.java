/*
 * Hands the service to in-process clients through a weak reference, so holding the binder does not
 * keep the service alive. serviceReference.get() may therefore return null.
 */
package net.calsazo.AlHussaryMujawed;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder handing a service to its in-process clients.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
