/*
 * Reads one transaction's metadata from the stream — its name, two descriptions, system index and
 * counted input columns — and exposes them through getters. The columns are read with
 * Column.readInput, so each one includes a default value, and any enum type it names must already
 * be in EnumType's registry. Structure reads transactions after all enum types and tables. Before
 * readMetaData runs, the name is null, so getName returns null and Structure.getTransaction would
 * throw on it.
 */
package mice.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import util.DataHandler;

/**
 * MICE
 * transaction object
 *
 */
public class Transaction {
    private String name;
    private String description;
    private Column[] inputFields = null;  
    protected String description2;
    protected int systemIndex;
	protected String[] lang_description2;
	protected String[] lang_description;
    
    /**
     * get name
     * @return name
     */
    public String getName(){
        return name;
    } 
    
    /**
     * get second description
     * @return desc
     */
    public String getDescription2(){
        return description2;
    } 
    
    /**
     * @return systemIndex
     */
    public int getSystemIndex(){
        return systemIndex;
    } 
    /**
     * read metadata
     * @param in
     * @throws IOException
     */
    public void readMetaData(InputStream in) throws IOException{
        
        name=DataHandler.readStr(in);

        lang_description=DataHandler.readLanguageStr(in);
        // Keeps the first language entry minus its first three characters; an empty array or a
        // shorter string throws.
        description = lang_description[0].substring(3);

        lang_description2=DataHandler.readLanguageStr(in);
        description2= lang_description2[0].substring(3);

        systemIndex=DataHandler.readInt(in);
        
        int inF = DataHandler.readInt(in);
        // A negative count is rejected; zero leaves an empty but non-null column array.
        if (inF < 0) {
            throw new IOException("Invalid length: " + inF);
        }
        Vector<Column> inList = new Vector<Column>();
        
        for(int i=0;i<inF;i++){
         Column column = new Column();  
         column.readInput(in);       
         inList.addElement(column);
        }
        inputFields = new Column[inList.size()];
        inList.copyInto(inputFields);
    }
    
    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    public String toString(){
        return name;
    }
    
    /**
     * description
     * @return descr
     */
    public String getDescription(){
        return description;
    }

    /**
     * get fields
     * @return fields
     */
    public Column[] getInputFields(){
        return inputFields;
    }   
}//end class
