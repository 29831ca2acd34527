/*
 * Checked exception whose message is the server's refusal reason, returned by getReason().
 */
package elvovia.connect;

public class ServerRefusedConnectionException extends Exception{
	public ServerRefusedConnectionException(String reason){
		super(reason);
	}
	public String getReason(){
		return getMessage();
	}
}
