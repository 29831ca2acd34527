/*
 * Callbacks for connection state. ConnectionClientAPI fires connectionSuspended and
 * connectionResumed itself and passes this interface to its workers.
 */
package elvovia.connect.client_api.interf;

public interface INetworkStatusInterface {
	
	public void connectionEstablished() ;

	public void networkActivity() ;

	public void wrongCredentials() ;

	public void serverRefusedConnection(String payload) ;

	public void disconnectedFromServer() ;
	
	public void serverAcceptedCredentials() ;
	
	public void connectionSuspended() ;
	
	public void connectionResumed() ;

}
