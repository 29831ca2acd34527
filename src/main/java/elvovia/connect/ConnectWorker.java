/*
 * Runs one background thread that polls registered sinks for command batches, sends them all to
 * the server in one request, and hands each sink back its share of the answers. Connection changes
 * are reported to the status interface. A rejected login or a refusal suspends the loop until
 * resume(). Any other exception closes the connection, waits five seconds and reconnects on the
 * next pass. The thread starts in the constructor but idles until assignConnectHandler supplies a
 * handler, and shutdown() ends it after the current pass.
 */
package elvovia.connect;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import elvovia.connect.client_api.interf.IConnectWorker;
import elvovia.connect.client_api.interf.INetworkStatusInterface;
import elvovia.connect.client_api.interf.ISimpleNetworkInterface;
import elvovia.connect.raw.ConnectHandler2;

public class ConnectWorker implements Runnable,IConnectWorker {
	protected ConnectHandler2 ch;
	protected volatile boolean bNeedReconnect;
	protected CopyOnWriteArrayList<ISimpleNetworkInterface> sinks;
	protected INetworkStatusInterface statusInterface;
	protected volatile boolean isRunning;
	protected boolean debug;
	protected volatile boolean bSuspendFlag;
	
	public ConnectWorker(INetworkStatusInterface statusInterface) {
		this.statusInterface = statusInterface;
		sinks = new CopyOnWriteArrayList<ISimpleNetworkInterface>();
		isRunning = true;
		bSuspendFlag = false;
		
		// Because the thread starts here, run() may begin before the constructor returns; it
		// sleeps in 100 ms steps until ch is set.
		new Thread(this,"ConnectWorker").start();
	}
	
	/**
	 * Setting bNeedReconnect makes the loop connect with this handler on its next pass.
	 */
	public void assignConnectHandler(ConnectHandler2 ch) {
		this.ch = ch;
		bNeedReconnect=true;
	}
	@Override
	public void addSink(ISimpleNetworkInterface interf) {
		sinks.add(interf);
	}
	@Override
	public void removeSink(ISimpleNetworkInterface interf) {
		sinks.remove(interf);		
	}

	public void shutdown(){
		isRunning = false;
	}
	@Override
	public void run() {
		while(isRunning){
			try {
				if (ch==null){
					Thread.sleep(100);
					continue;
				}
				while (bSuspendFlag && isRunning)Thread.sleep(100);
				if (bNeedReconnect == true){
					try{
						ch.EstablishConnectionProxy();
						statusInterface.connectionEstablished();
						bNeedReconnect = false;
					} catch (WrongCredentialsException wc) {
						statusInterface.wrongCredentials();
						bNeedReconnect = true;
						// Bad credentials or a refusal suspend the loop; it stays parked until
						// resume() or shutdown() is called.
						suspend();
						continue;
					} catch (ServerRefusedConnectionException sr) {
						statusInterface.serverRefusedConnection(sr.getReason());
						bNeedReconnect = true;
						suspend();
						continue;						
					}
					statusInterface.serverAcceptedCredentials();
				}
				
				// The sinks are snapshotted, so adds or removes from other threads take effect on
				// the next pass. Each sink's getCommands() is called once and kept in a
				// simpleCommands, so the send and the answer split use the same arrays.
				ISimpleNetworkInterface[] currentSinks = sinks.toArray(new ISimpleNetworkInterface[0]);
				ArrayList<simpleCommands> al = new ArrayList<simpleCommands>();
				int iOveralCommands = 0;
				for (int i = 0;i < currentSinks.length;i++) {
					simpleCommands sc = new simpleCommands(currentSinks[i].getCommands(), currentSinks[i]);
					iOveralCommands += sc.getCmdsSize();
					al.add(sc);
				}
				if (iOveralCommands == 0){
					ch.MakeUNsafePingCommand();
					Thread.sleep(300);
				}else{

					// Commands are flattened in sink order: sink A with 2 commands, B with null
					// and C with 1 give req[0..1] from A and req[2] from C.
					byte[][] req = new byte[iOveralCommands][];
					int counter = 0;
					for (simpleCommands sc : al){
						
						if (sc.getCommands() != null){
							for (byte[] cmd : sc.getCommands()) {
								req[counter] = cmd;
								if (debug)System.out.print("---> "+System.currentTimeMillis()+" ["+counter+"]="+new String(cmd));
								counter++;
							}
						}
					}
					// Answers are read back in request order, one per command. In the example
					// above, A receives ret[0..1], B is skipped and C receives ret[2]. A shorter
					// array throws and takes the reconnect path.
					byte[][] ret = ch.sendServeralCommands(req);
					counter = 0;
					for (simpleCommands sc : al){
						int size = sc.getCmdsSize();
						if (size == 0)continue;
						byte[][] r = new byte[size][];
						for (int i = 0;i < size;i++) {
							r[i] = ret[counter];
							if (debug)System.out.println("<<<< "+System.currentTimeMillis()+" ["+counter+"]="+new String(r[i]));
							counter++;
						}	
						sc.interf.reciveAnswers(r);
					}				
				}				
				
				statusInterface.networkActivity();
				
				}catch(Exception ex){
				System.out.println("exception occured="+ex);
				ex.printStackTrace();
				// Any failure in a pass lands here, including one thrown by a sink. The
				// five-second pause spaces out reconnect attempts.
				bNeedReconnect = true;
				ch.CloseConnection();
				statusInterface.disconnectedFromServer();
				try {
					Thread.sleep(5000);
				} catch (Exception e) {}
			}
			
		}
		if (ch!=null){
			ch.CloseConnection();
			ch=null;
			statusInterface.disconnectedFromServer();
			
		}
	}
	@Override
	public void turnVerbose(boolean bswitch) {
		debug = bswitch;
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
	public void turnCompatibleMode(boolean b) {
		if (ch == null){
			System.err.println("ConnectionClientAPI::turnCompatibleMode() Please use this method after connection credentials is assigned!");
		}else{
			ch.setCompatibleMode(b);
		}
	}
}
