/*
 * Callback that receives the last password change time, or a failure reason.
 */
package elvovia.connect.client_api.interf;

import java.util.Date;

public interface IGetPassLastChangeTimeInterface {
	
	public void getIsSuccessful(Date last_change);

	public void getIsFailed(String reason);
}
