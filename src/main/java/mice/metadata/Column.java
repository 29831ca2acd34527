/*
 * Describes one field of a table or transaction and fills it from a binary metadata stream.
 * readOutput reads the name, two language descriptions, size, type code, decimals, flags and an
 * optional enum type name. readInput reads the same layout and then one more string, the default
 * value. The enum type name is looked up in EnumType's class-wide registry, so that type must
 * already have been read. write sends a short descriptor back out: the name, a size byte adjusted
 * by type, a type label and a one-byte marker.
 */
package mice.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import util.DataHandler;

public class Column {
	// Field Types
	public final static int ftChar = 0;
	public final static int ftInteger = 1;
	public final static int ftFixed = 2;
	public final static int ftFloat = 3;
	public final static int ftDate = 4;
	public final static int ftTime = 5;
	/**
	 * Indexed by the ft* codes above. getTypeName and write fail with
	 * ArrayIndexOutOfBoundsException if the type read from the stream is outside 0..5.
	 */
	public static final String[] dataTypes = { "char", "int", "fixed", "float", "date", "time" };
	// Field Flags
	public final static int ffKey = 1;
	public final static int ffSecCode = 2;

	private String name;
	private String description;
    private String alias;
	private String defaultValue;

	private int size;
	private int type;
	private int tFieldFlags;
	private EnumType enumType;

	protected String description2;
	protected int decimalsAmmount;

	protected String[] lang_description;
	protected String[] lang_description2;

	public String getName() {
		return name;
	}

	public String getDefaultValue(){
		return defaultValue;
	}

    /**
     * Compares the name read from the stream, so calling it before readOutput throws
     * NullPointerException.
     */
    public boolean isBoard(){
        return name.equals("SECBOARD");
    }

	public int getType() {
		return type;
	}

	public String getTypeName() {
		return dataTypes[type];
	}

	public boolean isSecCode() {
		return (tFieldFlags & ffSecCode) == ffSecCode;
	}
    public int getSize(){
        return size;
    }
    
    public int getFlags(){
        return tFieldFlags;
    }

	public boolean isKey() {
		return (tFieldFlags & ffKey) == ffKey;
	}

	public String getDescription2() {
		return description2;
	}

	public void readOutput(InputStream in) throws IOException {

		name = DataHandler.readStr(in);
		// really description - it's ok
		lang_description = DataHandler.readLanguageStr(in);

		// Uses only the first language entry and drops its first three characters; an empty array
		// or a shorter string throws here.
		description = lang_description[0].substring(3);

		lang_description2 = DataHandler.readLanguageStr(in);

		description2 = lang_description2[0].substring(3);

		size = DataHandler.readInt(in);
		type = DataHandler.readInt(in);
		decimalsAmmount = DataHandler.readInt(in);

		tFieldFlags = DataHandler.readInt(in);
		String enumTypeName = DataHandler.readStr(in);
		// The null check matters because Hashtable.get throws on a null key. If no type of that
		// name is registered, get returns null and the column simply has no enum type.
		if (enumTypeName != null) {
			enumType = EnumType.getEnumType(enumTypeName);
		}

	}

	public void readInput(InputStream in) throws IOException {
		// same as output
		readOutput(in);
		// Input columns carry one extra string after the shared layout, so which read method is
		// used must match the stream.
		defaultValue = DataHandler.readStr(in);
	}
    
    public String toString(){
        return name;
    }

	public String getDescription() {
		return description;
	}

    public String getAlias(){
        return alias;
    }

    public void setAlias(String newalias){
        alias=newalias;
    }
	public boolean hasEnumType() {
		return enumType != null;
	}

	public EnumType getEnumType() {
		return enumType;
	}

	public void write(OutputStream out) throws IOException {
        
        DataHandler.writeStr(out, this.toString() ); //write name
        
        String datatype = dataTypes[type]; //write datatype
        // OutputStream.write keeps only the low eight bits of the size. For example, char size 12
        // writes 12 and the label "char(12)", fixed size 4 writes 5 with the plain label "fixed",
        // and date or time size 26 writes 28.
        switch (type) {
          case ftChar:
              out.write( this.size ); //write size char(12) = will write 12
              datatype = datatype.concat("(").concat(String.valueOf(this.size)).concat(")");
              break;
          case ftInteger:
              out.write( this.size ); //write size int(4) = will write 4
              break;
          case ftFixed:
              out.write( this.size + 1 ); //write size fixed(4) = will write 5
              break;
          case ftFloat:
              out.write( this.size + 1 ); //write size float(15) = will write 16
              break;
          case ftDate:
          case ftTime:
              out.write( this.size + 2 ); //write size datetime(26) = will write 28
        }
        
        DataHandler.writeStr(out, datatype);
        
        // Uses the non-short-circuit |, so both tests run; the marker is 1 if the name is SECBOARD
        // or the sec-code flag is set.
        if(isBoard()|isSecCode()) {
            out.write(1);
        } else{
            out.write(0);
        }

    }
}
