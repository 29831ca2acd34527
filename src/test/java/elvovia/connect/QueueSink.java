package elvovia.connect;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import elvovia.connect.client_api.interf.ISimpleNetworkInterface;

/** Hands its commands out once (or on every pass when repeating) and queues each answer as text. */
public class QueueSink implements ISimpleNetworkInterface {
	public final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<String>();
	/**
	 * send replaces the array rather than appending, so commands not yet handed out are lost.
	 */
	protected volatile String[] commands;
	protected final boolean repeat;

	public QueueSink(boolean repeat, String... commands) {
		this.repeat = repeat;
		this.commands = commands;
	}

	/** sends more commands on the next pass */
	public synchronized void send(String... commands) {
		this.commands = commands;
	}

	public String next() throws InterruptedException {
		// Turns a 20 s wait with no answer into a failure instead of a hang.
		String answer = answers.poll(20, TimeUnit.SECONDS);
		if (answer == null)
			throw new AssertionError("no answer");
		return answer;
	}

	public synchronized byte[][] getCommands() {
		String[] c = commands;
		// Without repeat the commands go out once, then null until send is called again.
		if (!repeat)
			commands = null;
		if (c == null)
			return null;
		byte[][] ret = new byte[c.length][];
		for (int i = 0; i < c.length; i++)
			ret[i] = (c[i] + "\r").getBytes();
		return ret;
	}

	public void reciveAnswers(byte[][] data) {
		for (byte[] answer : data)
			answers.add(new String(answer));
	}
}
