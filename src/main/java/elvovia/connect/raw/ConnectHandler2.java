/*
 * Speaks a line-based text protocol over a socket that subclasses open in createSockets: each
 * request is a tab-separated command ending in CR, written to osServer, and each reply is read by
 * polling isServer until a set number of LF bytes has arrived or the wait runs out. Callers first
 * store the expected reply count with setServerMustReturnParametersAmmountTo, then call
 * makeSimpleRequest or makeRequests, and then split or check the collected bytes. The connect
 * methods send a Login command with the stored credentials, using the initial timeout for that one
 * reply, and compare the answer with the login name. Query methods build sheet, note and candle
 * commands and turn replies into fixed-width names, decoded candle strings or comma-split last
 * candles. The batch methods send several commands at once and cut the combined reply at each
 * CRLF.
 */
package elvovia.connect.raw;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import elvovia.connect.ServerRefusedConnectionException;
import elvovia.connect.WrongCredentialsException;

public abstract class ConnectHandler2 {
	protected String sLoginName = "guest";
	protected String sLoginPassword = "guest";
	protected String sIdString;
	protected String sHost = "quotes.example";
	protected int iPort;
	protected long lInitailWaitTimeOut;
	protected long lServerWaitTimeOut;
	/**
	 * Milliseconds slept between polls of isServer while no bytes are available; the no-argument
	 * constructor leaves it at 0.
	 */
	protected long iVeryQuickPause;

	public static final char ch13 = 13;
	public static final char ch10 = 10;
	public static final char ch9 = 9;

	/**
	 * Each reply ends with CR LF, but the read loops count only the second byte (LF) to decide
	 * when a reply is complete.
	 */
	public static final byte[] bmEndofStream = { 0x0D, 0x0A };
	public static final String str13 = "\r";
	public static final String str10 = "\n";
	public static final String str9 = "\t";
	public static final byte[] bmFalse = "false\r\n".getBytes();
	public static final byte[] bmTrue = "true\r\n".getBytes();
	/**
	 * Stop states for the read loops; any other value, including the starting 0, keeps polling.
	 */
	public static final int SESSION_EOF_REACHED = 3;
	public static final int SESSION_TIME_OUT = 1;

	protected Socket socketServer;
	protected OutputStream osServer;
	protected InputStream isServer;
	protected String sSelfName;
	protected boolean bDebugOn = false;
	/**
	 * Number of LF bytes a read loop waits for before it returns. Every request method sets it
	 * first, and requests share it along with the streams, so requests must run one after another.
	 */
	protected int iMaxIndexReqParams;
	/**
	 * Login name followed by CR LF; EstablishConnection succeeds only when the whole login reply
	 * equals these bytes. It is rebuilt wherever the login name is set.
	 */
	protected byte[] bmSuccessLoginString;
	protected boolean bCompatibleMode;

	protected Formater formaterObj;

	protected static final String FOREX_COMMAND_SIGNING_NONE = "подпись не использована";

	/**
	 * Timeouts are in milliseconds: 30 000 for the login reply and 15 000 for later replies.
	 */
	public ConnectHandler2() {
		sSelfName = "ConnectHandler2raw";
		sHost = "quotes.example";
		iPort = 6013;
		lInitailWaitTimeOut = 30 * 1000;
		lServerWaitTimeOut = 15 * 1000;
		bmSuccessLoginString = (new StringBuilder().append(sLoginName).append(str13).append(str10)).toString().getBytes();
		sIdString = "not_specified";
		formaterObj = new Formater();
		bCompatibleMode = false;
	}

	/**
	 * Unlike the no-argument constructor, this one does not set sIdString, so it stays null until
	 * assignNewSoftwareIDString is called, and the login string then carries the text "null".
	 */
	public ConnectHandler2(String _sLoginName, String _sLoginPassword, String _sHost, String _sSelfName, int _iPort,
			long _lInitialWaitTimeOut, long _lServerWaitTimeOut, long _lNoDataFromServerQuickPause) {
		this.sLoginName = _sLoginName;
		this.sLoginPassword = _sLoginPassword;
		this.sHost = _sHost;
		this.sSelfName = _sSelfName;
		this.iPort = _iPort;
		this.lInitailWaitTimeOut = _lInitialWaitTimeOut;
		this.lServerWaitTimeOut = _lServerWaitTimeOut;
		this.iVeryQuickPause = _lNoDataFromServerQuickPause;
		bmSuccessLoginString = (new StringBuilder().append(sLoginName).append(str13).append(str10)).toString().getBytes();
		formaterObj = new Formater();
		bCompatibleMode = false;
	}

	public void assignNewSoftwareIDString(String str) {
		sIdString = str;
	}

	public void assignNewConnectCredentials(String _sLoginName, String _sLoginPassword, String _sHost,
			String _sSelfName, int _iPort, long _lInitialWaitTimeOut, long _lServerWaitTimeOut,
			long _lNoDataFromServerQuickPause) {
		this.sLoginName = _sLoginName;
		this.sLoginPassword = _sLoginPassword;
		this.sHost = _sHost;
		this.sSelfName = _sSelfName;
		this.iPort = _iPort;
		this.lInitailWaitTimeOut = _lInitialWaitTimeOut;
		this.lServerWaitTimeOut = _lServerWaitTimeOut;
		this.iVeryQuickPause = _lNoDataFromServerQuickPause;
		bmSuccessLoginString = (new StringBuilder().append(sLoginName).append(str13).append(str10)).toString().getBytes();
	}

	public void setCompatibleMode(boolean mode) {
		bCompatibleMode = mode;
	}

	/**
	 * makeSimpleRequest and makeRequests write to osServer and poll isServer right after this
	 * returns, so an implementation must have opened both.
	 */
	abstract protected void createSockets() throws Exception;

	/**
	 * Logs in and expects exactly one reply line. The wait limit is switched to
	 * lInitailWaitTimeOut just for the login reply and restored afterwards. Socket and read errors
	 * are rethrown wrapped, and a reply other than the exact login name plus CR LF is reported as
	 * a login failure.
	 */
	public void EstablishConnection() throws Exception {
		setServerMustReturnParametersAmmountTo(1);
		String sLogin = generateLoginString();
		byte[] returnBm;
		try {
			createSockets();
			long old_value = lServerWaitTimeOut;
			lServerWaitTimeOut = lInitailWaitTimeOut;
			returnBm = makeSimpleRequest("Login", sLogin);
			lServerWaitTimeOut = old_value;
		} catch (Exception e) {
			throw new Exception("EstablishConnection: Exception=" + e.toString());
		}
		if (!checkTwoBmForEqual(returnBm, bmSuccessLoginString))
			throw new Exception("EstablishConnection: Login failure! logStr=" + sLoginName);
	}

	/**
	 * A reply starting with "false" is a refusal: the reason is taken from the text after the
	 * first tab, trimmed, or a default message is used. Any other reply must start with the login
	 * name, or WrongCredentialsException is thrown.
	 */
	public int EstablishConnectionProxy() throws Exception, WrongCredentialsException, ServerRefusedConnectionException {
		String sLogin = generateLoginString();
		int iRet = 0;
		byte[] returnBm;
		try {
			createSockets();
			long old_value = lServerWaitTimeOut;
			lServerWaitTimeOut = lInitailWaitTimeOut;
			byte[] returnBm2 = "0\r\n".getBytes();
			setServerMustReturnParametersAmmountTo(1);
			returnBm = makeSimpleRequest("Login", sLogin);
			lServerWaitTimeOut = old_value;
			String s = new String(returnBm2, 0, returnBm2.length - 2);
			iRet = Integer.parseInt(s);
		} catch (Exception e) {
			throw new Exception("EstablishConnection: Exception=" + e.toString());
		}
		final String arrivedString = new String(returnBm);
		if (arrivedString.startsWith("false")) {
			String[] sm = arrivedString.split("\t");
			String reason = "";
			if (sm.length > 1) {
				reason = sm[1].trim();
			} else {
				reason = "No special reason given by server.";
			}
			throw new ServerRefusedConnectionException(reason);
		}
		if (!arrivedString.startsWith(sLoginName))
			throw new WrongCredentialsException();
		return iRet;
	}

	/**
	 * Accepts any reply whose first bytes match the login name, so text after the name is allowed.
	 * The length check comes first so that compareStringsLimit does not index past the reply.
	 */
	public void fxEstablishConnection() throws Exception {
		setServerMustReturnParametersAmmountTo(1);
		String sLogin = generateLoginString();
		byte[] returnBm;
		try {
			createSockets();
			long old_value = lServerWaitTimeOut;
			lServerWaitTimeOut = lInitailWaitTimeOut;
			returnBm = makeSimpleRequest("Login", sLogin);
			lServerWaitTimeOut = old_value;
		} catch (Exception e) {
			throw new Exception("fxEstablishConnection: Exception=" + e.toString());
		}
		if (returnBm.length < sLoginName.length()
				|| !compareStringsLimit(returnBm, sLoginName.getBytes(), sLoginName.length()))
			throw new Exception("fxEstablishConnection: Login failure! logStr=" + sLoginName);
	}

	/**
	 * Each stream is closed in its own try, so a failure or a null field (for example, before
	 * connecting) does not stop the others from closing.
	 */
	public void CloseConnection() {
		try {
			isServer.close();
		} catch (Exception e) {
		}
		try {
			osServer.close();
		} catch (Exception e) {
		}
		try {
			socketServer.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns true only when the reply is exactly "false\r\n". Any other reply, a timeout or an
	 * I/O error gives false.
	 */
	public boolean MakePingCommand() {
		try {
			setServerMustReturnParametersAmmountTo(1);
			String sPingRequest = "p" + str13;
			byte[] returnBm = makeSimpleRequest("Ping", sPingRequest);
			return checkTwoBmForEqual(returnBm, bmFalse);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Same exchange as MakePingCommand, but timeouts and I/O errors reach the caller instead of
	 * becoming false.
	 */
	public boolean MakeUNsafePingCommand() throws Exception {
		setServerMustReturnParametersAmmountTo(1);
		String sPingRequest = "p" + str13;
		byte[] returnBm = makeSimpleRequest("Ping", sPingRequest);
		return checkTwoBmForEqual(returnBm, bmFalse);
	}

	public String[] GetSheetNames() throws Exception {
		setServerMustReturnParametersAmmountTo(1);
		return GetVARIOUSNames("GetSheetNames", "");
	}

	public String[] GetNotesNames(String sSheetName) throws Exception {
		setServerMustReturnParametersAmmountTo(1);
		return GetVARIOUSNames("GetNotesNames", sSheetName);
	}

	public String[] GetFieldNames(String sSheetName) throws Exception {
		setServerMustReturnParametersAmmountTo(1);
		return GetVARIOUSNames("GetFieldNames", sSheetName);
	}

	/**
	 * With an empty sheet name the request is only the operation name and CR; otherwise the name
	 * follows after a tab.
	 */
	private String[] GetVARIOUSNames(String sVAR, String sSheetName) throws Exception {
		int BlockSize = 15;
		String sGetVARNamesRequest = sVAR;
		if (sSheetName.compareTo("") == 0)
			sGetVARNamesRequest += str13;
		else
			sGetVARNamesRequest = sGetVARNamesRequest + str9 + sSheetName + str13;
		byte[] serverReturn = makeSimpleRequest(sVAR, sGetVARNamesRequest);
		// The reply is cut into 15-byte names, and any remainder shorter than a block is dropped.
		// For example, a 32-byte reply gives 2 names, and its last 2 bytes are ignored.
		int arrivedSections = (serverReturn.length / BlockSize);
		String[] smVARNames = new String[arrivedSections];
		for (int i = 0; i < arrivedSections; i++)
			smVARNames[i] = new String(serverReturn, i * BlockSize, BlockSize);
		return smVARNames;
	}

	public String[] GetHistCandle(String sNote, String sSheet, String sField, int Period) throws Exception {
		setServerMustReturnParametersAmmountTo(1);
		String sOperationName = "GetHistCandle";
		String sReadDataRequest = sOperationName + str9 + sSheet + str9 + sNote + str9 + sField + str9 + Period
				+ ch13;
		byte[] bb = makeSimpleRequest(sOperationName, sReadDataRequest);
		// An empty reply, or one starting with 'f', gives an empty array. Otherwise the last two
		// bytes (CR LF) are left out before formaterObj.dcmprsS reads the data.
		if ((bb.length != 0) && (bb[0] != 'f')) {
			ByteArrayInputStream bais = new ByteArrayInputStream(bb, 0, bb.length - 2);
			return formaterObj.converVectorToBmString(formaterObj.dcmprsS(bais));
		} else {
			return new String[0];
		}
	}

	public String[] GetLastCandle(String sNote, String sSheet, String sField, int Period)
			throws Exception {
		setServerMustReturnParametersAmmountTo(1);
		String sOperationName = "GetLastCandle";
		String sReadDataRequest = sOperationName + str9 + sSheet + str9 + sNote + str9 + sField + str9 + Period
				+ str13;
		byte[] bb = makeSimpleRequest(sOperationName, sReadDataRequest);
		return decompoziteGetLastCandleReq(bb);
	}

	/**
	 * The reply is split after its seventh comma: output[1] holds the text before that comma,
	 * output[0] everything after it. If fewer commas exist, indexOf gives -1, lastPos becomes 0 and
	 * the search stops, so the whole text is returned as one element.
	 */
	private String[] decompoziteGetLastCandleReq(byte[] bb) {
		if ((bb.length != 0) && (bb[0] != 'f')) {
			String a1 = new String(bb);
			int lastPos = 0;

			// Example: for "1,2,3,4,5,6,7,8\r\n" the seventh comma is at index 13, so lastPos
			// becomes 14. output[1] is then "1,2,3,4,5,6,7" and output[0] is "8\r\n".
			for (int i = 0; i < 7; i++) {
				lastPos = a1.indexOf(",", lastPos);
				lastPos++;
				if (lastPos == 0)
					break;
			}
			String[] output;
			if (lastPos == 0) {
				output = new String[1];
				output[0] = a1;
			} else {
				output = new String[2];
				output[1] = new String(bb, 0, lastPos - 1);
				output[0] = new String(bb, lastPos, a1.length() - lastPos);
			}
			return output;
		} else {
			return new String[0];
		}
	}

	/**
	 * Writes the whole request, then collects bytes until iMaxIndexReqParams LF bytes have been
	 * counted. For example, with a count of 3, the blocks "a\r\nb" (1 LF) and "\r\nc\r\n" (2 LF)
	 * end the loop. Only blocks that contain an LF restart the timeout clock, so a server that
	 * sends bytes without LF still times out lServerWaitTimeOut after the last LF.
	 */
	protected byte[] makeSimpleRequest(String sOperationName, String sRequest) throws Exception {
		osServer.write(sRequest.getBytes());
		osServer.flush();
		// login requests carry the password, so they are not echoed in messages
		String sShownRequest = sRequest.startsWith("Login") ? "Login" : sRequest;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long lTimeSearch = System.currentTimeMillis();
		int iState = 0;
		int iIndexReqParams = 0, iEOFReqBytesAmmount;

		while ((iState != ConnectHandler2.SESSION_EOF_REACHED) && (iState != ConnectHandler2.SESSION_TIME_OUT)) {
			int iBytes_recived = 0;
			// available() lets the loop poll without blocking, so the timeout check in the else
			// branch can run between arrivals.
			int iAmmount = isServer.available();

			if (iAmmount > 0) {
				byte[] bmBlock = new byte[iAmmount];
				iAmmount = isServer.read(bmBlock);
				if (iAmmount > 0) {
					if ((iEOFReqBytesAmmount = CheckForBytesAmmountInByteArray(bmBlock, iAmmount, 0,
							ConnectHandler2.bmEndofStream[1])) != (-1)) {
						iIndexReqParams += iEOFReqBytesAmmount;
						if (bDebugOn)
							System.out.println(
									sSelfName + ": Parameter(s)=" + iIndexReqParams + " Server have returned.");
						if (iMaxIndexReqParams <= iIndexReqParams) {
							iState = ConnectHandler2.SESSION_EOF_REACHED;
							if (bDebugOn)
								System.out.println(sSelfName + ": Session EOF REACHED!");
						}
						out.write(bmBlock, 0, iAmmount);
						iBytes_recived += iAmmount;
						lTimeSearch = System.currentTimeMillis();
					} else {
						out.write(bmBlock, 0, iAmmount);
					}

				}

			} else {
				if (System.currentTimeMillis() > (lTimeSearch + lServerWaitTimeOut)) {
					iState = ConnectHandler2.SESSION_TIME_OUT;
					if (bDebugOn)
						System.out.println(sSelfName + ": [" + (new java.util.Date()).toString() + "] Session="
								+ sOperationName + " time out occured. req=" + sShownRequest + " bytes recived for client="
								+ iBytes_recived);
					throw new Exception("Session=" + sOperationName + " time out occured. req=" + sShownRequest
							+ " bytes recived for client=" + iBytes_recived);
				} else {
					try {
						Thread.sleep(iVeryQuickPause);
					} catch (InterruptedException e) {
					}
				}

			}

		}
		return out.toByteArray();
	}

	/**
	 * Works like makeSimpleRequest but writes several byte requests and flushes once, and it can
	 * strip a leading marker in compatible mode.
	 */
	protected byte[] makeRequests(String sOperationName, byte[][] bmsRequest) throws Exception {
		isServer.available();
		for (byte[] bm : bmsRequest) {
			osServer.write(bm);
		}
		osServer.flush();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long lTimeSearch = System.currentTimeMillis();
		int iState = 0;
		int iIndexReqParams = 0, iEOFReqBytesAmmount;

		while ((iState != ConnectHandler2.SESSION_EOF_REACHED) && (iState != ConnectHandler2.SESSION_TIME_OUT)) {
			int iBytes_recived = 0;
			int iAmmount = isServer.available();

			if (iAmmount > 0) {
				byte[] bmBlock = new byte[iAmmount];
				iAmmount = isServer.read(bmBlock);
				// In compatible mode a block beginning with "w\r\n" has those three bytes removed
				// before counting line ends, so the marker does not count as a reply. A block of
				// fewer than three bytes is never taken for the marker.
				if (bCompatibleMode) {
					// strip a leading "w\r\n" marker sent in compatible mode
					if ((iAmmount >= 3) && (bmBlock[0] == 0x77) && (bmBlock[1] == ch13) && (bmBlock[2] == ch10)) {
						iAmmount -= 3;
						if (iAmmount > 0) {
							byte[] bm_c = new byte[iAmmount];
							System.arraycopy(bmBlock, 3, bm_c, 0, iAmmount);
							bmBlock = bm_c;
						}
					}
				}

				// A block that was only the marker leaves iAmmount at 0, so it is neither stored
				// nor counted and does not restart the timeout clock.
				if (iAmmount > 0) {
					if ((iEOFReqBytesAmmount = CheckForBytesAmmountInByteArray(bmBlock, iAmmount, 0,
							ConnectHandler2.bmEndofStream[1])) != (-1)) {
						iIndexReqParams += iEOFReqBytesAmmount;
						if (bDebugOn)
							System.out.println(
									sSelfName + ": Parameter(s)=" + iIndexReqParams + " Server have returned.");
						if (iMaxIndexReqParams <= iIndexReqParams) {
							iState = ConnectHandler2.SESSION_EOF_REACHED;
							if (bDebugOn)
								System.out.println(sSelfName + ": Session EOF REACHED!");
						}
						out.write(bmBlock, 0, iAmmount);
						iBytes_recived += iAmmount;
						lTimeSearch = System.currentTimeMillis();
					} else {
						out.write(bmBlock, 0, iAmmount);
					}

				}

			} else {
				if (System.currentTimeMillis() > (lTimeSearch + lServerWaitTimeOut)) {
					iState = ConnectHandler2.SESSION_TIME_OUT;
					if (bDebugOn)
						System.out.println(sSelfName + ": [" + (new java.util.Date()).toString() + "] Session="
								+ sOperationName + " time out occured. bytes recived for client=" + iBytes_recived);
					throw new Exception("Session=" + sOperationName + " time out occured. bytes recived for client="
							+ iBytes_recived);
				} else {
					try {
						Thread.sleep(iVeryQuickPause);
					} catch (InterruptedException e) {
					}
				}

			}

		}
		return out.toByteArray();
	}

	/**
	 * Counts occurrences of b from statrt_search up to bytearray_length. It returns -1 instead of
	 * 0 when none are found, which is what the read loops test for. A start past the length also
	 * gives -1.
	 */
	protected int CheckForBytesAmmountInByteArray(byte[] bytearray, int bytearray_length, int statrt_search,
			byte b) {
		if (statrt_search > bytearray_length)
			return -1;
		int counter = 0;
		for (int i = statrt_search; i < bytearray_length; i++)
			if (bytearray[i] == b)
				counter++;
		if (counter == 0)
			return -1;
		else
			return counter;
	}

	public void setServerMustReturnParametersAmmountTo(int i) {
		iMaxIndexReqParams = i;
	}

	/**
	 * Opens the sockets itself and sends login, history and last-candle requests in one write,
	 * then waits for three LF-terminated replies.
	 */
	public String[] requestLoginAndHistAndLastCandles(String sNote, String sSheet, String sField,
			int Period) throws Exception {
		setServerMustReturnParametersAmmountTo(3);
		String sLogin = generateLoginString();
		String sReadDataHistRequest = "GetHistCandle" + str9 + sSheet + str9 + sNote + str9 + sField + str9
				+ Period + str13;
		String sReadDataLastRequest = "GetLastCandle" + str9 + sSheet + str9 + sNote + str9 + sField + str9
				+ Period + str13;
		createSockets();
		byte[] returnBm = makeSimpleRequest("requestLoginAndHistAndLastCandles",
				sLogin + sReadDataHistRequest + sReadDataLastRequest);
		// Positions come as [0, end1, next1, end2, next2, ...]; [2]..[3] is the second reply
		// (history) and [4]..[5] the third (last candle); "\r\n" pairs after the third are not
		// searched.
		int[] blocksPositions = findPositionsOfOcuranceBminBm(returnBm, bmEndofStream, 3);
		ByteArrayInputStream bais = new ByteArrayInputStream(returnBm, blocksPositions[2],
				blocksPositions[3] - blocksPositions[2]);
		// The result lists the decoded history strings first, followed by the one or two parts
		// from decompoziteGetLastCandleReq.
		Vector ret1 = formaterObj.dcmprsS(bais);
		byte[] bmLastCandles = new byte[blocksPositions[5] - blocksPositions[4]];
		System.arraycopy(returnBm, blocksPositions[4], bmLastCandles, 0, bmLastCandles.length);
		String[] ret2 = decompoziteGetLastCandleReq(bmLastCandles);
		int i = 0;
		String[] bmRetStr = new String[ret1.size() + ret2.length];
		for (int j = 0; j < ret1.size(); j++)
			bmRetStr[i++] = (String) ret1.elementAt(j);
		for (int z = 0; z < ret2.length; z++)
			bmRetStr[i++] = ret2[z];
		return bmRetStr;

	}

	/**
	 * Commands are joined unchanged, so each must carry its own terminator, and one LF-terminated
	 * reply is expected per command. The pairs in blocksPositions give each reply without its CR
	 * LF. For example, two commands answered with "a\r\nbb\r\n" give positions [0,1,3,5,7] and the
	 * slices "a" and "bb".
	 */
	public byte[][] sendServeralCommands(String[] cmds) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String cmd : cmds) {
			sb.append(cmd);
		}
		byte[][] ret = new byte[cmds.length][];
		setServerMustReturnParametersAmmountTo(cmds.length);
		byte[] returnBm = makeSimpleRequest("server request", sb.toString());
		int[] blocksPositions = findPositionsOfOcuranceBminBm(returnBm, bmEndofStream, cmds.length);
		int counter = 0;
		for (int i = 0; i < blocksPositions.length - 1; i += 2) {
			byte[] bm = new byte[blocksPositions[i + 1] - blocksPositions[i]];
			System.arraycopy(returnBm, blocksPositions[i], bm, 0, bm.length);
			ret[counter++] = bm;
		}
		return ret;
	}

	/**
	 * Same splitting as the String version, but the byte commands are sent through makeRequests,
	 * so the compatible-mode marker handling applies.
	 */
	public byte[][] sendServeralCommands(byte[][] cmds) throws Exception {
		byte[][] ret = new byte[cmds.length][];
		setServerMustReturnParametersAmmountTo(cmds.length);
		byte[] returnBm = makeRequests("server request", cmds);
		int[] blocksPositions = findPositionsOfOcuranceBminBm(returnBm, bmEndofStream, cmds.length);
		int counter = 0;
		for (int i = 0; i < blocksPositions.length - 1; i += 2) {
			byte[] bm = new byte[blocksPositions[i + 1] - blocksPositions[i]];
			System.arraycopy(returnBm, blocksPositions[i], bm, 0, bm.length);
			ret[counter++] = bm;
		}
		return ret;
	}

	/**
	 * Gives "Login", name, password and sIdString separated by tabs and ending in CR; the password
	 * is the reason makeSimpleRequest hides Login requests in its messages.
	 */
	protected String generateLoginString() {
		return "Login" + str9 + this.sLoginName + str9 + this.sLoginPassword + str9 + sIdString + '\r';
	}

	/**
	 * ret[0] is 0 and each match adds its start and the index just past it. Stops after awaited
	 * matches; missing matches repeat the last position found, giving empty slices.
	 */
	private int[] findPositionsOfOcuranceBminBm(byte[] bmWhereSearch, byte[] bmWhat, int awaited) {
		int[] ret = new int[awaited * 2 + 1];
		int z = 0;
		ret[z++] = 0;
		byte b = bmWhat[0];
		int counter = 0;
		for (int i = 0; i < bmWhereSearch.length; i++) {
			if (bmWhereSearch[i] == b)
				if (checkTwoBmForEqual(bmWhereSearch, i, bmWhat, 0, bmWhat.length)) {
					ret[z++] = i;
					ret[z++] = i + bmWhat.length;
					counter++;
					if (counter == awaited)
						return ret;
				}
		}
		Arrays.fill(ret, z, ret.length, ret[z - 1]);
		return ret;
	}

	/**
	 * The block count is the number of separators, so text after the last separator is not
	 * returned.
	 */
	private byte[][] splitBMbyBM(byte[] bmforsplit, byte[] bmSep) {

		int blocks = findAllOcurancesOfSpecBmInBm(bmforsplit, bmSep);
		byte[][] ret = new byte[blocks][];
		for (int i = 0; i < blocks; i++) {
			ret[i] = getBmBlockFormBM(bmforsplit, bmSep, i);
		}
		return ret;
	}

	/**
	 * Block 0 is the text before the first separator. Each later block starts at the separator
	 * before it and ends before the next one. For example, in "a\r\nb\r\n" block 1 is "\r\nb".
	 */
	private byte[] getBmBlockFormBM(byte[] bmWhereSearch, byte[] bmWhat, int iBlockNumber) {
		int iBlockFrom, iBlockTo;
		byte b = bmWhat[0];
		int counter = 0;
		iBlockFrom = iBlockTo = 0;
		for (int i = 0; i < bmWhereSearch.length; i++) {
			if (bmWhereSearch[i] == b)
				if (checkTwoBmForEqual(bmWhereSearch, i, bmWhat, 0, bmWhat.length)) {
					if (counter == iBlockNumber) {
						iBlockTo = i;
						break;
					}
					iBlockFrom = i;
					counter++;
				}
		}
		byte[] ret = new byte[iBlockTo - iBlockFrom];
		System.arraycopy(bmWhereSearch, iBlockFrom, ret, 0, ret.length);
		return ret;
	}

	private int findAllOcurancesOfSpecBmInBm(byte[] bmWhereSearch, byte[] bmWhat) {
		byte b = bmWhat[0];
		int counter = 0;
		for (int i = 0; i < bmWhereSearch.length; i++) {
			if (bmWhereSearch[i] == b)
				if (checkTwoBmForEqual(bmWhereSearch, i, bmWhat, 0, bmWhat.length)) {
					counter++;
				}
		}
		if (counter == 0)
			return -1;
		else
			return counter;

	}

	/**
	 * Returns false when either range would run past its array, so callers can test any start
	 * index without bounds errors.
	 */
	private boolean checkTwoBmForEqual(byte[] one, int oneStart, byte[] two, int twoStart, int length) {
		if (one.length < oneStart + length)
			return false;
		if (two.length < twoStart + length)
			return false;
		for (int i = 0; i < length; i++)
			if (one[oneStart + i] != two[twoStart + i])
				return false;
		return true;

	}

	/**
	 * True only for arrays of equal length with equal bytes; it is used for the exact "true",
	 * "false" and login-name replies.
	 */
	private boolean checkTwoBmForEqual(byte[] one, byte[] two) {
		if (one.length != two.length)
			return false;
		for (int i = 0; i < one.length; i++)
			if (one[i] != two[i])
				return false;
		return true;
	}

	/**
	 * No bounds check: both arrays must hold at least limitSize bytes, which fxEstablishConnection
	 * checks for the reply before calling.
	 */
	public boolean compareStringsLimit(byte[] oneStr, byte[] twoStr, int limitSize) {
		for (int i = 0; i < limitSize; i++) {
			if (oneStr[i] != twoStr[i])
				return false;
		}
		return true;
	}

	/**
	 * The returned text is the raw reply, including its trailing CR LF.
	 */
	public String fxOpen(String sViewName, String sTableName, String sFields) throws Exception {
		String sOpenRequest = "Open\t" + sViewName + "\t" + sTableName + "\t" + sFields + '\r';
		setServerMustReturnParametersAmmountTo(1);
		return new String(makeSimpleRequest("request_fxOpen", sOpenRequest));
	}

	public String fxGet(String sViewName) throws Exception {
		String sOpenRequest = "G\t" + sViewName + '\r';
		setServerMustReturnParametersAmmountTo(1);
		return new String(makeSimpleRequest("request_fxGet", sOpenRequest));
	}

	/**
	 * cmd is sent exactly as given, so the caller supplies the CR. The only accepted reply is
	 * exactly "true\r\n"; anything else throws with the command in the message.
	 */
	public void makeReqestAndEualuateAnswer(String cmd) throws Exception {
		setServerMustReturnParametersAmmountTo(1);
		byte[] returnBm = makeSimpleRequest("makeReqestAndEualuateAnswer", cmd);
		if (!checkTwoBmForEqual(returnBm, bmTrue))
			throw new Exception("makeReqestAndEualuateAnswer: Command send failure! cmdr=" + cmd);
	}

	/**
	 * Builds "Add", then each argument after a tab, then a tab and the sign. For example, args
	 * {"x","y"} with sign "s" give "Add\tx\ty\ts\r". A null sign is replaced by
	 * FOREX_COMMAND_SIGNING_NONE, and null args are rejected before anything is sent.
	 */
	public String fxAddSend(String[] args, String sign) throws Exception {
		if (args == null) {
			throw new Exception("Specified arguments is null.");
		}
		StringBuffer sb = new StringBuffer();
		sb.append("Add");
		for (int i = 0; i < args.length; i++) {
			sb.append("\t");
			sb.append(args[i]);
		}
		sb.append("\t");
		if (sign == null) {
			sb.append(FOREX_COMMAND_SIGNING_NONE);
		} else {
			sb.append(sign);
		}
		sb.append("\r");
		setServerMustReturnParametersAmmountTo(1);
		return new String(makeSimpleRequest("request_fxAdd", sb.toString()));
	}

	/**
	 * Shows the target as host:port, writing "null" when no host is set.
	 */
	@Override
	public String toString() {
		return (sHost == null ? "null" : sHost) + ":" + String.valueOf(iPort);
	}

}
