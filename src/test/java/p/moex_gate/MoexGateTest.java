/*
 * Unit checks for TableID equality and for how FXTableAlias turns PrimeTable changes into text
 * batches. Each batch holds rows split by '|' and ends with "\r\n". A new alias first replays the
 * rows it finds, and later batches carry only changes, deletions first.
 */
package p.moex_gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import mice.MetaData;
import mice.metadata.Table;

class MoexGateTest {

	@Test
	void tableIdsMatchByNameAndFilter() {
		// A null filter and a set filter never match, in either order, while equal ids must also
		// hash alike.
		assertEquals(new TableID("SECURITIES", null), new TableID("SECURITIES", null));
		assertEquals(new TableID("SECURITIES", "TQBR"), new TableID("SECURITIES", "TQBR"));
		assertEquals(new TableID("SECURITIES", "TQBR").hashCode(), new TableID("SECURITIES", "TQBR").hashCode());
		assertNotEquals(new TableID("SECURITIES", null), new TableID("SECURITIES", "TQBR"));
		assertNotEquals(new TableID("SECURITIES", "TQBR"), new TableID("SECURITIES", null));
		assertNotEquals(new TableID("SECURITIES", "TQBR"), new TableID("ORDERS", "TQBR"));
	}

	@Test
	void aliasSendsDeletionsFirstAndPrimeTableReplaysItsRows() throws IOException {
		Table t = MetaData.readTable("SECURITIES", Table.tfUpdateable, "SECCODE 4 0 1", "LAST 5 1 0");
		PrimeTable pt = new PrimeTable(new TableID("SECURITIES", null));
		pt.addChangedRow(MetaData.filledRow(t, "SBER", "00100"));
		pt.addChangedRow(MetaData.filledRow(t, "GAZP", "00200"));
		// NONE is not a column of the table, so the expected text shows "none" in its place after
		// LAST.
		FXTableAlias alias = new FXTableAlias("A", "SECURITIES", new String[] { "LAST", "NONE" }, pt);
		assertEquals("SBER/,00100,none,|GAZP/,00200,none,\r\n", new String(alias.getUpdates()));
		// With nothing changed since the previous call, a batch is just the line end.
		assertEquals("\r\n", new String(alias.getUpdates()));

		for (String code : new String[] { "AFLT", "LKOH", "MTSS", "SBER" })
			pt.addChangedRow(MetaData.filledRow(t, code, "00300"));
		pt.cleanUpRow(MetaData.filledRow(t, "GAZP", "00200"));
		String updates = new String(alias.getUpdates());
		assertEquals("GAZP/,del|", updates.substring(0, 10));
		// One deletion plus four changed rows gives 5 pieces; SBER counts once here despite being
		// changed again.
		assertEquals(5, updates.split("\\|").length);

		alias.dispose();
		pt.addChangedRow(MetaData.filledRow(t, "VTBR", "00400"));
		// A disposed alias gets no more rows; VTBR's change is not reported to it.
		assertEquals("\r\n", new String(alias.getUpdates()));
		FXTableAlias later = new FXTableAlias("B", "SECURITIES", new String[] { "LAST" }, pt);
		// Replay of current rows: SBER, AFLT, LKOH, MTSS and VTBR, with deleted GAZP gone, gives
		// 5.
		assertEquals(5, new String(later.getUpdates()).split("\\|").length);
	}
}
