/*
 * A test listener that turns each connection status callback into a string on a thread-safe queue.
 * The library's threads produce the events, and a test thread waits for a named one with await.
 */
package elvovia.connect;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import elvovia.connect.client_api.interf.INetworkStatusInterface;

/** Records each status callback as its name, serverRefusedConnection as "serverRefusedConnection:REASON". */
public class StatusEvents implements INetworkStatusInterface {
	public final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();

	/** waits for the next event starting with name, skipping the others; fails after 30 s */
	public String await(String name) throws InterruptedException {
		// There is one shared deadline: the first poll waits up to 30 s and each later poll waits
		// only for the time left. Skipped events therefore never extend the total wait, and a
		// non-positive remainder makes poll return null at once.
		long end = System.currentTimeMillis() + 30000;
		for (String e = events.poll(30, TimeUnit.SECONDS); e != null; e = events.poll(end - System.currentTimeMillis(),
				TimeUnit.MILLISECONDS))
			if (e.startsWith(name))
				return e;
		throw new AssertionError("no " + name + " event");
	}

	public void connectionEstablished() { events.add("connectionEstablished"); }
	public void networkActivity() { events.add("networkActivity"); }
	public void wrongCredentials() { events.add("wrongCredentials"); }
	public void serverRefusedConnection(String payload) { events.add("serverRefusedConnection:" + payload); }
	public void disconnectedFromServer() { events.add("disconnectedFromServer"); }
	public void serverAcceptedCredentials() { events.add("serverAcceptedCredentials"); }
	public void connectionSuspended() { events.add("connectionSuspended"); }
	public void connectionResumed() { events.add("connectionResumed"); }
}
