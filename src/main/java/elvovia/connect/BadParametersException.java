/*
 * Checked exception that only carries the message passed to its constructor.
 */
package elvovia.connect;

public class BadParametersException extends Exception{
	public BadParametersException(String str){
		super(str);
	}
}
