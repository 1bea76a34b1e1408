/*
 * Singleton client that opens one socket to a report server when first built and writes tagged
 * reports over a single object stream. Each report is a UTF tag, then the sender address and its
 * payload, flushed at once. Both send methods are synchronized, so reports from different threads
 * are not interleaved on the stream.
 */
package pubsub.ext;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import pubsub.BrokerRef;

public class Reporter {


	private static Reporter instance = null;

	private String serverAddr = "localhost";
	private int serverPort = 30000;

	private Socket soc;
	private ObjectOutputStream os;

	private Reporter() {

        try {
			soc = new Socket(serverAddr, serverPort);
            os = new ObjectOutputStream(soc.getOutputStream());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		instance = this;
	}

	public static Reporter getInstance() {
		if (instance == null)
			instance = new Reporter();
		return instance;
	}

	public synchronized void notifyNbChanged(InetSocketAddress myAddr, BrokerRef[] nbSet) {

		try {
			os.writeUTF("nbChanged");
			os.writeObject(myAddr);
			os.writeObject(nbSet);
			os.flush();
			System.out.println("notify nb changed:" + myAddr);
		} catch (RuntimeException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * The message ID goes out with writeUTF, matching the server's readUTF rather than readObject.
	 */
	public synchronized void notifyMsgReceived(InetSocketAddress myAddr, String msgID) {
		try {
			os.writeUTF("msgReceived");
			os.writeObject(myAddr);
			os.writeUTF(msgID);
			os.flush();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
