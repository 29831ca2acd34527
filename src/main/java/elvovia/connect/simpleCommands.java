/*
 * Pairs one sink's command batch with that sink so the worker loops can route answers back; a null
 * batch counts as zero commands.
 */
package elvovia.connect;

import elvovia.connect.client_api.interf.ISimpleNetworkInterface;

class simpleCommands {
byte[][] cmds;
ISimpleNetworkInterface interf;
public simpleCommands(byte[][] cmds,ISimpleNetworkInterface interf) {
	this.cmds = cmds;
	this.interf = interf;
}
public byte[][] getCommands() {
	return cmds; 
}
public int getCmdsSize(){
	return cmds==null?0:cmds.length;
}
}
