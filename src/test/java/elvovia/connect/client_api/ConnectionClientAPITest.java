/*
 * End-to-end tests of ConnectionClientAPI and the raw handlers against a real quote server
 * process, started fresh for each test on a free port. Sessions opened through open are recorded
 * so stop can shut them down. Tests wait on StatusEvents for the callbacks that mark progress, and
 * each QueueSink collects its own answers, so both the routing and the order of answers can be
 * asserted. The cases cover several sinks in one session, suspend and resume, password management,
 * reconnecting after the server is lost, TLS, compatible mode and timeout checks.
 */
package elvovia.connect.client_api;

import static elvovia.connect.QuoteServerProcess.PASSWORD;
import static elvovia.connect.QuoteServerProcess.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import elvovia.connect.BadParametersException;
import elvovia.connect.ConnectWorker;
import elvovia.connect.QueueSink;
import elvovia.connect.QuoteServerProcess;
import elvovia.connect.StatusEvents;
import elvovia.connect.acc_managment.ChangePassword;
import elvovia.connect.acc_managment.GetLastPassChangeTime;
import elvovia.connect.client_api.ConnectionClientAPI.TYPE;
import elvovia.connect.client_api.interf.IGetPassLastChangeTimeInterface;
import elvovia.connect.client_api.interf.IPasswordChangeStatusInterface;
import elvovia.connect.raw.ConnectHandler2;
import elvovia.connect.raw.ConnectHandler2Raw;
import elvovia.connect.raw.ConnectHandler2SSL;

class ConnectionClientAPITest {

	QuoteServerProcess server;
	StatusEvents status = new StatusEvents();
	List<ConnectionClientAPI> sessions = new ArrayList<ConnectionClientAPI>();

	@BeforeEach
	void start() throws Exception {
		// The JVM-wide trust store points at the keystore shipped with the test server, so TLS
		// sessions can validate its certificate.
		System.setProperty("javax.net.ssl.trustStore", "stubs/quote-server/keystore.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		server = new QuoteServerProcess(0);
	}

	@AfterEach
	void stop() throws Exception {
		for (ConnectionClientAPI api : sessions)
			api.shutdown();
		server.close();
	}

	/**
	 * Sinks are assigned before the credentials. The session is added to sessions first, so stop
	 * still shuts it down if an assertion later fails.
	 */
	ConnectionClientAPI open(StatusEvents events, TYPE type, int port, String password, QueueSink... sinks)
			throws Exception {
		ConnectionClientAPI api = new ConnectionClientAPI(events);
		sessions.add(api);
		for (QueueSink sink : sinks)
			api.assignSink(sink);
		api.assignNewConnectCredentials(USER, password, "localhost", type, port, 10000, 10000, 10);
		return api;
	}

	@Test
	void sinksOfOnePassGetTheirOwnAnswersInOrder() throws Exception {
		// Two one-shot sinks share one session, and each must receive exactly the answers to its
		// own commands, in the order it sent them.
		QueueSink a = new QueueSink(false, "GetSheetNames", "GetNotesNames\tFX");
		QueueSink b = new QueueSink(false, "GetFieldNames\tFX", "Open\tV\tMETALS\tBID,ASK", "G\tV");
		open(status, TYPE.INFO, server.port, PASSWORD, a, b);
		status.await("connectionEstablished");
		status.await("serverAcceptedCredentials");
		// Name lists come back as fixed 15-character left-aligned columns, one per name, with no
		// separator.
		assertEquals(String.format("%-15s%-15s", "FX", "METALS"), a.next());
		assertEquals(String.format("%-15s%-15s", "EURUSD", "USDJPY"), a.next());
		assertEquals(String.format("%-15s%-15s", "BID", "ASK"), b.next());
		assertEquals("XAUUSD,2660.1,none,", b.next());
		assertEquals("", b.next());
		status.await("networkActivity");
	}

	@Test
	void idlePingSuspendResumeRemoveSinkAndShutdown() throws Exception {
		// A repeating sink sends G on an alias that was never opened on every pass, so an error
		// answer arrives each pass until the session is suspended or the sink is removed.
		QueueSink every = new QueueSink(true, "G\tnone");
		ConnectionClientAPI api = open(status, TYPE.TRADE, server.port, PASSWORD, every);
		assertEquals("1,alias is null", every.next());
		api.suspend();
		status.await("connectionSuspended");
		assertQuiet(every);
		api.resume();
		status.await("connectionResumed");
		assertEquals("1,alias is null", every.next());
		api.removeSink(every);
		assertQuiet(every);
		// Earlier events are dropped so that the await only matches a networkActivity reported
		// after the sink was removed, when no sink is attached.
		status.events.clear();
		status.await("networkActivity");
		api.shutdown();
		status.await("disconnectedFromServer");
	}

	static void assertQuiet(QueueSink sink) throws InterruptedException {
		// The first sleep lets answers already in flight arrive and be cleared. Any answer during
		// the following second means commands are still being sent.
		Thread.sleep(700);
		sink.answers.clear();
		Thread.sleep(1000);
		assertTrue(sink.answers.isEmpty());
	}

	@Test
	void passwordChangeAndLastChangeTime() throws Exception {
		ConnectionClientAPI api = open(status, TYPE.INFO, server.port, PASSWORD);
		status.await("serverAcceptedCredentials");
		final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
		IPasswordChangeStatusInterface changed = new IPasswordChangeStatusInterface() {
			public void PasswordChangeSuccessful() { results.add("changed"); }
			public void PasswordChangeFailed(String reason) { results.add("failed: " + reason); }
		};
		api.assignSink(new ChangePassword("nope", "fresh", changed, api));
		assertEquals("failed: wrong password", results.poll(20, TimeUnit.SECONDS));
		// The sink is fed a bare false without the server, which shows the reason reported when
		// the answer carries none.
		new ChangePassword("nope", "fresh", changed, api).reciveAnswers(new byte[][] { "false".getBytes() });
		assertEquals("failed: No special reason given by server.", results.poll());
		// before is truncated to whole seconds, so a change time reported at second precision
		// still falls within the before to after window.
		long before = System.currentTimeMillis() / 1000 * 1000;
		api.assignSink(new ChangePassword(PASSWORD, "fresh", changed, api));
		assertEquals("changed", results.poll(20, TimeUnit.SECONDS));
		long after = System.currentTimeMillis();
		api.assignSink(new GetLastPassChangeTime(new IGetPassLastChangeTimeInterface() {
			public void getIsSuccessful(Date last_change) { results.add(last_change); }
			public void getIsFailed(String reason) { results.add(reason); }
		}, api));
		long at = ((Date) results.poll(20, TimeUnit.SECONDS)).getTime();
		assertTrue(before <= at && at <= after, "changed at " + new Date(at));

		// After the change, the old password is rejected. A login with the new password is refused
		// because the first session is still connected.
		StatusEvents old = new StatusEvents();
		open(old, TYPE.INFO, server.port, PASSWORD);
		old.await("wrongCredentials");
		StatusEvents second = new StatusEvents();
		open(second, TYPE.INFO, server.port, "fresh");
		assertEquals("serverRefusedConnection:already connected", second.await("serverRefusedConnection"));
	}

	@Test
	void workerParkedByWrongCredentialsEndsOnShutdown() throws Exception {
		ConnectWorker worker = new ConnectWorker(status);
		ConnectHandler2 ch = new ConnectHandler2Raw();
		// The handler is driven by ConnectWorker directly, without ConnectionClientAPI, and the
		// wrong password leads to the wrongCredentials callback.
		ch.assignNewConnectCredentials(USER, "nope", "localhost", "INFO", server.port, 10000, 10000, 10);
		worker.assignConnectHandler(ch);
		status.await("wrongCredentials");
		Thread.sleep(500); // the worker parks itself right after the callback
		worker.shutdown();
		status.await("disconnectedFromServer");
	}

	@Test
	void timeoutsBelowTenSecondsAreRefused() {
		ConnectionClientAPI api = new ConnectionClientAPI(status);
		// Either timeout below 10000 is rejected as soon as it is assigned. Other tests connect
		// with 10000, so 9999 is the boundary value here.
		assertThrows(BadParametersException.class, () -> api.assignNewConnectCredentials(USER, PASSWORD,
				"localhost", TYPE.INFO, server.port, 9999, 30000, 10));
		assertThrows(BadParametersException.class, () -> api.assignNewConnectCredentials(USER, PASSWORD,
				"localhost", TYPE.INFO, server.port, 30000, 9999, 10));
	}

	@Test
	void droppedConnectionIsReportedAndReestablished() throws Exception {
		open(status, TYPE.INFO, server.port, PASSWORD);
		status.await("serverAcceptedCredentials");
		// Killing the server drops the connection. The replacement process is bound to the same
		// port, so the existing session reconnects to it without new credentials.
		server.close();
		status.await("disconnectedFromServer");
		server = new QuoteServerProcess(server.port);
		status.await("connectionEstablished");
		status.await("serverAcceptedCredentials");
	}

	@Test
	void tlsSession() throws Exception {
		// the stand-in's certificate is issued for localhost only
		ConnectHandler2 byAddress = new ConnectHandler2SSL();
		// Addressed by IP, the SSL handler must throw while connecting. The session opened
		// afterwards on the same port by the name localhost must succeed.
		byAddress.assignNewConnectCredentials(USER, PASSWORD, "127.0.0.1", "INFO_SSL", server.tlsPort, 10000, 10000, 10);
		assertThrows(Exception.class, byAddress::EstablishConnectionProxy);
		byAddress.CloseConnection();
		QueueSink sink = new QueueSink(false, "GetNotesNames\tMETALS");
		open(status, TYPE.INFO_SSL, server.tlsPort, PASSWORD, sink);
		status.await("serverAcceptedCredentials");
		assertEquals(String.format("%-15s", "XAUUSD"), sink.next());
	}

	@Test
	void compatibleModeStripsTheMarker() throws Exception {
		// A second server runs with --compatible. try-with-resources kills it at the end, while
		// stop still closes the default server.
		try (QuoteServerProcess compatible = new QuoteServerProcess(0, "--compatible")) {
			ConnectionClientAPI api = open(status, TYPE.INFO, compatible.port, PASSWORD);
			// In compatible mode the answers lack the extra trailing field the default server
			// sends: XAUUSD,2660.1, here versus XAUUSD,2660.1,none, in the first test.
			api.turnCompatibleMode(true);
			status.await("serverAcceptedCredentials");
			QueueSink sink = new QueueSink(false, "G\tV", "Open\tV\tMETALS\tBID", "GetNotesNames\tMETALS");
			api.assignSink(sink);
			assertEquals("1,alias is null", sink.next());
			assertEquals("XAUUSD,2660.1,", sink.next());
			assertEquals(String.format("%-15s", "XAUUSD"), sink.next());
			// send replaces the one-shot command list, so the next pass sends one more G. After
			// the earlier Open and G, that G is answered empty.
			sink.send("G\tV");
			assertEquals("", sink.next());
		}
	}
}
