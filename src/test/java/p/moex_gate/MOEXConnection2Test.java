/*
 * Checks that calling establishConnection a second time on MOEXConnection2 keeps the SECURITIES
 * table live. An alias on the dispatcher's table must first see a row, then see the new value
 * written into a fresh copy of the tables file. awaitUpdate polls because rows arrive after a
 * delay.
 */
package p.moex_gate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class MOEXConnection2Test {

	@Test
	void reconnectOpensTheTablesAgain() throws Exception {
		Path tables = Paths.get("target/mtesrl-test/tables.txt");
		Files.createDirectories(tables.getParent());
		// Overwrites any earlier run's copy, so each run starts from the text that the value edit
		// below relies on.
		Files.copy(Paths.get("stubs/mtesrl/tables.txt"), tables, StandardCopyOption.REPLACE_EXISTING);
		HashMap<String, String> defaults = new HashMap<String, String>();
		defaults.put("Requested_Boards", "TQBR");
		defaults.put("Language", "English");
		defaults.put("Load_Tables", "SECURITIES");
		MOEXConnection2 connection = new MOEXConnection2(defaults);
		connection.establishConnection();
		FXTableAlias alias = new FXTableAlias("A", "SECURITIES", new String[] { "LAST" },
				TablesDispatcher.getInstance().getTable(new TableID("SECURITIES", null)));
		assertTrue(awaitUpdate(alias, "TQBR/GAZP/,000016215,"));
		connection.establishConnection();
		Files.write(tables, new String(Files.readAllBytes(tables)).replace("16215", "16300").getBytes());
		assertTrue(awaitUpdate(alias, "TQBR/GAZP/,000016300,"));
		connection.closeConnection();
	}

	static boolean awaitUpdate(FXTableAlias alias, String row) throws InterruptedException {
		// The first check is immediate, then one runs every 200 ms until 20 s pass, about 100
		// checks; false means the row never appeared.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200))
			if (new String(alias.getUpdates()).contains(row))
				return true;
		return false;
	}
}
