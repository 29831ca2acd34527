/*
 * Builds the connection worker and handler from credentials and forwards lifecycle calls and sink
 * registration to the worker. Sinks registered before a worker exists wait in tmp_pool and are
 * added to the worker when assignNewConnectCredentials first creates it. The monitor of tmp_pool
 * guards that handover and every add and remove. The worker is created only once, but each
 * credentials call builds a fresh handler, raw or SSL depending on TYPE, attaches it to the worker
 * and resumes. A MOEX worker also receives the moexDefaults map, whose entries can be overridden
 * before connecting.
 */
package elvovia.connect.client_api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import elvovia.connect.BadParametersException;
import elvovia.connect.ConnectWorker;
import elvovia.connect.MoexConnectWorker;
import elvovia.connect.client_api.interf.IConnectWorker;
import elvovia.connect.client_api.interf.INetworkStatusInterface;
import elvovia.connect.client_api.interf.ISimpleNetworkInterface;
import elvovia.connect.raw.ConnectHandler2;
import elvovia.connect.raw.ConnectHandler2Raw;
import elvovia.connect.raw.ConnectHandler2SSL;

/**
 * Main entrance point for client application developers
 *
 */
public class ConnectionClientAPI {

	/**
	 * Besides choosing the worker and socket kind, the constant's name is passed to the handler as
	 * its self name.
	 */
	public enum TYPE{INFO,TRADE,
		// MOEX- broker ip=192.141.40.10:15005
		// NORMAL requested boards parameter=TQTF,TQBR,TQDE,TQIF,TQOB,TQEU,TQTC,EQOB,EQDB,EQEU,EQEO,EQTC
	MOEX,INFO_SSL,TRADE_SSL};

	protected final INetworkStatusInterface statusInterface;
	protected IConnectWorker cw;
	protected ConnectHandler2 ch;
	/**
	 * Parameters for the MOEX worker, guarded by their own monitor.
	 */
	protected HashMap<String, String> moexDefaults;
	/**
	 * Every registered sink, kept so that a worker created later can receive them all.
	 */
	protected ArrayList<ISimpleNetworkInterface> tmp_pool;
	protected String idString;
	

	public ConnectionClientAPI(final INetworkStatusInterface statusInterface) {
		this(statusInterface, "API");
	}
	
	/**
	 * 
	 * @param statusInterface
	 * @param sSoftwareID long identification text to send to server, software name and/or user id.
	 */
	public ConnectionClientAPI(final INetworkStatusInterface statusInterface, String sSoftwareID) {
		this.statusInterface = statusInterface;
		tmp_pool = new ArrayList<ISimpleNetworkInterface>();

		moexDefaults = new HashMap<String, String>();
		// For MOEX, HOST, UserID and Password are overwritten when credentials are assigned.
		moexDefaults.put("HOST", "192.141.40.10:15005");
		moexDefaults.put("PacketSize", "60000");
		moexDefaults.put("Interface", "IFCBroker_20");
		moexDefaults.put("Server", "INET_GATEWAY");
		moexDefaults.put("Service", "inet_gateway");
		moexDefaults.put("UserID", "MS0000000000");
		moexDefaults.put("Password", "");
		moexDefaults.put("Language", "English");
		moexDefaults
				.put("Requested_Boards",
						"TQTF,TQBR,TQDE,TQIF,TQOB,TQEU,TQTC,EQOB,EQDB,EQEU,EQEO,EQTC");
		moexDefaults.put("Load_Tables", "");
		
		System.out.println("ConnectionClientAPI v0.7.4 from  18.01.2017.");

	   	// These system properties go into idString, which is passed to every handler this object
	   	// creates.
	   	Properties p = System.getProperties();
	   	String java_version = p.getProperty( "java.runtime.version" );
	   	String os_arch = p.getProperty( "os.arch" );
	   	String os_name = p.getProperty( "os.name" );
	   	String file_enc = p.getProperty( "file.encoding" );
	   	// Format: CCA_[version]_[software id]_[java]_[os arch]_[os name]_[file encoding]
	   	idString = "CCA_0.7.3_"+sSoftwareID+"_"+java_version+"_"+os_arch+"_"+os_name+"_"+file_enc;
	}

	/**
	 * 
	 * @param _sSelfName identification
	 * @throws BadParametersException if a timeout value is too low
	 */
	public void assignNewConnectCredentials(String _sLoginName,
			String _sLoginPassword, String _sHost, TYPE _sSelfName, int _iPort,
			long _lInitialTimeout, long _lServerWaitTimeOut,
			long _lNoDataFromServerQuickPause) throws BadParametersException {
		// Values from 10000 to 29999 only print a warning; values below 10000 throw before any
		// state changes. For example, 20000 warns and continues, while 5000 throws.
		if (_lInitialTimeout < 30000) {
			System.out.println("WARNING! ConnectionClientAPI: Initial timeout parameter set to="
					+ _lInitialTimeout + " ,suggested value must be greater than 30000!");
		}
		if (_lServerWaitTimeOut < 30000) {
			System.out.println("WARNING! ConnectionClientAPI: Server wait timeout parameter set to="
					+ _lServerWaitTimeOut + " ,suggested value must be greater than 30000!");
		}
		if (_lInitialTimeout < 10000) {
			throw new BadParametersException("Initial timeout value is too low ("
					+ _lInitialTimeout + ")!");
		}
		if (_lServerWaitTimeOut < 10000) {
			throw new BadParametersException("Server timeout value is too low ("
					+ _lServerWaitTimeOut + ")!");
		}
		
		synchronized (tmp_pool) { 
		// The worker is created only on the first call. Later calls with a different TYPE keep the
		// existing worker kind and replace only the handler.
		if(cw == null){
			if (_sSelfName.equals(TYPE.MOEX)) {
				
				synchronized (moexDefaults) {
					// Host and port are joined as "host:port" in the shared defaults map before
					// the map is given to the worker.
					moexDefaults.put("HOST", _sHost + ":" + _iPort);
					moexDefaults.put("UserID", _sLoginName);
					moexDefaults.put("Password", _sLoginPassword);
				}
				
				cw = new MoexConnectWorker(statusInterface,moexDefaults);
			}else{
				cw=new ConnectWorker(statusInterface);
			}
			// Adds the sinks that were registered before the worker existed.
			for(ISimpleNetworkInterface sink: tmp_pool){
				cw.addSink(sink);
			}
		 }
		}
		
		// SSL for the *_SSL types, plain sockets otherwise
		if (_sSelfName.equals(TYPE.MOEX) || _sSelfName.equals(TYPE.TRADE) || _sSelfName.equals(TYPE.INFO)) {
			ch = new ConnectHandler2Raw();
		} else {
			ch = new ConnectHandler2SSL();
		}
		ch.assignNewSoftwareIDString(idString);
		// The self name is the enum name, for example "TRADE_SSL".
		ch.assignNewConnectCredentials(_sLoginName, _sLoginPassword, _sHost,
				_sSelfName.toString(), _iPort, _lInitialTimeout,
				_lServerWaitTimeOut, _lNoDataFromServerQuickPause);
		
		// The handler is replaced on every call, and resume() then fires connectionResumed.
		cw.assignConnectHandler(ch);
		resume();
	}

	public void assignNewDefaultMOEXConnectionParameters(HashMap<String, String> md) {
			// Keys absent from md keep their current values; each redefined key is logged.
			synchronized (moexDefaults) {
				// Overwriting old values;
				for (String s : md.keySet()) {
					System.out.println("Redefining default value for: "
							+ s);
					moexDefaults.put(s, md.get(s));
				}
			}
	}

	public void turnVerbose(boolean bswitch){
		// Calls made before credentials are assigned are silently dropped.
		if (cw != null)
			cw.turnVerbose(bswitch);
	}
	
	public void turnCompatibleMode(boolean b){
		if (cw != null)
			cw.turnCompatibleMode(b);
	}

	public void suspend() {
		if (cw != null)
			cw.suspend();
		// The status callback fires even when there is no worker yet.
		statusInterface.connectionSuspended();
	}

	public void resume() {
		if (cw != null)
			cw.resume();
		statusInterface.connectionResumed();
	}

	public void shutdown() {
		System.out.println("ConnectionClientAPI requested shutdown.");
		if (cw == null)
			return;
		cw.shutdown();
		// After requesting shutdown this resumes the worker directly, so connectionResumed is not
		// fired here, unlike resume().
		cw.resume();
	}

	public void assignSink(ISimpleNetworkInterface sink) {
		synchronized (tmp_pool) {
		// Adding the same sink twice stores it twice; removeSink removes only one occurrence.
		tmp_pool.add(sink);
			if (cw != null) {
				cw.addSink(sink);
			}
		}
	}

	public void removeSink(ISimpleNetworkInterface sink) {
		synchronized (tmp_pool) {
			tmp_pool.remove(sink);
			if (cw != null) {
				cw.removeSink(sink);
			}
		}
	}
}
