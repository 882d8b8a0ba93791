/*
 * Holds an object by a weak reference and forwards Observable notifications to a callback only
 * while that object is still reachable. The first notification after the object is collected
 * removes this wrapper from the Observable instead of forwarding.
 */
package com.valteno.android.core.extras;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * A weak-referenced observer used by <code>Observable</code> types to manage their internal <code>Observer</code>s
 */
public class WDTWeakObserver implements Observer {

	private WeakReference<Object> observerRef;
	private WDTObserverCallback callback;

	public WDTWeakObserver(Object inObserver) {

		observerRef = new WeakReference<>(inObserver);
	}

	public final void observe(Observable inObservable, WDTObserverCallback inCallback) {

		// Only the first call with a non-null Observable takes effect; later calls are ignored
		// while a callback is set.
		if (callback == null && inObservable != null) {
			callback = inCallback;
			inObservable.addObserver(this);
		}
	}

	@Override
	public final void update(Observable inObservable, Object inData) {

		// After cleanup observerRef is null, so any later notification is treated as if the object
		// had been collected.
		Object observer = observerRef == null ? null : observerRef.get();
		if (observer == null) {
			inObservable.deleteObserver(this);
			callback = null;
			observerRef = null;
		}

		else if (callback != null) {
			callback.onValueChanged(inObservable, inData);
		}
	}

	public interface WDTObserverCallback {
		void onValueChanged(Observable inObservable, Object inData);
	}
}
