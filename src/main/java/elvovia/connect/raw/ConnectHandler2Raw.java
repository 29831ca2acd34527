/*
 * Opens a plain TCP socket to the configured host and port and keeps its streams for the inherited
 * request code.
 */
package elvovia.connect.raw;

import java.net.Socket;

public class ConnectHandler2Raw extends ConnectHandler2{
	
	@Override
	protected void createSockets() throws Exception{
		socketServer = new Socket(sHost, iPort);
    	osServer = socketServer.getOutputStream();
    	isServer = socketServer.getInputStream();
	}

}
