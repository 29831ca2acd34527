/*
 * Parses tab-separated client commands and answers each with bytes. Open binds an alias to a table
 * and a field list, replacing any earlier binding, and G fetches that alias's pending updates.
 * GetLastPassChangeTime returns the current time. The processor owns one MOEXConnection2 and
 * exposes its connect and close; tables come from the TablesDispatcher singleton.
 */
package p.moex_gate.fx;

import TorbeVo.util.FormatFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import p.moex_gate.FXTableAlias;
import p.moex_gate.MOEXConnection2;
import p.moex_gate.PrimeTable;
import p.moex_gate.TableID;
import p.moex_gate.TablesDispatcher;

public class FXCommandProcessor {

	
	MOEXConnection2 connection;
	TablesDispatcher tableDispatcher;
	
	/**
	 * One FXTableAlias per alias name; a plain HashMap, so commands are expected to arrive from
	 * one thread.
	 */
	protected HashMap<String, FXTableAlias> alias_pool;
	
	public FXCommandProcessor(HashMap<String, String> moexDefaults) {
		
		alias_pool=new HashMap<String, FXTableAlias>();
		
		System.out.println("----------------------------");
		System.out.println("--- Using MOEX defaults: ---");
		for(String key:moexDefaults.keySet()){
			System.out.println(key+" : "+moexDefaults.get(key));
		}
		System.out.println("----------------------------");
		
		connection= new MOEXConnection2(moexDefaults);
		
		tableDispatcher = TablesDispatcher.getInstance();
		
	}

	/**
	 * Replies match requests by position: ret[i] answers req[i].
	 */
	public byte[][] sendServeralCommands(byte[][] req){
		
		System.out.println("FXCommandProcessor:: sendServeralCommands =");
		
		byte[][] ret=new byte[req.length][];
		
		int i=0;
		
		for(byte[] bm : req){
			System.out.println(""+new String(bm));
			ret[i++]=processCommand(bm);
		}
		
		return ret;
	}

	public void CloseConnection(){
		System.out.println("FXCommandProcessor:: Close Connection MOEX");
		
		connection.closeConnection();
		
		
	}
	
	public void EstablishConnectionProxy() throws Exception{
		
		System.out.println("FXCommandProcessor:: Establishing connection with MOEX");
		
		connection.establishConnection();
		
		
	}

	
	
	/**
	 * Pattern yields year_month_day__hour_min_sec; SimpleDateFormat is not thread-safe, hence the
	 * lock where it is used.
	 */
	SimpleDateFormat sdf=FormatFactory.createDateFormat("yyyy_MM_dd__HH_mm_ss");
	
	
	// commands are tab-separated: operation, alias, then operation-specific arguments
	protected byte[] processCommand(byte[] cmd){
		
		
		
		String command = new String(cmd);
		// Strips a trailing CR, so the last field does not carry it.
		if(command.endsWith("\r"))
			command=command.substring(0, command.length()-1);
		
		
			System.out.println("FXCommandProcessor:: processCommand --> '"+command+"'");
			String [] sm = command.split("\t");
			
			
			String operation= sm[0];
			if(operation.equalsIgnoreCase("GetLastPassChangeTime")){
				synchronized (sdf) {
					return sdf.format(new Date()).getBytes();
				}
			}
			
			
			// Every operation except GetLastPassChangeTime needs at least two tab-separated
			// fields, and Open four; with fewer the command is not supported.
			if(sm.length<2)
				return ("1,command not supported\r\n").getBytes();
			String alias= sm[1];
			if(operation.equalsIgnoreCase("Open")){
				if(sm.length<4)
					return ("1,command not supported\r\n").getBytes();
				
				String tablename=sm[2];
				
				String flds=sm[3];
				
				// Example: "Open\tq1\tT\tA,B" binds alias q1 to table T with fields {A,B} and a
				// null filter; a fifth field becomes the filter.
				String filter= (sm.length>4) ? sm[4] : null;
				
				String[] fields = flds.split(",");
				
				FXTableAlias fxalias=alias_pool.get(alias);
				
				// The old alias is unsubscribed first, so it stops collecting events before it is
				// replaced.
				if(fxalias!=null){
					fxalias.dispose();
					alias_pool.remove(fxalias.getAlias());
				}
					
				
				byte[] bm;				
					// MOEX_Structure is answered directly and binds no alias, even though any
					// previous alias was already removed.
					if ((bm=exclusiveProccess(tablename))!=null)
						return bm;
				PrimeTable pt = tableDispatcher.getTable(new TableID(tablename,filter));


				// getTable returns null when the name is absent from the exchange structure.
				if(pt==null)
					return ("1,table not found\r\n").getBytes();
					
				
				fxalias=new FXTableAlias(alias,tablename,fields, pt);
				alias_pool.put(alias, fxalias);
				
				
				
				// The first reply carries the rows replayed on subscription, so the client gets a
				// full snapshot.
				return  fxalias.getUpdates();
				
			}
			
			
			if(operation.equalsIgnoreCase("G")){
				
				FXTableAlias fxalias=alias_pool.get(alias);
				
				if(fxalias==null)
					return ("1,alias is null\r\n").getBytes();
				
				return fxalias.getUpdates();
			}
			
			
			
			return ("1,command not supported\r\n").getBytes();
		
	}


	/**
	 * Returns null for any other name, so Open goes on with a normal table.
	 */
	protected byte[] exclusiveProccess(String name) {
		
		if(name.equalsIgnoreCase("MOEX_Structure")){
			byte[] bm=MOEXConnection2.getMoexStructure();
			if (bm==null)
				return ("1, please wait...\r\n").getBytes();
			return FormatFactory.shieldData(bm);
		}
		
		
		
		
		return null;
	}

	
	
	
	
	
}
