/*
 * Unit tests of the mice metadata and data readers, fed with streams built by MetaData. They cover
 * a Structure that separates updateable from static tables, rows merged by key in Table.readData,
 * clear-on-update and order-book cleanup, Row input checks, and how cells print and convert by
 * column type. The Events listener records each row a table hands out and the key of each row it
 * cleans up, so tests can assert the identity and order of rows.
 */
package mice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import mice.data.Row;
import mice.event.TableChangeEventListener;
import mice.metadata.Column;
import mice.metadata.Structure;
import mice.metadata.Table;
import util.DataConvert;
import util.DataHandler;

class MiceTest {

	/** the rows a table hands out, with "clean:" before each cleaned-up row's key */
	static class Events implements TableChangeEventListener {
		final List<Row> rows = new ArrayList<Row>();
		final List<String> cleaned = new ArrayList<String>();

		public void addChangedRow(Row row) { rows.add(row); }
		public void cleanUpRow(Row row) { cleaned.add(row.getKey()); }
	}

	static String text(Row row, String column) {
		return new String(row.getCellByColumnName(column).getData());
	}

	@Test
	void structureListsUpdateableAndStaticTablesApart() throws IOException {
		MetaData m = new MetaData();
		DataHandler.writeStr(m.out, "MICEX");
		m.lang("Exchange").lang("Exchange").ints(0, 2);
		// Each column spec is NAME SIZE TYPE FLAGS, and flag 1 is set on the key columns.
		m.table("SECURITIES", Table.tfUpdateable, "SECCODE 12 0 1", "LAST 9 3 0");
		m.table("BOARDS", 0, "BOARDID 4 0 1");
		m.ints(0);
		Structure s = Structure.getStructure();
		s.readMetaData(m.in());
		assertEquals("MICEX", s.getName());
		assertEquals("Exchange", s.getDescription());
		assertEquals("[SECURITIES]", Structure.getUpdateableTables().toString());
		assertEquals("[BOARDS]", Structure.getStaticTables().toString());
		assertEquals("LAST", s.getTable("SECURITIES").getOutputFields()[1].getName());
	}

	@Test
	void tableMergesRowsByKeyAndKeepsNoTrades() throws IOException {
		// K is the only column with flag 1, so rows are matched by its value.
		Table t = MetaData.readTable("SECURITIES", Table.tfUpdateable, "K 2 0 1", "V 3 1 0", "W 2 0 0");
		Events e = new Events();
		t.addListener(e);
		t.readData(new MetaData().ints(2).row(null, "A ", "001", "x ").row(null, "B ", "002", "y ").in());
		// This is a partial row: indexes 0 and 1 carry only K and V. Row A is updated in place, so
		// V becomes 005 while W keeps x.
		t.readData(new MetaData().ints(1).row(new int[] { 0, 1 }, "A ", "005").in());
		// Entries 0 and 2 are the same object, because the merged row is handed out again rather
		// than replaced.
		assertSame(e.rows.get(0), e.rows.get(2));
		assertEquals("005", text(e.rows.get(2), "V"));
		assertEquals("x ", text(e.rows.get(2), "W"));

		// In ALL_TRADES two rows with the same key T stay separate objects instead of being
		// merged.
		Table trades = MetaData.readTable("ALL_TRADES", Table.tfUpdateable, "K 2 0 1", "V 3 1 0");
		trades.addListener(e);
		trades.readData(new MetaData().ints(2).row(null, "T ", "001").row(null, "T ", "002").in());
		assertNotSame(e.rows.get(3), e.rows.get(4));
	}

	@Test
	void orderBookCleansUpAndClearsByTwoCells() throws IOException {
		// The key is SECBOARD, SECCODE and PRICE. A row carrying only the first two cells cleans
		// up every stored row with that board and code.
		Table t = MetaData.readTable("ORDERBOOK", Table.tfUpdateable | Table.tfClearOnUpdate, "SECBOARD 4 0 1",
				"SECCODE 4 0 1", "PRICE 3 1 1", "QTY 3 1 0");
		Events e = new Events();
		t.addListener(e);
		t.readData(new MetaData().ints(2).row(null, "TQBR", "SBER", "100", "005")
				.row(null, "TQBR", "SBER", "101", "007").in());
		t.readData(new MetaData().ints(1).row(new int[] { 0, 1 }, "TQBR", "SBER").in());
		// A cleaned row's key is its key cells joined with slashes, with a trailing slash, for
		// example TQBR/SBER/100/.
		assertEquals(List.of("TQBR/SBER/100/", "TQBR/SBER/101/"), e.cleaned);
		// The two full rows plus the two-cell row make three rows handed out.
		assertEquals(3, e.rows.size());
		// A data block of zero rows cleans up nothing further, so the count stays at 2.
		t.readData(new MetaData().ints(0).in());
		assertEquals(2, e.cleaned.size());
	}

	@Test
	void clearOnUpdateDropsEveryRow() throws IOException {
		Table t = MetaData.readTable("INDEXES", Table.tfClearOnUpdate, "K 2 0 1", "V 3 1 0");
		Events e = new Events();
		t.addListener(e);
		t.readData(new MetaData().ints(1).row(null, "A ", "001").in());
		// An empty row in a clear-on-update table drops every stored row, so key A arriving again
		// yields a new Row object.
		t.readData(new MetaData().ints(1).row(null).in());
		t.readData(new MetaData().ints(1).row(null, "A ", "001").in());
		assertNotSame(e.rows.get(0), e.rows.get(2));
	}

	@Test
	void rowRejectsBadCellCountAndIndex() throws IOException {
		Row row = new Row(MetaData.readTable("T", 0, "K 2 0 1", "V 3 1 0").getOutputFields());
		// Three indexes for a two-column row, and index 2 past the last column, must each make
		// readData throw IOException.
		assertThrows(IOException.class, () -> row.readData(new MetaData().row(new int[] { 0, 1, 1 }, "A ").in()));
		assertThrows(IOException.class, () -> row.readData(new MetaData().row(new int[] { 2 }, "001").in()));
	}

	@Test
	void valuesFormattedByColumnType() throws IOException {
		Table t = MetaData.readTable("T", 0, "SECBOARD 4 0 1", "SECCODE 4 0 1", "I 6 1 0", "F 6 2 0", "P 7 3 0",
				"D 8 4 0", "TM 6 5 0");
		// Worked values: 000120 of type 1 drops its leading zeros to 120, and 001250 of type 2
		// becomes 12.50. With 3 decimals registered for TQBRSBER, 0012500 of type 3 becomes
		// 12.500. The date 20240315 prints as 03.15.2024 and the time 123045 as 12:30:45.
		DataConvert.addDecimal("TQBRSBER", 3);
		Row row = MetaData.filledRow(t, "TQBR", "SBER", "000120", "001250", "0012500", "20240315", "123045");
		String[] expected = { "TQBR", "SBER", "120", "12.50", "12.500", "03.15.2024", "12:30:45" };
		for (int i = 0; i < expected.length; i++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			row.getCell(i).write(out);
			assertEquals(expected[i], out.toString().trim());
			assertEquals(expected[i], new String(DataConvert.convert(row.getCell(i))));
		}
		// For zeros and whole numbers, an int prints 0, fractions with only zero digits drop them
		// (12.00 and 12.000 both give 12), and an all-zero date or time converts to empty.
		Row zero = MetaData.filledRow(t, "TQBR", "SBER", "000000", "001200", "0012000", "00000000", "000000");
		assertEquals("0", new String(DataConvert.convert(zero.getCell(2))));
		assertEquals("12", new String(DataConvert.convert(zero.getCell(3))));
		assertEquals("12", new String(DataConvert.convert(zero.getCell(4))));
		assertEquals("", new String(DataConvert.convert(zero.getCell(5))));
		assertEquals("", new String(DataConvert.convert(zero.getCell(6))));
	}

	@Test
	void columnWritesItsSizeByType() throws IOException {
		Table t = MetaData.readTable("T", 0, "SECBOARD 4 0 1", "I 6 1 0", "F 6 2 0", "D 8 4 0");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Column c : t.getOutputFields())
			c.write(out);
		MetaData expected = new MetaData();
		String[][] columns = { { "SECBOARD", "char(4)" }, { "I", "int" }, { "F", "fixed" }, { "D", "date" } };
		// The written size differs from the declared size only for some types: char(4) and int
		// keep 4 and 6, fixed grows from 6 to 7, and date grows from 8 to 10. Each column is
		// written as its name, one size byte, the type name and a key byte.
		int[] sizes = { 4, 6, 7, 10 };
		for (int i = 0; i < columns.length; i++) {
			DataHandler.writeStr(expected.out, columns[i][0]);
			expected.out.write(sizes[i]);
			DataHandler.writeStr(expected.out, columns[i][1]);
			expected.out.write(i == 0 ? 1 : 0);
		}
		assertArrayEquals(expected.out.toByteArray(), out.toByteArray());
	}
}
