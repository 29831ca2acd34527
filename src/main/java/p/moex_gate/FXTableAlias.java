/*
 * Collects row changes from one PrimeTable on behalf of a named client alias and turns them into
 * one reply batch. The constructor subscribes to the table, which replays its current rows through
 * dataEvent, so the first getUpdates returns a snapshot. Change and deletion events are both
 * stored by row key, so a later event for a key replaces the earlier one and only each row's
 * latest state waits in the pool. getUpdates serializes and empties the pool, and dispose
 * unsubscribes.
 */
package p.moex_gate;

import java.util.HashMap;

import pt.assets.data.IDataListener;

public class FXTableAlias  implements IDataListener<String,MoexDataLine>{

	
	
	
	protected String			alias;
	protected String			tablename;
	protected String[]			fields;
	protected String			id;
	/**
	 * Pending lines keyed by row key, holding at most one entry per row until the next getUpdates
	 * drains them.
	 */
	protected HashMap<String,MoexDataLine> pool;
	
	protected PrimeTable		pt;
	
	public FXTableAlias(String alias, String tablename, String[] fields, PrimeTable pt){
		this.alias=alias;
		this.tablename=tablename;
		this.fields=fields;
		this.pt=pt;
		this.id=alias+"_"+tablename;
		pool=new HashMap<String,MoexDataLine>();
		pt.subscribeListener(this);
	}
	
	
	public String getAlias() {
		return alias;
	}

	public TableID getTableID(){
		return pt.getTableID();
	}
	
	/**
	 * Reused on every call and only touched inside synchronized getUpdates, so calls never
	 * interleave on it.
	 */
	StringBuilder sb= new StringBuilder();
	
	// deleted rows go first, then changed rows; the pool is drained afterwards
	public synchronized byte[] getUpdates(){
		   sb.setLength(0);
		   
		   boolean isFirst=true;
		   
		   // Example with fields {x}: a deleted key A and a changed key B give "A,del|B,<x>,"
		   // followed by CRLF.
		   for (MoexDataLine line: pool.values()){		   
			   if(line.isThisCleanUp()){
				   if(!isFirst)
					   sb.append("|");
				   else isFirst=false;
				   sb.append(line.getStringForPosting(fields));
			   }
		   }
		   
		   for (MoexDataLine line: pool.values())  
			   if(!line.isThisCleanUp()){
				   if(!isFirst)
				   sb.append("|");
				   else isFirst=false;
			   	   sb.append(line.getStringForPosting(fields));
			   }
		   
		   // The CRLF is appended even with nothing pending, so an empty batch is just "\r\n".
		   sb.append("\r\n");
		  
		   
		   try{
			   pool.clear();
			   return sb.toString().getBytes("cp1251");			   
		   }catch(Exception e){
			   // The pool is cleared on failure too, so the pending lines are dropped and only
			   // "err" is returned.
			   pool.clear();
			   return "err\r\n".getBytes();
		   }

		   
		   
	}
	

	@Override
	public synchronized void dataEvent(String key, MoexDataLine data) {
		// TODO : if its needed to put full syncronization here?
		
		
		
		System.out.println("alias = "+alias+": dataEvent = "+key);
		pool.put(key, data);

		
	}

	@Override
	public synchronized void deletedDataEvent(String key, MoexDataLine data) {
		System.out.println("alias = "+alias+":!!!!!!!!!!!!!!!!!!!!!!!!!! deletedDataEvent = "+key);
		pool.put(key, data);
	}


	public String getId() {
		return id;
	}
	
	public void dispose(){
		pt.unsubscribeListener(this);
	}




	
	

}
