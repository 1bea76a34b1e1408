package pubsub;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

// The transport of a link between two brokers: it sends objects over the socket and hands each object it reads to its listener.
public class Messenger extends Thread {

	private ObjectOutputStream os;
	private ObjectInputStream is;
	private MessengerListener listener;

	public Messenger(Socket socket, MessengerListener listener) throws IOException {
		this.listener = listener;
		os = new ObjectOutputStream(socket.getOutputStream());
		// The header is flushed before the input stream is opened, because that constructor blocks
		// until the peer's header arrives. Both ends build their streams in this order.
		os.flush();
		is = new ObjectInputStream(socket.getInputStream());
	}

	public synchronized void send(Object m) {
		try {
			os.writeObject(m);
			os.flush();
			// Reset forgets what was written, so an object sent again is written in full, not as a
			// back-reference.
			os.reset();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		try {
			while (true) {
				listener.handleMessage(is.readObject());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

}
