/*
 * Wraps one row change, or a deletion when cleanUp is set, and formats it as a comma-separated
 * line for a client.
 */
package p.moex_gate;

import mice.data.Cell;
import mice.data.Row;

public class MoexDataLine {

	
	protected String key;
	protected Row row;
	protected boolean isThisCleanUp;
	
	public MoexDataLine(String key, Row row,  boolean cleanUp) {
		this.key = key;
		this.row = row;
		this.isThisCleanUp = cleanUp;
	}
	
	
	public boolean isThisCleanUp() {
		return isThisCleanUp;
	}
	
	public String getKey() {
		return key;
	}
	
	
	/**
	 * Example: key K with fields {a,b}, a holding 1 and b absent, gives "K,1,none,"; a deletion
	 * gives "K,del". Changed rows keep a trailing comma.
	 */
	public String getStringForPosting(String[] fields){
		
		Cell v;
		
		String ret=key+",";
		
		if(isThisCleanUp){
			ret+="del";
			return ret;
		}
		
		for(String f : fields){
			v=row.getCellByColumnName(f);
			if(v!=null)
				ret+=new String(v.getData())+",";
			else
				ret+="none,";
		}
		return ret;
		
	}
}
