/*
 * Keeps a list of data listeners and fans keyed events out to them: subscribe and unsubscribe edit
 * a copy-on-write list, and the two dispatch methods call the matching callback on each listener
 * with the same key and payload.
 */
package pt.assets.data;

import java.util.concurrent.CopyOnWriteArrayList;

public class DataDispatcher<T,TD> {
	
	// -----------------------------------------------------------------------
	// subscribers management
	// -----------------------------------------------------------------------
	
	protected CopyOnWriteArrayList<IDataListener> alsubscribers;
	
	public DataDispatcher() {
		alsubscribers = new CopyOnWriteArrayList<IDataListener>();
	}

	public void subscribeListener(final IDataListener listener) {
		// Duplicates are allowed, so a listener added twice is called twice per event; remove
		// drops only one copy.
		alsubscribers.add(listener);
	}

	public void unsubscribeListener(final IDataListener listener) {
		alsubscribers.remove(listener);
	}

	// -----------------------------------------------------------------------
	// dispatching
	// -----------------------------------------------------------------------
	
	protected void dispatchDataEvent(final T key, final TD data) {
		// Iteration runs over a snapshot of the list, so a callback that subscribes or
		// unsubscribes only affects later dispatches.
		for (final IDataListener listener : alsubscribers) {
			listener.dataEvent(key, data);
		}
	}

	protected void dispatchdeletedDataEvent(final T key, final TD data) {
		for (final IDataListener listener : alsubscribers) {
			listener.deletedDataEvent(key, data);
		}
	}
}
