/*
 * Callback contract for keyed data updates and deletions, plus a string id.
 */
package pt.assets.data;

public interface IDataListener<T,DT> {

	public void dataEvent(final T key, final DT data);

	public void deletedDataEvent(final T key, final DT data);

	public String getId();
}
