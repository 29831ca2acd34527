/*
 * Keeps the latest line for each row key of one table and forwards every change to its subscribed
 * listeners. addChangedRow stores a line and dispatches it; cleanUpRow removes the line and
 * dispatches a deletion. subscribeListener replays the stored lines to a new listener, so it
 * starts from the current state. These three methods are synchronized, so a replay can't
 * interleave with a change.
 */
package p.moex_gate;

import java.util.concurrent.ConcurrentHashMap;

import mice.data.Row;
import mice.event.TableChangeEventListener;

import pt.assets.data.DataDispatcherEnh;
import pt.assets.data.IDataListener;

public class PrimeTable implements TableChangeEventListener {

	protected DataDispatcherEnh<String, MoexDataLine> tableDispatcher;
	protected ConcurrentHashMap<String, MoexDataLine> pool;
	protected TableID id;
	
	
	public PrimeTable(TableID id){
		System.err.println("Creating new PrimeTable: "+id.name+"_"+id.filter);
		this.id=id;
		tableDispatcher = new DataDispatcherEnh<String, MoexDataLine>();
		pool = new ConcurrentHashMap<String, MoexDataLine>();
	}
	
	public synchronized void addChangedRow(Row row){
		String key = row.getKey();
		// Rows with an empty key all map to "1" and share a single entry.
		if(key.equals("")) key="1";
		MoexDataLine mdl = new MoexDataLine(key, row, false);
		pool.put(key, mdl);
		tableDispatcher.dispatchDataEvent(key, mdl);
	}
	
	public synchronized void subscribeListener(IDataListener listener){
		tableDispatcher.subscribeListener(listener);
		
		for( MoexDataLine line : pool.values())
			listener.dataEvent(line.getKey(), line);
	}
	
	public void unsubscribeListener(IDataListener listener){
		tableDispatcher.unsubscribeListener(listener);
	}
	
	public TableID getTableID(){
		return id;
	}
	
	public synchronized void cleanUpRow(Row row){
		String key = row.getKey();
		if(key.equals("")) key="1";
		MoexDataLine mdl = new MoexDataLine(key, row, true);
		// The key is removed rather than stored, so later subscribers never see deleted rows.
		pool.remove(key);
		tableDispatcher.dispatchdeletedDataEvent(key, mdl);
	}
}
