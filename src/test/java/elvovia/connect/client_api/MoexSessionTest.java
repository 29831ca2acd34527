/*
 * Tests the MOEX session type, which works from a local tables file with no quote server process
 * running. The first test checks answers to library-served commands, table rows that arrive
 * asynchronously, an edit to the file showing up as a changed row, and structure metadata read
 * back through FormatFactory unshielding into Structure. The second test checks that a worker left
 * waiting after a failed connect still stops on shutdown.
 */
package elvovia.connect.client_api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import TorbeVo.util.FormatFactory;
import elvovia.connect.MoexConnectWorker;
import elvovia.connect.QueueSink;
import elvovia.connect.StatusEvents;
import elvovia.connect.client_api.ConnectionClientAPI.TYPE;
import mice.metadata.Structure;
import mice.metadata.Table;

class MoexSessionTest {

	/** the file that MTESRL_DATA names in the tests */
	static final Path TABLES = Paths.get("target/mtesrl-test/tables.txt");

	@Test
	void tablesAnsweredLocally() throws Exception {
		Files.createDirectories(TABLES.getParent());
		// Each run starts from the shipped copy, because the test later rewrites the file.
		Files.copy(Paths.get("stubs/mtesrl/tables.txt"), TABLES, StandardCopyOption.REPLACE_EXISTING);
		StatusEvents status = new StatusEvents();
		ConnectionClientAPI api = new ConnectionClientAPI(status);
		HashMap<String, String> parameters = new HashMap<String, String>();
		// Only SECURITIES is listed to load, and opening NOSUCH later is answered with table not
		// found.
		parameters.put("Load_Tables", "SECURITIES");
		api.assignNewDefaultMOEXConnectionParameters(parameters);
		QueueSink sink = new QueueSink(false, "Open\tA\tSECURITIES\tSECCODE,LAST", "G\tnope", "Quote\tA",
				"GetLastPassChangeTime\t", "Open\tB\tNOSUCH\tX", "Open\tC");
		api.assignSink(sink);
		api.assignNewConnectCredentials("MS0000000000", "", "localhost", TYPE.MOEX, 15005, 30000, 30000, 10);
		status.await("serverAcceptedCredentials");
		// The answer to the first Open may already hold rows or be empty, so it is kept and parsed
		// together with later answers below.
		String first = sink.next();
		assertEquals("1,alias is null\r\n", sink.next());
		assertEquals("1,command not supported\r\n", sink.next());
		// The last password change time comes back in the library's fixed date format, and any
		// parse to a positive time passes.
		assertTrue(FormatFactory.createDateFormat("yyyy_MM_dd__HH_mm_ss").parse(sink.next()).getTime() > 0);
		assertEquals("1,table not found\r\n", sink.next());
		assertEquals("1,command not supported\r\n", sink.next());

		// the daemon thread opens the table meanwhile; its rows come with the next answers
		TreeSet<String> rows = new TreeSet<String>();
		long end = System.currentTimeMillis() + 20000;
		// Rows are split on | and collected in a sorted set until all three securities are seen or
		// 20 s pass, with one more G sent per loop.
		for (String answer = first;; answer = sink.next()) {
			for (String row : answer.trim().split("\\|"))
				if (!row.isEmpty())
					rows.add(row);
			if (rows.size() == 3 || System.currentTimeMillis() > end)
				break;
			sink.send("G\tA");
		}
		assertEquals("[TQBR/GAZP/,GAZP        ,000016215,, TQBR/LKOH/,LKOH        ,000712000,, "
				+ "TQBR/SBER/,SBER        ,000028550,]", rows.toString());

		// Changing one price in the file must surface as exactly one changed row on a later G. A
		// bare CRLF answer means no change has been seen yet.
		Files.write(TABLES, new String(Files.readAllBytes(TABLES)).replace("16215", "16300").getBytes());
		String changed;
		do {
			sink.send("G\tA");
			changed = sink.next();
		} while (changed.equals("\r\n") && System.currentTimeMillis() < end + 20000);
		assertEquals("TQBR/GAZP/,GAZP        ,000016300,\r\n", changed);

		sink.send("Open\tS\tMOEX_Structure\tx");
		// ISO-8859-1 turns each char below 256 back into exactly one byte before unshielding.
		byte[] shielded = sink.next().getBytes("ISO-8859-1");
		// delStructure is called first so that metadata read elsewhere in the JVM does not mix
		// with this check.
		Structure.delStructure();
		Structure structure = Structure.getStructure();
		structure.readMetaData(new ByteArrayInputStream(FormatFactory.unShieldData(shielded)));
		Table securities = structure.getTables()[0];
		assertEquals("SECURITIES", securities.getName());
		assertEquals(5, securities.getOutputFields().length);
		assertTrue(securities.getColumn("SECCODE").isKey());
		assertEquals("ORDER", structure.getTransaction("ORDER").getName());
		api.shutdown();
	}

	@Test
	void workerParkedByAFailedConnectEndsOnShutdown() throws Exception {
		// With the tables file deleted, the worker's connect fails, and it reports this through
		// wrongCredentials.
		Files.deleteIfExists(TABLES);
		StatusEvents status = new StatusEvents();
		HashMap<String, String> defaults = new HashMap<String, String>();
		defaults.put("Requested_Boards", "TQBR");
		defaults.put("Language", "English");
		MoexConnectWorker worker = new MoexConnectWorker(status, defaults);
		status.await("wrongCredentials");
		Thread.sleep(500); // the worker parks itself right after the callback
		worker.shutdown();
		status.await("disconnectedFromServer");
	}
}
