/*
 * Runs the same poll, batch, send and distribute loop as ConnectWorker on its own thread, but
 * against an FXCommandProcessor built in the constructor from the moexDefaults map. Since the
 * processor exists from the start, the loop tries to connect on its first pass. Any exception
 * while connecting is reported as wrong credentials and suspends the loop until resume(). Other
 * failures close the connection, wait five seconds and reconnect. An idle pass just sleeps 300 ms
 * without sending anything.
 */
package elvovia.connect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import p.moex_gate.fx.FXCommandProcessor;

import elvovia.connect.client_api.interf.IConnectWorker;
import elvovia.connect.client_api.interf.INetworkStatusInterface;
import elvovia.connect.client_api.interf.ISimpleNetworkInterface;
import elvovia.connect.raw.ConnectHandler2;

public class MoexConnectWorker implements IConnectWorker, Runnable {

	protected boolean debug;
	protected volatile boolean isRunning;
	protected volatile boolean bSuspendFlag;
	protected CopyOnWriteArrayList<ISimpleNetworkInterface> sinks;
	protected INetworkStatusInterface statusInterface;
	protected FXCommandProcessor ch;

	public MoexConnectWorker(INetworkStatusInterface statusInterface, HashMap<String, String> moexDefaults) {
		this.statusInterface = statusInterface;
		sinks = new CopyOnWriteArrayList<ISimpleNetworkInterface>();
		isRunning = true;
		bSuspendFlag = false;
		ch = new FXCommandProcessor(moexDefaults);
		new Thread(this, "MOEX_ConnectWorker").start();
	}

	/**
	 * No-op: this worker uses its own processor, so the handler passed in is ignored.
	 */
	@Override
	public void assignConnectHandler(ConnectHandler2 ch) {
	}

	@Override
	public void turnVerbose(boolean bswitch) {
		debug = bswitch;
	}

	/**
	 * No-op; the flag is ignored.
	 */
	@Override
	public void turnCompatibleMode(boolean b) {

	}

	@Override
	public void suspend() {
		bSuspendFlag = true;
	}

	@Override
	public void resume() {
		bSuspendFlag = false;
	}

	@Override
	public void shutdown() {
		isRunning = false;
	}

	@Override
	public void addSink(ISimpleNetworkInterface sink) {
		sinks.add(sink);
	}

	@Override
	public void removeSink(ISimpleNetworkInterface sink) {
		sinks.remove(sink);
	}

	@Override
	public void run() {
		// Local rather than a field, since only run() sets it here. It starts true so the first
		// pass connects.
		boolean bNeedReconnect = true;
		while (isRunning) {
			try {
				if (ch == null) {
					Thread.sleep(100);
					continue;
				}
				while (bSuspendFlag && isRunning)
					Thread.sleep(100);
				if (bNeedReconnect == true) {
					try {
						ch.EstablishConnectionProxy();
						statusInterface.connectionEstablished();
						bNeedReconnect = false;
					} catch (Exception wc) {
						System.out.println("While establishing connection exception occured=" + wc);
						wc.printStackTrace();
						statusInterface.wrongCredentials();
						bNeedReconnect = true;
						suspend();
						continue;
					}
					statusInterface.serverAcceptedCredentials();
				}

				// Sinks are snapshotted and each getCommands() result is kept, so requests and
				// answer slices line up by sink order and count.
				ISimpleNetworkInterface[] currentSinks = sinks.toArray(new ISimpleNetworkInterface[0]);
				ArrayList<simpleCommands> al = new ArrayList<simpleCommands>();
				int iOveralCommands = 0;
				for (int i = 0; i < currentSinks.length; i++) {
					simpleCommands sc = new simpleCommands(currentSinks[i].getCommands(), currentSinks[i]);
					iOveralCommands += sc.getCmdsSize();
					al.add(sc);
				}
				if (iOveralCommands == 0) {
					Thread.sleep(300);
				} else {

					byte[][] req = new byte[iOveralCommands][];
					int counter = 0;
					for (simpleCommands sc : al) {

						if (sc.getCommands() != null) {
							for (byte[] cmd : sc.getCommands()) {
								req[counter] = cmd;
								if (debug)
									System.out.print("---> " + System.currentTimeMillis() + " [" + counter + "]="
											+ new String(cmd));
								counter++;
							}
						}
					}
					// ret is split back per sink in the order req was filled, one answer per
					// command. Sinks with a null or empty batch get no reciveAnswers call.
					byte[][] ret = ch.sendServeralCommands(req);
					counter = 0;
					for (simpleCommands sc : al) {
						int size = sc.getCmdsSize();
						if (size == 0)
							continue;
						byte[][] r = new byte[size][];
						for (int i = 0; i < size; i++) {
							r[i] = ret[counter];
							if (debug)
								System.out.println("<<<< " + System.currentTimeMillis() + " [" + counter + "]="
										+ new String(r[i]));
							counter++;
						}
						sc.interf.reciveAnswers(r);
					}
				}

				statusInterface.networkActivity();

			} catch (Exception ex) {
				System.out.println("exception occured=" + ex);
				ex.printStackTrace();
				bNeedReconnect = true;
				ch.CloseConnection();
				statusInterface.disconnectedFromServer();
				try {
					Thread.sleep(5000);
				} catch (Exception e) {
				}
			}

		}
		// Runs once the loop has ended: it closes the processor and reports a final disconnect.
		if (ch != null) {
			ch.CloseConnection();
			ch = null;
			statusInterface.disconnectedFromServer();

		}
	}
}
