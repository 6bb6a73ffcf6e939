/*
 * Binder whose getService returns the very instance given to its constructor, for callers in the
 * same process.
 */
package com.renrilin.phamquynhanhofflinemusic;

import android.os.Binder;

/**
 * Hands the service itself to a caller bound in the same process.
 */
public class LocalBinder<T> extends Binder {
	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
