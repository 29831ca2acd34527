/*
 * Opens a native gateway connection, loads the exchange structure, and runs a daemon thread that
 * refreshes every opened MOEXTable in turn. Tables are requested through the static desire list,
 * which TablesDispatcher fills when it creates a PrimeTable and which a reconnect refills. The
 * loop opens each requested table through getTable, which registers the matching PrimeTable as a
 * listener on the native table. establishConnection must run first, because getTable uses the idx
 * it sets. The structure bytes it reads are kept in a static field for getMoexStructure.
 */
package p.moex_gate;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mice.metadata.Structure;

import p.moex_gate.natives.MOEXGateway;
import p.moex_gate.natives.MOEXTable;

public class MOEXConnection2 implements Runnable  {

	protected HashMap<String, String> moexDefaults;

	protected MOEXGateway mg;
	protected int idx;
	
	protected String[] tables_for_load;    
	
	protected Thread 	tref;
	
	
	/**
	 * Open native tables by id; the concurrent map lets run iterate the values while getTable adds
	 * entries.
	 */
	protected ConcurrentHashMap<TableID,MOEXTable> pool;
	
	
	public MOEXConnection2(HashMap<String, String> moexDefaults) {

		this.moexDefaults = moexDefaults;
		mg = MOEXGateway.getInstance();
		pool=new ConcurrentHashMap<TableID,MOEXTable>();
		
		tref=null;
		bRunnable=true;
		desireList   = new ArrayList<TableID>();
		
	}


	/**
	 * Builds one KEY=value line per default, each ending in CRLF and with the key upper-cased:
	 * {host: x} gives "HOST=x\r\n". Line order follows HashMap iteration.
	 */
	protected String generateConnectString(){
		String ret="";
		for (Map.Entry<String, String> e: moexDefaults.entrySet())
			ret+=e.getKey().toUpperCase()+"="+e.getValue()+"\r\n";
		return ret;
	}
	
	
	
	public static byte[] getMoexStructure() {
		return structure;
	}



	/**
	 * Stays null until the first establishConnection; FXCommandProcessor answers "please wait"
	 * while it is null.
	 */
	static byte[] structure = null;
	
	protected volatile boolean bRunnable;
	
	public void establishConnection() throws Exception{
		// A restart first lets the old loop see bRunnable=false and waits for it to end, then
		// closes the connection it used; the tables it refreshed are opened again on the new one.
		if(tref!=null){
			bRunnable=false;
			tref.join();
			closeConnection();
			for (TableID id : pool.keySet())
				addTableDesire(id);
			pool.clear();
		}
		mg = MOEXGateway.getInstance();
		// idx names this connection in every later gateway call, including getTable and
		// closeConnection.
		idx = mg.establichConnectionWithMoex(generateConnectString());
		System.out.println("Connection established with idx: "+idx);
		
		int iresult = mg.MTESelectBoards(idx, moexDefaults.get("Requested_Boards"));
		System.out.println("MTESelectBoards result: "+iresult+" ("+getErrorMessage(iresult)+")");
		
		
		System.out.println("MTEGetVersion : "+mg.MTEGetVersion());
		
		

		
		
		
		structure=mg.MTEStructureEx(idx, 3);
		
		// The parsed Structure is what TablesDispatcher checks before it creates a table.
		Structure structworker = Structure.getStructure();
		structworker.readMetaData(new ByteArrayInputStream(structure));
		
		System.out.println("structure getName(): "+structworker.getName()+"\r\n getStaticTables():"+Structure.getStaticTables()+"\r\n getUpdateableTables():"+Structure.getUpdateableTables()+"\r\n getTables length :"+structworker.getTables().length+"\r\n getTypes length :"+structworker.getTypes().length+"\r\n getTransactions length :"+structworker.getTransactions().length);
		
		
		// Load_Tables is a comma list: "A,B" creates PrimeTables for A and B with a null filter,
		// and each new one that exists in the structure queues a desire.
		String load = moexDefaults.get("Load_Tables");

			if (load==null || load.isEmpty()){
				
				tables_for_load=null;
				System.err.println("Warning! no tables selected for load!");
				
			}else{ 
			
			
				tables_for_load=load.split(","); 
					
				for (String tab: tables_for_load){
					TablesDispatcher.getInstance().getTable(new TableID(tab,null));
				}
			}	
		
		
		// Reset before starting the thread, because a restart has set it to false.
		bRunnable=true;
		tref = new Thread(this,"MOEX_Daemon");
		tref.start();
		
		
	}


	/**
	 * The lock-free read serves existing tables; the recheck under the lock keeps two callers from
	 * opening the same table twice.
	 */
	public MOEXTable getTable(TableID id) {

		MOEXTable tab = pool.get(id);
		if(tab!=null)
			return tab;
		
		synchronized (pool) {
			
			tab = pool.get(id);			
			if(tab!=null)
				return tab;
					
			tab = new MOEXTable(mg, idx, id);
			
			PrimeTable pt = TablesDispatcher.getInstance().getTable(id);
			
			tab.subscribeListener(pt);
			
			tab.open();
			
			pool.put(id, tab);
		
			return tab;
		}
	}
	
	
	
	
	
	

	
	
	/**
	 * Shared by all instances and guarded by synchronizing on the list itself, since
	 * addTableDesire can be called from other threads.
	 */
	protected static ArrayList<TableID> desireList   ;
	
	
	public static  void addTableDesire(TableID tablename){
		synchronized (desireList) {
			System.err.println("addTableDesire : "+tablename);
			desireList.add(tablename);
		}
	}
	
	public void run() {
		
			// Each pass refreshes every table with a one-second pause after each, then waits 500
			// ms: with three tables a pass takes about 3.5 s. A failing table is logged and the
			// loop goes on to the next.
			while(bRunnable){
				for (MOEXTable t: pool.values()){
					try {
						t.publicRefresh();
						Thread.sleep(1000L);
					} catch (Exception e) {
						System.err.println("Exception occured while refresh loop. "+e);
						e.printStackTrace();
					}
				}
				
				if(desireList!=null){					
					// Ids already in the pool are skipped, and the list is cleared while still
					// locked so no desire added in between is lost.
					synchronized (desireList) {
						for ( TableID s : desireList){
							if (!pool.containsKey(s)){
								System.out.println("MOEXConnection2 :: run() New table desire detected: "+s.getTableName()+" overall="+pool.size() );
								getTable(s);
							}
						}
						
						desireList.clear();
					}
					
				}
				
				try {
					Thread.sleep(500L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				
				
			}
			
			
			
			
		
	}


	public String getErrorMessage(int errCode){
		// Messages come back in the language named by the Language default.
		return mg.MTEErrorMsgEx(errCode, moexDefaults.get("Language"));
	}


	public void closeConnection() {
		
		mg.MTEDisconnect(idx);
		
	}

	
}
