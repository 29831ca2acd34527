/*
 * Sends one password-change command through the connection and reports the server's reply to a
 * status callback. The connection takes the command bytes from getCommands and hands the reply to
 * reciveAnswers, which unregisters this object before it reports.
 */
package elvovia.connect.acc_managment;

import elvovia.connect.client_api.ConnectionClientAPI;
import elvovia.connect.client_api.interf.IPasswordChangeStatusInterface;
import elvovia.connect.client_api.interf.ISimpleNetworkInterface;

public class ChangePassword implements ISimpleNetworkInterface {

	protected String oldPassword;
	protected String newPassword;
	protected IPasswordChangeStatusInterface interf;
	protected ConnectionClientAPI cc;
	
	public ChangePassword(String oldPassword, String newPassword, IPasswordChangeStatusInterface interf,
			ConnectionClientAPI cc) {
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
		this.interf = interf;
		this.cc = cc;
	}

	@Override
	public byte[][] getCommands() {
		byte[][] ret=new byte[1][];
		// The command is one tab-separated line ending in a carriage return, encoded with the
		// platform default charset.
		ret[0]=("ChangeCurrentPassword\t"+oldPassword+"\t"+newPassword+"\r").getBytes();
		return ret;
	} 

	@Override
	public void reciveAnswers(byte[][] data) {
		// Unregistering first makes the object one-shot: it leaves both the pool and the worker
		// before any callback runs.
		cc.removeSink(this);
		String ret=new String(data[0]);
		// A reply that starts with neither "true" nor "false" fires no callback at all.
		if(ret.startsWith("true")){
			interf.PasswordChangeSuccessful();
		}
		if(ret.startsWith("false")){
			String s[]=ret.split("\t");
			// "false\tBad password" reports "Bad password"; a bare "false" reports the default
			// text.
			interf.PasswordChangeFailed(s.length > 1 ? s[1] : "No special reason given by server.");
		}
	}

}
