/*
 * Command type whose processCommand does nothing.
 */
package p.moex_gate.fx;

public class FXCommand {

	

	

	public void processCommand(){
	}
}
