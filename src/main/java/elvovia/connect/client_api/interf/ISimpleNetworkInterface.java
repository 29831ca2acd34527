/*
 * A sink supplies request commands as byte arrays and receives reply data as byte arrays.
 */
package elvovia.connect.client_api.interf;

public interface ISimpleNetworkInterface{

	public byte[][] getCommands();

	public void reciveAnswers(byte[][] data);
}
