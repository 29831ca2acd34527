package mice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import mice.data.Row;
import mice.metadata.Table;
import util.DataHandler;

/** Builds metadata and row streams in the layout that mice reads. */
public class MetaData {
	public final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public MetaData lang(String text) throws IOException {
		// A text is a count of 1 and a single "EN:" string.
		DataHandler.writeInt(out, 1);
		DataHandler.writeStr(out, "EN:" + text);
		return this;
	}

	public MetaData ints(int... values) throws IOException {
		for (int v : values)
			DataHandler.writeInt(out, v);
		return this;
	}

	/** a table with no input fields; each column as "NAME SIZE TYPE FLAGS" */
	public MetaData table(String name, int flags, String... columns) throws IOException {
		DataHandler.writeStr(out, name);
		// The table's name and two texts come first, then four ints: the flags and the column
		// count among them.
		lang(name).lang(name).ints(0, flags, 0, columns.length);
		for (String c : columns) {
			String[] f = c.split(" ");
			DataHandler.writeStr(out, f[0]);
			// Each column has its name, two texts, then size, type, 0, flags, 0.
			lang(f[0]).lang(f[0]).ints(Integer.parseInt(f[1]), Integer.parseInt(f[2]), 0, Integer.parseInt(f[3]), 0);
		}
		return this;
	}

	/** a row of the given cells: no indexes for all cells, else the cell indexes then their values */
	public MetaData row(int[] indexes, String... values) throws IOException {
		String data = String.join("", values);
		// Only the low 8 bits of the count are written; 0 means every cell, in column order.
		out.write(indexes == null ? 0 : indexes.length);
		DataHandler.writeInt(out, data.length());
		if (indexes != null)
			for (int i : indexes)
				out.write(i);
		// The cells are written back to back with no separators, so each value must already have
		// its column's size.
		out.write(data.getBytes());
		return this;
	}

	public ByteArrayInputStream in() {
		return new ByteArrayInputStream(out.toByteArray());
	}

	public static Table readTable(String name, int flags, String... columns) throws IOException {
		Table t = new Table();
		t.readMetaData(new MetaData().table(name, flags, columns).in());
		return t;
	}

	/** a row of the table with every cell set */
	public static Row filledRow(Table t, String... values) {
		// Values fill cells in column order.
		Row r = new Row(t.getOutputFields());
		for (int i = 0; i < values.length; i++)
			r.getCell(i).copyData(values[i].getBytes());
		return r;
	}
}
