/*
 * Gives in-process clients a weak link to a service; serviceReference.get() returns null once the
 * service has been garbage collected.
 */
package com.melridex.terbaru;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's services hand to clients in the same process. It only points at the
 * service, and weakly, so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		super();
		this.serviceReference = new WeakReference<T>(service);
	}
}
