package p.moex_gate;

import java.util.concurrent.ConcurrentHashMap;

import mice.metadata.Structure;

/**
 * Process-wide registry that creates one PrimeTable per TableID.
 */
public class TablesDispatcher {

	
	protected static volatile TablesDispatcher instance;
	protected  ConcurrentHashMap<TableID,PrimeTable> pool;
	
	protected TablesDispatcher(){
		pool = new ConcurrentHashMap<TableID, PrimeTable>();
	}
	
	
	public static TablesDispatcher getInstance(){
		// Unsynchronized read of a volatile field; the synchronized block guarantees only one
		// instance is created.
		if(instance != null)
			return instance;
		
		synchronized(TablesDispatcher.class){
			if(instance == null)
				instance = new TablesDispatcher();
		}
		
		return instance;
	}
	
	public PrimeTable getTable(TableID id){
		
		PrimeTable table = pool.get(id);
		
		if(table != null)
			return table;
		
		synchronized(pool){
			
			table = pool.get(id);
			
			if(table != null)
				return table;
			
			// a table missing from the exchange's structure can't be opened
			if(Structure.getStructure().getTable(id.getTableName()) == null)
				return null;
			
			table = new PrimeTable(id);
			pool.put(id, table);
			// Every newly created table is also queued for the connection thread to open natively.
			MOEXConnection2.addTableDesire(id);
			return table;
		}
	}
	
	
	
	
}
