/*
 * Checked exception with a fixed message; ConnectWorker catches it to report rejected credentials
 * and suspend.
 */
package elvovia.connect;

public class WrongCredentialsException extends Exception {
	public WrongCredentialsException() {
		super("server rejects supplied credentials.");
	}
}
