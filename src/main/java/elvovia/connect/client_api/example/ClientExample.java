/*
 * Runs an interactive console client. It builds a ConnectionClientAPI whose status callbacks print
 * their own names, registers one sink that drains a shared list of typed lines, and then connects
 * using the five command-line arguments. The main thread reads standard input. Lines that name a
 * library action either call that action directly or register a one-off account-management sink.
 * Every other non-blank line is queued in pending until the library collects it through
 * getCommands. End of input shuts the session down and exits.
 */
package elvovia.connect.client_api.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

import elvovia.connect.acc_managment.ChangePassword;
import elvovia.connect.acc_managment.GetLastPassChangeTime;
import elvovia.connect.client_api.ConnectionClientAPI;
import elvovia.connect.client_api.interf.IGetPassLastChangeTimeInterface;
import elvovia.connect.client_api.interf.INetworkStatusInterface;
import elvovia.connect.client_api.interf.IPasswordChangeStatusInterface;
import elvovia.connect.client_api.interf.ISimpleNetworkInterface;

/**
 * Opens a session with arguments TYPE HOST PORT LOGIN PASSWORD and sends each line typed on
 * standard input as one command; passwd OLD NEW, lastchange, compat on|off, suspend and resume
 * call the library instead.
 */
public class ClientExample {

	public static void main(String[] args) throws Exception {
		// All five positional arguments are required, and exit code 2 reports wrong usage before
		// any connection is attempted.
		if (args.length != 5) {
			System.err.println("usage: ClientExample TYPE HOST PORT LOGIN PASSWORD");
			System.exit(2);
		}
		final ConnectionClientAPI api = new ConnectionClientAPI(new INetworkStatusInterface() {
			public void connectionEstablished() { System.out.println("connectionEstablished"); }
			public void networkActivity() { System.out.println("networkActivity"); }
			public void wrongCredentials() { System.out.println("wrongCredentials"); }
			public void serverRefusedConnection(String payload) { System.out.println("serverRefusedConnection " + payload); }
			public void disconnectedFromServer() { System.out.println("disconnectedFromServer"); }
			public void serverAcceptedCredentials() { System.out.println("serverAcceptedCredentials"); }
			public void connectionSuspended() { System.out.println("connectionSuspended"); }
			public void connectionResumed() { System.out.println("connectionResumed"); }
		});
		// The reading thread adds lines to this list and the thread calling getCommands takes them
		// out, so every access synchronizes on the list itself.
		final ArrayList<byte[]> pending = new ArrayList<byte[]>();
		api.assignSink(new ISimpleNetworkInterface() {
			public byte[][] getCommands() {
				synchronized (pending) {
					// Copying and clearing under one lock means a line added concurrently is
					// either returned now or kept for the next call, and is never lost or handed
					// out twice.
					byte[][] ret = pending.toArray(new byte[0][]);
					pending.clear();
					return ret;
				}
			}

			public void reciveAnswers(byte[][] data) {
				for (byte[] answer : data)
					System.out.println("answer: " + new String(answer));
			}
		});
		// The arguments map in the order LOGIN, PASSWORD, HOST, TYPE, PORT. TYPE.valueOf throws
		// for a name that is not a TYPE constant, and parseInt throws for a non-numeric port.
		api.assignNewConnectCredentials(args[3], args[4], args[1], ConnectionClientAPI.TYPE.valueOf(args[0]),
				Integer.parseInt(args[2]), 30000, 30000, 10);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String command = line.trim();
			// words[0] is checked together with the length, so a passwd with the wrong number of
			// words falls through the other branches and is sent to the server as an ordinary
			// command.
			String[] words = command.split(" ");
			if (words[0].equals("passwd") && words.length == 3) {
				api.assignSink(new ChangePassword(words[1], words[2], new IPasswordChangeStatusInterface() {
					public void PasswordChangeSuccessful() { System.out.println("password changed"); }
					public void PasswordChangeFailed(String reason) { System.out.println("password not changed: " + reason); }
				}, api));
			} else if (command.equals("lastchange")) {
				api.assignSink(new GetLastPassChangeTime(new IGetPassLastChangeTimeInterface() {
					public void getIsSuccessful(Date last_change) { System.out.println("last password change: " + last_change); }
					public void getIsFailed(String reason) { System.out.println("last password change unknown: " + reason); }
				}, api));
			} else if (command.equals("compat on") || command.equals("compat off")) {
				api.turnCompatibleMode(command.equals("compat on"));
			} else if (command.equals("suspend")) {
				api.suspend();
			} else if (command.equals("resume")) {
				api.resume();
			} else if (!line.isEmpty()) {
				synchronized (pending) {
					pending.add((line + "\r").getBytes());
				}
			}
		}
		api.shutdown();
		System.exit(0);
	}
}
