/*
 * Launches the quote server script with the running JVM's java launcher on the demo account and
 * the shipped ticks. It then blocks until the server's first stdout line and reads the bound plain
 * and TLS ports from it. close kills the process and waits for it to exit.
 */
package elvovia.connect;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs stubs/quote-server/QuoteServer.java as its own process on loopback, account demo/secret,
 * with the shipped ticks.
 */
public class QuoteServerProcess implements AutoCloseable {
	public static final String USER = "demo";
	public static final String PASSWORD = "secret";

	public final Process process;
	public final int port;
	public final int tlsPort;

	/** port 0 picks a free one */
	public QuoteServerProcess(int port, String... extra) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/quote-server/QuoteServer.java", "--port", String.valueOf(port), "--tls-port", "0",
				"--user", USER, "--password", PASSWORD, "--ticks", "stubs/quote-server/ticks.txt"));
		cmd.addAll(Arrays.asList(extra));
		process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The constructor blocks here until the server prints its ready line. A null line means
		// the process ended before printing it.
		String ready = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		if (ready == null)
			throw new IllegalStateException("the quote server did not start");
		String[] words = ready.split(" ");
		// The ports are the fourth and sixth space-separated words of the ready line, so changing
		// that line's wording breaks this parsing.
		this.port = Integer.parseInt(words[3]);
		this.tlsPort = Integer.parseInt(words[5]);
	}

	@Override
	public void close() throws Exception {
		process.destroyForcibly().waitFor();
	}
}
