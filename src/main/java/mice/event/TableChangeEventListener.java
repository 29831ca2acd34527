package mice.event;

import mice.data.Row;

/**
 * Receives rows from a Table as readData merges incoming data; Table swallows any exception a
 * listener throws.
 */
public interface TableChangeEventListener {

	/**
	 * changes to Row
	 * @param row
	 */
	public void addChangedRow(Row row);
	
	/**
	 * сlear up row 
	 * @param row
	 */
	public void cleanUpRow(Row row);
}
