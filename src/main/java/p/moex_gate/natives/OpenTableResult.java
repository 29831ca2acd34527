/*
 * Holds one native table call's result code, payload bytes and refer value. A nonnegative code is
 * the table descriptor; a negative one is an error, and the payload is then shown as message text.
 */
package p.moex_gate.natives;

public class OpenTableResult {
	int resultCode;
	byte[] bmData;
	int refer;
	public OpenTableResult(int resultCode, byte[] bmData, int refer) {
		this.resultCode = resultCode;
		this.bmData = bmData;
		this.refer = refer;
	}
	
	public boolean isOpenSuccessful() {
		return resultCode >= 0;
	}
	public int getTableDescriptor() {
		return resultCode;
	}
	public int getErrorCode() {
		return resultCode;
	}
	public String getErrorString(){
		return new String(bmData);
	}
	public byte[] getData() {
		return bmData;
	}
	public int getDataSize(){
		return bmData.length;
	}
}
