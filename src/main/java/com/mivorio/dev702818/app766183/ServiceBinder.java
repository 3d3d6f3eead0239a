/*
 * Hands a service to the clients bound to it; a client reads it through serviceReference and must
 * handle get() returning null once the service is gone.
 */
package com.mivorio.dev702818.app766183;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; weak, so the binder does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
