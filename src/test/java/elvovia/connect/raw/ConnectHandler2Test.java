package elvovia.connect.raw;

import static elvovia.connect.QuoteServerProcess.PASSWORD;
import static elvovia.connect.QuoteServerProcess.USER;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import elvovia.connect.QuoteServerProcess;

class ConnectHandler2Test {

	/** hourly EURUSD BID candles of stubs/quote-server/ticks.txt */
	static final String[] HOURLY = { "20261211,090000,1.0842,1.0851,1.0839,1.0848,5",
			"20261211,100000,1.0855,1.0860,1.0853,1.0860,3", "20261211,110000,1.0857,1.0857,1.0849,1.0852,3",
			"20261211,120000,1.0858,1.0858,1.0858,1.0858,1" };

	QuoteServerProcess server;
	ConnectHandler2 ch = new ConnectHandler2Raw();

	@BeforeEach
	void start() throws Exception {
		server = new QuoteServerProcess(0);
		ch.assignNewConnectCredentials(USER, PASSWORD, "localhost", "raw", server.port, 10000, 10000, 1);
	}

	@AfterEach
	void stop() throws Exception {
		ch.CloseConnection();
		server.close();
	}

	@Test
	void namesAndCandles() throws Exception {
		String[] all = ch.requestLoginAndHistAndLastCandles("EURUSD", "FX", "BID", 60);
		assertEquals(HOURLY.length + 2, all.length);
		for (int i = 0; i < HOURLY.length; i++)
			assertEquals(HOURLY[i], all[i]);
		assertEquals("122035", all[4]);
		assertEquals(HOURLY[3], all[5]);

		assertArrayEquals(new String[] { "FX             ", "METALS         " }, ch.GetSheetNames());
		assertArrayEquals(new String[] { "EURUSD         ", "USDJPY         " }, ch.GetNotesNames("FX"));
		assertArrayEquals(new String[] { "BID            ", "ASK            " }, ch.GetFieldNames("FX"));
		assertArrayEquals(HOURLY, ch.GetHistCandle("EURUSD", "FX", "BID", 60));
		assertEquals(0, ch.GetHistCandle("EURUSD", "FX", "MID", 60).length);
		String[] last = ch.GetLastCandle("EURUSD", "FX", "BID", 60);
		assertEquals(HOURLY[3], last[1]);
		assertTrue(last[0].startsWith("122035"));
	}

	@Test
	void fxCallsAndCommands() throws Exception {
		ch.fxEstablishConnection();
		assertTrue(ch.MakePingCommand());
		assertEquals("EURUSD,1.0858,|USDJPY,151.62,\r\n", ch.fxOpen("V", "FX", "BID"));
		assertEquals("true\r\n", ch.fxAddSend(new String[] { "FX", "EURUSD", "BID", "1.0901" }, null));
		assertEquals("EURUSD,1.0901,\r\n", ch.fxGet("V"));
		assertEquals("\r\n", ch.fxGet("V"));
		ch.makeReqestAndEualuateAnswer("ChangeCurrentPassword\t" + PASSWORD + "\tfresh\r");
		assertThrows(Exception.class, () -> ch.makeReqestAndEualuateAnswer("ChangeCurrentPassword\tnope\tx\r"));
		byte[][] answers = ch.sendServeralCommands(new String[] { "G\tV\r", "p\r", "G\tnone\r" });
		assertEquals("", new String(answers[0]));
		assertEquals("false", new String(answers[1]));
		assertEquals("1,alias is null", new String(answers[2]));
	}

	@Test
	void establishConnectionChecksTheEchoedLogin() throws Exception {
		ch.EstablishConnection();
		assertTrue(ch.MakePingCommand());
		ConnectHandler2 wrong = new ConnectHandler2Raw();
		wrong.assignNewConnectCredentials(USER, "nope", "localhost", "raw", server.port, 10000, 10000, 1);
		assertThrows(Exception.class, wrong::EstablishConnection);
		wrong.CloseConnection();
	}

	@Test
	void noArgumentHandlerWaitsForTheLoginReply() throws Exception {
		try (QuoteServerProcess guest = new QuoteServerProcess(0, "--user", "guest", "--password", "guest")) {
			ConnectHandler2 defaults = new ConnectHandler2Raw();
			defaults.sHost = "localhost";
			defaults.iPort = guest.port;
			defaults.EstablishConnection();
			assertTrue(defaults.MakePingCommand());
			defaults.CloseConnection();
		}
	}

	/** a handler whose server answers with the given blocks, one read each */
	static ConnectHandler2 replying(String... blocks) throws Exception {
		ConnectHandler2 h = new ConnectHandler2() {
			protected void createSockets() {
				final LinkedList<String> left = new LinkedList<String>(Arrays.asList(blocks));
				osServer = new ByteArrayOutputStream();
				isServer = new InputStream() {
					public int available() { return left.isEmpty() ? 0 : left.peek().length(); }
					public int read() { throw new UnsupportedOperationException(); }
					public int read(byte[] b) {
						byte[] block = left.poll().getBytes();
						System.arraycopy(block, 0, b, 0, block.length);
						return block.length;
					}
				};
			}
		};
		h.assignNewConnectCredentials(USER, PASSWORD, "localhost", "canned", 0, 1000, 1000, 1);
		h.createSockets();
		return h;
	}

	@Test
	void repliesSlicedWhateverTheirLineEnds() throws Exception {
		byte[][] early = replying("x\ny\r\n").sendServeralCommands(new String[] { "a\r", "b\r" });
		assertEquals("x\ny", new String(early[0]));
		assertEquals("", new String(early[1]));

		ConnectHandler2 compatible = replying("w", "x\r\n");
		compatible.setCompatibleMode(true);
		assertEquals("wx", new String(compatible.sendServeralCommands(new byte[][] { "G\tV\r".getBytes() })[0]));

		String[] all = replying(USER + "\r\n\u0001\u0005\u001a\r\n" + HOURLY[3] + ",122035\r\nfalse\r\nfalse\r\n")
				.requestLoginAndHistAndLastCandles("EURUSD", "FX", "BID", 60);
		assertArrayEquals(new String[] { "5", "122035", HOURLY[3] }, all);
	}
}
