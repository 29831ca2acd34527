/*
 * Opens a TLS socket with host-name verification, then reads each reply until an expected number
 * of newline-terminated parameters has arrived or the server stays silent too long. createSockets
 * sets the streams that both request methods write to and read from. makeSimpleRequest sends one
 * string, and makeRequests sends several byte arrays under a single flush. Both add up '\n' bytes
 * per read block against iMaxIndexReqParams and restart the idle timer on blocks that contain one.
 * In compatible mode, makeRequests also strips a leading "w\r\n" from a block.
 */
package elvovia.connect.raw;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ConnectHandler2SSL  extends ConnectHandler2 {
	
	@Override
	protected void createSockets() throws Exception{
		SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    	SSLSocket sslsocketServer = (SSLSocket) sslSocketFactory.createSocket(sHost, iPort);
    	// the server's certificate must be issued for the host name connected to
    	SSLParameters sslParameters = sslsocketServer.getSSLParameters();
    	// If the host name does not match, the handshake throws, and the exception propagates out
    	// of createSockets.
    	sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
    	sslsocketServer.setSSLParameters(sslParameters);
    	socketServer = sslsocketServer;
    	osServer = socketServer.getOutputStream();
    	isServer = socketServer.getInputStream();
    	// Starting the handshake here makes certificate or protocol errors appear at connect time,
    	// and printSocketInfo then sees the negotiated session.
    	sslsocketServer.startHandshake();
    	printSocketInfo(sslsocketServer);
	}
	
	/**
	 * Diagnostics only: prints socket and session properties to standard output.
	 */
	private void printSocketInfo(SSLSocket s) {
        System.out.println("Socket class: "+s.getClass());
        System.out.println("   Remote address = "
                +s.getInetAddress().toString());
        System.out.println("   Remote port = "+s.getPort());
        System.out.println("   Local socket address = "
                +s.getLocalSocketAddress().toString());
        System.out.println("   Local address = "
                +s.getLocalAddress().toString());
        System.out.println("   Local port = "+s.getLocalPort());
        System.out.println("   Need client authentication = "
                +s.getNeedClientAuth());
        printSM("EnabledCipherSuites", s.getEnabledCipherSuites());
        printSM("EnabledProtocols", s.getEnabledProtocols());
        System.out.println("   Enable Session Creation = "
                +s.getEnableSessionCreation());
        System.out.println("   Use Client Mod = "
                +s.getUseClientMode());
        System.out.println("   Want Client Auth = "
                +s.getWantClientAuth());

        SSLSession ss = s.getSession();
        System.out.println("SSLSession:");
        System.out.println("   Cipher suite = "+ss.getCipherSuite());
        System.out.println("   Protocol = "+ss.getProtocol());
        System.out.println("   isValid = "+ss.isValid());
    }

    private void printSM(String title, String[] values) {
        System.out.println("   "+title+":");
        for (String s: values) {
            System.out.println("      "+s);
        }
    }
    
    
    @Override
    protected byte[] makeSimpleRequest(String sOperationName, String sRequest) throws Exception{
    	osServer.write(sRequest.getBytes());
    	osServer.flush();
    	
    	// The whole reply collects here, including blocks that contain no newline.
    	ByteArrayOutputStream out=new ByteArrayOutputStream();
    	long lTimeSearch=System.currentTimeMillis();
    	int iState=0;
    	int iIndexReqParams=0; // Ammount of arrived command(s)
    	int iBytes_recived=0;
    	byte bmBlock[]=new byte[512];
    	
    	while (iState != SESSION_EOF_REACHED && iState != SESSION_TIME_OUT) {
    		int iAmmount = isServer.read(bmBlock);
			if (iAmmount > 0) {
				// A result of -1 is treated as no newline in this block.
				int iEOFReqBytesAmmount = CheckForBytesAmmountInByteArray(bmBlock, iAmmount, 0, (byte) '\n');
				if (iEOFReqBytesAmmount != -1) {
					iIndexReqParams += iEOFReqBytesAmmount;
					if (bDebugOn) {
						System.out.println(sSelfName+": Parameter(s)=" + iIndexReqParams + " Server have returned.");
					}

					// Reading stops once the newline total reaches iMaxIndexReqParams. With a
					// limit of 3, blocks holding 2 newlines and then 1 end the loop after the
					// second block; any bytes after that last newline are kept.
					if (iMaxIndexReqParams <= iIndexReqParams) {
						iState = SESSION_EOF_REACHED;
						if (bDebugOn) {
							System.out.println(sSelfName+": Session EOF REACHED!");
						}
					}
					out.write(bmBlock, 0, iAmmount);
					iBytes_recived+=iAmmount;
					// The idle timer restarts only on blocks that contain a newline, so a long run
					// of data with no newline can still time out.
					lTimeSearch = System.currentTimeMillis();
				}
				else
				{
					out.write(bmBlock, 0, iAmmount);
				}
			} else {
				// The time limit counts from the last block with a newline, or from the start if
				// no such block has arrived.
				if (System.currentTimeMillis() > lTimeSearch + lServerWaitTimeOut) {
					iState = SESSION_TIME_OUT;
					if (bDebugOn) {
						System.out.println(sSelfName+": [" + new Date().toString() + "] Session="
								+ sOperationName + " time out occured. req="  +
										sRequest+
										" bytes recived for client="+iBytes_recived);
					}
					// A time-out ends the call with an exception, so the partial data in out is
					// discarded.
					throw new Exception("Session=" + sOperationName
							+ " time out occured. req="  +
							sRequest+
							" bytes recived for client="+iBytes_recived);
				}
				try {
					// An interrupt during the pause is swallowed and polling continues.
					Thread.sleep(iVeryQuickPause);
				} catch (InterruptedException e) {

				}
			}
    	}//end of while
    	
    	return out.toByteArray();
    }
    
    @Override
    protected byte[] makeRequests(String sOperationName, byte[][] bmsRequest) throws Exception{

    	// All arrays are written before one flush. If the outer array is empty nothing is sent,
    	// but the method still waits for a reply.
    	for(byte[] bm:bmsRequest){
    		osServer.write(bm);
    	}
    	osServer.flush();

    	ByteArrayOutputStream out=new ByteArrayOutputStream();
    	long lTimeSearch=System.currentTimeMillis();
    	int iState=0;
    	int iIndexReqParams=0; // Ammount of arrived command(s)
    	byte[] bmBlock=new byte[512];
    	int iBytes_recived=0;

    	while (iState != SESSION_EOF_REACHED && iState != SESSION_TIME_OUT) {
    		int iAmmount = isServer.read(bmBlock);
			// in compatible mode a leading "w\r\n" is stripped from the block
			if(bCompatibleMode){
				if(iAmmount>=3 &&
						bmBlock[0]=='w' &&
						bmBlock[1]=='\r' &&
						bmBlock[2]=='\n'
				  ){
					// For example, a 10-byte block that starts with "w\r\n" becomes 7 bytes
					// shifted to index 0. A block of exactly those 3 bytes becomes 0 bytes and is
					// handled as an empty read.
					iAmmount-=3;
					if(iAmmount > 0){
						System.arraycopy(bmBlock, 3, bmBlock, 0, iAmmount);
					}
				}
			}
			if (iAmmount > 0) {
				// Counting runs after stripping, so the newline in a removed "w\r\n" is not
				// counted.
				int iEOFReqBytesAmmount = CheckForBytesAmmountInByteArray(bmBlock, iAmmount, 0, (byte) '\n');
				if (iEOFReqBytesAmmount != -1) {
					iIndexReqParams += iEOFReqBytesAmmount;
					if (bDebugOn) {
						System.out.println(sSelfName+": Parameter(s)=" + iIndexReqParams + " Server have returned.");
					}

					if (iMaxIndexReqParams <= iIndexReqParams) {
						iState = SESSION_EOF_REACHED;
						if (bDebugOn) {
							System.out.println(sSelfName+": Session EOF REACHED!");
						}
					}
					out.write(bmBlock, 0, iAmmount);
					iBytes_recived+=iAmmount;
					lTimeSearch = System.currentTimeMillis();
				}
				else
				{
					out.write(bmBlock, 0, iAmmount);
				}
			} else {
				// Unlike makeSimpleRequest, this message leaves out the request bytes.
				if (System.currentTimeMillis() > lTimeSearch + lServerWaitTimeOut) {
					iState = SESSION_TIME_OUT;
					if (bDebugOn) {
						System.out.println(sSelfName+": [" + new Date().toString() + "] Session="
								+ sOperationName + " time out occured. bytes recived for client="+iBytes_recived);
					}
					throw new Exception("Session=" + sOperationName
							+ " time out occured. bytes recived for client="+iBytes_recived);
				}
				try {
					Thread.sleep(iVeryQuickPause);
				} catch (InterruptedException e) {

				}
			}
    	}//end of while
    	// The result is every block received, concatenated in arrival order.
    	return out.toByteArray();
    }
    
    
}
