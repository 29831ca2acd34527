/*
 * Wraps a native library, bound through JNA, behind a lazily created singleton. The constructor
 * tries to load the library file from the working directory, then from .cis/dll under the user
 * home, only logging failures, and then binds the JNA interface by name. The wrapper methods
 * allocate the native buffers, call the native function and copy the results into Java values.
 * They log what they get and mostly return the native result code. Most calls take a connection
 * index idx chosen by the caller.
 */
package p.moex_gate.natives;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;

public class MOEXGateway {

	public interface MoexDLL extends Library {

		/**
		 * Bound by library name when the interface is first initialised, which happens when the
		 * gateway constructor reads INSTANCE, after its System.load attempts.
		 */
		public static MoexDLL INSTANCE = Native.loadLibrary("mtesrl.dll", MoexDLL.class);

		// int WINAPI MTEConnect(in const char * pConnectStr,out char * pErrMsg);
		public int MTEConnect(Pointer pConnectStr, Pointer pErrMsg);

		// int WINAPI MTESelectBoards(in int nConnectId, in const char * pListBoards, out char * pErrMsg);
		public int MTESelectBoards(int nConnectId, Pointer pListBoards, Pointer pErrMsg);

		// int WINAPI MTEGetServInfo(in int nConnectId,out const unsigned char* & pServInfo,out unsigned int &nInfoLen );
		public int MTEGetServInfo(int idx, PointerByReference servInfo, Pointer len);

		// char* MTEGetVersion()
		public Pointer MTEGetVersion();

		// int WINAPI MTEConnectionStatus(in int nConnectId);
		public int MTEConnectionStatus(int idx);

		// int WINAPI MTEStructureEx( int nConnectId, DWORD dwStructureVer, out const BYTE * & pVarSize);
		public int MTEStructureEx(int nConnectId, int dwStructureVer, PointerByReference pVarSize);

		// BSTR WINAPI MTEErrorMsgEx(DWORD dwErrorCode, LPCSTR pszLanguage);
		public String MTEErrorMsgEx(int dwErrorCode, String pszLanguage);

		// int WINAPI MTEOpenTable(int nConnectId, char* szTableName, char* szFieldList ,unsigned int nPartitionNo, out unsigned char*&pBuffer);
		// pBuffer............... long TableSize,long TableId \byte[] TableTransObj
		public int MTEOpenTable(int idx, String tablename, String fields, int complete,
				PointerByReference data);

		// int WINAPI MTEAddTable(int nConnectId, int nTableId, unsigned int nPartitionNo)
		public int MTEAddTable(int nConnectId, int nTableId, int nPartitionNo);

		// int WINAPI MTECloseTable(int nConnectId, int nTableId);
		public int MTECloseTable(int nConnectId, int nTableId);

		// int WINAPI MTERefresh(int nConnectId,unsigned char*& pBuffer);
		public int MTERefresh(int nConnectId, PointerByReference data);
		
		
		// int WINAPI MTEDisconnect(int nConnectId);
		public int MTEDisconnect(int nConnectId);
		
		// int WINAPI MTEExecTrans(int nConnectId,in const char*pTransName,in const char*pTransProp,out char* pResultMsg);
		public int MTEExecTrans(int nConnectId,String pTransName,String pTransProp,Pointer pResultMsg);

	}

	protected MoexDLL sdll;
	protected static volatile MOEXGateway instance;

	protected MOEXGateway() {
		System.out.println("MOEXGateway v0.0.3 from  22.06.2015.");
		boolean failed = false;
		try {
			File f = new File("mtesrl.dll");
			System.out.println("Trying to load lib: " + f.getAbsolutePath());

			System.load(f.getAbsolutePath());
		} catch (UnsatisfiedLinkError e) {
			System.err.println("Native code library failed to load.\n" + e + "\n Trying find dll in user home dir..");
			failed = true;
		}
		// The home-directory path is tried only when loading from the working directory failed; a
		// second failure is only logged.
		if (failed) {
			try {
				String home = System.getProperty("user.home");
				File f = new File(home, ".cis");
				f = new File(f, "dll");
				f = new File(f, "mtesrl.dll");
				System.load(f.getAbsolutePath());
			} catch (UnsatisfiedLinkError e) {
				System.err.println("Native code library failed to load.\n" + e);

			}
		}

		sdll = MoexDLL.INSTANCE;
	}

	/**
	 * Double-checked locking: the unsynchronised read serves the common case, and the re-check
	 * under the class lock ensures only one gateway is built. The volatile field publishes that
	 * gateway fully constructed.
	 */
	public static MOEXGateway getInstance() {
		if (instance != null)
			return instance;
		synchronized (MOEXGateway.class) {
			if (instance == null)
				instance = new MOEXGateway();
		}
		return instance;
	}

	/**
	 * parameters must fit, with its terminating NUL, into the 20 KiB buffer. The 2 KiB error
	 * buffer is printed whatever the outcome, and the MTEConnect code is returned unchanged.
	 */
	public int establichConnectionWithMoex(String parameters) {
		Memory params = new Memory(20 * 1024);
		params.setString(0, parameters);
		Memory sErrorMessage = new Memory(2 * 1024);
		int ret = sdll.MTEConnect(params, sErrorMessage);
		System.out.println("MTEConnect message = " + sErrorMessage.getString(0));
		return ret;
	}

	public int MTESelectBoards(int idx, String boards) {
		Memory params = new Memory(20 * 1024);
		params.setString(0, boards);
		Memory sErrorMessage = new Memory(2 * 1024);
		int ret = sdll.MTESelectBoards(idx, params, sErrorMessage);
		System.out.println("MTESelectBoards message = " + sErrorMessage.getString(0));
		return ret;
	}

	/**
	 * The length slot is zeroed before the call and filled by the library. Exactly that many bytes
	 * are copied from the returned pointer and only logged, so callers receive just the result
	 * code.
	 */
	public int MTEGetServInfo(int idx) {
		Memory len = new Memory(4);
		len.setInt(0, 0);
		PointerByReference servInfo = new PointerByReference();
		int ret = sdll.MTEGetServInfo(idx, servInfo, len);
		int length = len.getInt(0);
		Pointer servInfoPtr = servInfo.getValue();
		byte[] bm = servInfoPtr.getByteArray(0, length);
		System.out.println("MTEGetServInfo len = " + len.getInt(0) + " ServInfo = " + new String(bm));
		return ret;
	}

	public String MTEGetVersion() {
		Pointer versionPtr = sdll.MTEGetVersion();
		return versionPtr.getString(0);
	}

	public int MTEConnectionStatus(int idx) {
		return sdll.MTEConnectionStatus(idx);
	}

	/**
	 * The library returns a pointer to a 4-byte length followed by the data, so a length of 500
	 * yields the 500 bytes at offsets 4 to 503. The version argument is passed with 0x0100 OR-ed
	 * in.
	 */
	public byte[] MTEStructureEx(int idx, int version) {
		PointerByReference data = new PointerByReference();
		int ret = sdll.MTEStructureEx(idx, version | 0x0100, data);
		System.out.println("MTEStructureEx errorcode: " + ret + " (" + MTEErrorMsgEx(ret, "Русский") + ")");
		Pointer dataPtr = data.getValue();
		int length = dataPtr.getInt(0);
		byte[] bmdata = dataPtr.getByteArray(4, length);
		System.out.println("MTEStructureEx errorcode: " + ret + " len = " + length);
		return bmdata;
	}

	public String MTEErrorMsgEx(int errorCode, String lang) {
		return sdll.MTEErrorMsgEx(errorCode, lang);
	}

	/**
	 * The returned block starts with a length, then refer, then data. The length counts refer plus
	 * data, so length - 4 bytes are copied from offset 8; a length of 104 gives 100 data bytes. A
	 * nonnegative ret serves as the new table descriptor.
	 */
	public OpenTableResult MTEOpenTable(int idx, String tablename, String params, int complete) {
		PointerByReference data = new PointerByReference();
		int ret = sdll.MTEOpenTable(idx, tablename, params, complete, data);
		Pointer dataPtr = data.getValue();
		int length = dataPtr.getInt(0);
		int refer = dataPtr.getInt(4);
		byte[] bmdata = dataPtr.getByteArray(8, length - 4);
		System.out.println("MTEOpenTable errorcode: " + ret + " datalength = " + length + " data = "
				+ new String(bmdata));
		return new OpenTableResult(ret, bmdata, refer);
	}

	public int MTEAddTable(int idx, int idTable, int ref) {
		return sdll.MTEAddTable(idx, idTable, ref);
	}
	
	public int MTECloseTable(int idx, int idTable) {
		return sdll.MTECloseTable(idx, idTable);
	}

	/**
	 * The block holds a length, a table count and refer, then data. The length counts the two ints
	 * after it, so length - 8 bytes are copied from offset 12; a length of 58 gives 50 bytes. A
	 * count other than one yields code -1000 with empty data.
	 */
	public OpenTableResult MTERefresh(int idx) {
		PointerByReference data = new PointerByReference();
		int ret = sdll.MTERefresh(idx, data);
		Pointer dataPtr = data.getValue();
		int length = dataPtr.getInt(0);
		int num_tables = dataPtr.getInt(4);
		int refer = dataPtr.getInt(8);
		if (num_tables != 1){
			return new OpenTableResult(-1000,new byte[0], refer);
		}
		byte[] bmdata = dataPtr.getByteArray(12, length - 8);
		return new OpenTableResult(ret, bmdata, refer);
	}

	public int MTEDisconnect(int idx){
		return sdll.MTEDisconnect(idx);
	}
	
	/**
	 * Code 0 prints the result text as a completed transaction and -8 prints it as not completed.
	 * Any other code prints the library's error text. The code is returned in every case.
	 */
	public int MTEExecTrans(int idx,String transName, String params){
		Memory resultMsg = new Memory(2*1024);
		int ret = sdll.MTEExecTrans(idx,transName,params,resultMsg);
		if (ret == 0){
			System.out.printf("Транзакция выполнена: %s\n", resultMsg.getString(0));
		}else if (ret == -8){
			System.out.printf("Транзакция НЕ выполнена: %s\n", resultMsg.getString(0));
		}else{
			System.out.printf("Ошибка выполнения транзакции: %s\n",MTEErrorMsgEx(ret, "Русский"));
		}
		return ret;
	}
	
	
}
