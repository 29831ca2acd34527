/*
 * Runs the native gateway singleton through one session: connect, status, server info and version,
 * opening a known and an unknown table, two transactions, closing a table twice and disconnecting.
 * Like the connection test, it first puts a fresh copy of the tables file under target.
 */
package p.moex_gate.natives;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

class MOEXGatewayTest {

	@Test
	void gatewayCalls() throws Exception {
		Path tables = Paths.get("target/mtesrl-test/tables.txt");
		Files.createDirectories(tables.getParent());
		Files.copy(Paths.get("stubs/mtesrl/tables.txt"), tables, StandardCopyOption.REPLACE_EXISTING);
		MOEXGateway mg = MOEXGateway.getInstance();
		int idx = mg.establichConnectionWithMoex("HOST=localhost:15005\r\n");
		// The first connection is expected to get index 0.
		assertEquals(0, idx);
		assertEquals(0, mg.MTEConnectionStatus(idx));
		assertEquals(0, mg.MTEGetServInfo(idx));
		assertFalse(mg.MTEGetVersion().isEmpty());

		OpenTableResult open = mg.MTEOpenTable(idx, "SECURITIES", "", 0);
		assertTrue(open.isOpenSuccessful());
		assertEquals(3, open.getData()[0]);
		OpenTableResult unknown = mg.MTEOpenTable(idx, "NOSUCH", "", 0);
		assertFalse(unknown.isOpenSuccessful());
		assertTrue(unknown.getErrorString().contains("NOSUCH"));
		// The message for the failed open's code must differ from the one for code 0.
		assertNotEquals(mg.MTEErrorMsgEx(0, "English"), mg.MTEErrorMsgEx(unknown.getErrorCode(), "English"));

		assertEquals(0, mg.MTEExecTrans(idx, "ORDER", "SECCODE=SBER"));
		assertEquals(-8, mg.MTEExecTrans(idx, "CANCEL", "SECCODE=SBER"));
		assertEquals(0, mg.MTECloseTable(idx, open.getTableDescriptor()));
		// A descriptor that is already closed must give a negative result on a second close.
		assertTrue(mg.MTECloseTable(idx, open.getTableDescriptor()) < 0);
		assertEquals(0, mg.MTEDisconnect(idx));
		// After the disconnect, the status of the same index is expected to turn negative.
		assertTrue(mg.MTEConnectionStatus(idx) < 0);
	}
}
