/*
 * Overrides both dispatch methods with the same loops but public access, so any caller can fire
 * data and deletion events directly.
 */
package pt.assets.data;

public class DataDispatcherEnh <T,TD> extends DataDispatcher<T,TD>  {
	
	@Override
	public void dispatchDataEvent(final T key, final TD data) {
		for (final IDataListener listener : alsubscribers) {
			listener.dataEvent(key, data);
		}
	}

	@Override
	public void dispatchdeletedDataEvent(final T key, final TD data) {
		for (final IDataListener listener : alsubscribers) {
			listener.deletedDataEvent(key, data);
		}
	}
}
