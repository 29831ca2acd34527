/*
 * Operations ConnectionClientAPI calls on a connection worker: attaching a handler, modes,
 * lifecycle and sink registration.
 */
package elvovia.connect.client_api.interf;

import elvovia.connect.raw.ConnectHandler2;

public interface IConnectWorker{

	public void assignConnectHandler(ConnectHandler2 ch);

	public void turnVerbose(boolean bswitch);

	public void turnCompatibleMode(boolean b);

	public void suspend();

	public void resume();

	public void shutdown();

	public void addSink(ISimpleNetworkInterface sink);

	public void removeSink(ISimpleNetworkInterface sink);
}
