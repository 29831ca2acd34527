/*
 * Callback told whether a password change succeeded, with a reason on failure.
 */
package elvovia.connect.client_api.interf;

public interface IPasswordChangeStatusInterface {

	public void PasswordChangeSuccessful();
	
	public void PasswordChangeFailed(String reason);

}
