/*
 * Opens one connection to localhost port 30000 when constructed and keeps both object streams for
 * later use. Each queryResult call sends the text "query" and reads back one serialized Map. If
 * the connection fails, the streams stay unset, so isConnected is false and queryResult returns
 * null.
 */
package pubsub.ext;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Map;

// Asks the ReporterServer what the brokers reported: the network and the paths of the messages.
public class NetQuery {

	private String serverAddr = "localhost";
	private int serverPort = 30000;

	private ObjectOutputStream os;
	private ObjectInputStream is;

	public NetQuery() {
		try {
			Socket soc = new Socket(serverAddr, serverPort);
			os = new ObjectOutputStream(soc.getOutputStream());
			// The header must be flushed before the input stream is opened, because that
			// constructor blocks until the peer's header arrives; otherwise both ends could wait
			// on each other.
			os.flush();
			is = new ObjectInputStream(soc.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean isConnected() {
		// The input stream is assigned last, so it is non-null only when the whole setup
		// succeeded.
		return is != null;
	}

	public Map queryResult() {
		if (!isConnected()) {
			return null;
		}
		try {
			os.writeUTF("query");
			os.flush();
			return (Map) is.readObject();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

}
