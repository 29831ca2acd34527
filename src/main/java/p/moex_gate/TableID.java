/*
 * Identifies a table by name plus an optional filter and serves as the key in the table maps.
 */
package p.moex_gate;

public class TableID {

	
	protected String name;
	protected String filter;
	
	protected int hashcode;
	
	public TableID(String name, String filter){
		this.name=name;
		this.filter=filter;
		// The hash is cached from the concatenation, where a null filter turns into the text
		// "null"; (T,null) and (T,"null") hash alike but are not equal.
		this.hashcode=(name+filter).hashCode();
	}
	

	@Override
	public boolean equals(Object o) {
		
		if(o==null || !(o instanceof TableID)) return false;
		
		TableID in = (TableID)o;
				
		
		// Two null filters count as equal; a null filter and a non-null one do not.
		boolean filter_is_equals = false;
		
		if(in.filter==null){
			if (filter==null) filter_is_equals=true; else filter_is_equals=false;
		}else
			filter_is_equals = in.filter.equals(filter)  ;
		
		if(in.name.equals(name) && filter_is_equals) return true;
		else return false;
	}
	
	
	@Override
	public int hashCode() {
		return hashcode;
	}


	public String getTableName() {
		return name;
	}


	public String getParams() {
		return filter;
	}
	
	
	@Override
	public String toString(){
		return name+"_"+filter;
	}
	
}
