/*
 * Reads an enumeration type from a metadata stream: its name, two descriptions, size, kind code
 * and a counted list of constants. Each constant has a value and long and short descriptions.
 * After reading, it registers itself in a class-wide table keyed by name, which Column uses to
 * resolve enum names. readMetaData must therefore run before any column that names this type is
 * read. The value and long-description arrays are parallel.
 */
package mice.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import util.DataHandler;

public class EnumType {

	/**
	 * Shared by all instances and never cleared here. A later type with the same name replaces the
	 * earlier entry, and a null name makes put throw.
	 */
	private static Hashtable tEnumTypes = new Hashtable();

	private String name;
	private String description;
	private int size;
	private int type;

	// kinds of EnumType
	public final static int ekCheck = 0;
	public final static int ekGroup = 1;
	public final static int ekCombo = 2;

	private String[] valConstans = null;
	private String[] desrConstans = null;

	private Constant[] constants = null;

	protected String[] lang_description2;
	protected String[] lang_description;

	public static EnumType getEnumType(String name) {
		return (EnumType) tEnumTypes.get(name);
	}

	protected String description2;

	public String getDescription2() {
		return description2;
	}

	public void readMetaData(InputStream in) throws IOException {

		name = DataHandler.readStr(in);
		lang_description = DataHandler.readLanguageStr(in);
		description = lang_description[0].substring(3);

		lang_description2 = DataHandler.readLanguageStr(in);
		description2 = lang_description2[0].substring(3);

		size = DataHandler.readInt(in);
		type = DataHandler.readInt(in);
		int len = DataHandler.readInt(in);
		// A negative count is rejected before any constant is read; a count of zero leaves empty,
		// non-null arrays.
		if (len < 0) {
			throw new IOException("Invalid length: " + len);
		}

		Vector<Constant> constList = new Vector<Constant>();

		for (int i = 0; i < len; i++) {
			String val = DataHandler.readStr(in);

			// Long
			String[] longDescr = DataHandler.readLanguageStr(in); //real Name(Long)
			String[] shortDescr = DataHandler.readLanguageStr(in); //short

			// Stream order for each constant is value, long description, then short description.
			// Each description keeps its first language entry minus three leading characters.
			constList.addElement(new Constant(val, longDescr[0].substring(3), shortDescr[0].substring(3)));
		}

		constants = new Constant[constList.size()];
		constList.copyInto(constants);
		valConstans = new String[constants.length];
		desrConstans = new String[constants.length];

		// Index i in both arrays belongs to the same constant; for example, three constants give
		// two three-element arrays that line up.
		for (int i = 0; i < constants.length; i++) {
			valConstans[i] = constants[i].getValueConstant();
			desrConstans[i] = constants[i].getDescrConstant();
		}
		// Registration comes last, so a type whose read throws part-way is never put in the
		// registry.
		tEnumTypes.put(name, this);

	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String[] getValueConstants() {
		return valConstans;
	}

	public String[] getDescriptionConstants() {
		return desrConstans;
	}

	public int getType() {
		return type;
	}

	public int getSize() {
		return size;
	}

	/**
	 * Holds one enumeration value with its long and short descriptions. defValue and constant both
	 * keep the value string.
	 */
	private class Constant {
		private String defValue;
		private String desValue;
		private String constant;
		protected String shortDescr;

		public Constant(String constant, String longDescr, String shortDescr) {
			this.constant = constant;
			this.shortDescr = shortDescr;
			defValue = constant;
			desValue = longDescr;
		}

		public String getDescrConstant() {
			return desValue;
		}

		public String getValueConstant() {
			return defValue;
		}
	}
}
