package mice.event;

/**
 * Implemented by Table, which keeps listeners in order and notifies each in turn.
 */
public interface TableChangeEventSource {

	/**
	 * add listener
	 * @param tChListener
	 */
	public void addListener(TableChangeEventListener tChListener);
	
	/**
	 * remove listener
	 * @param tChListener
	 */
	public void removeListener(TableChangeEventListener tChListener);
}
