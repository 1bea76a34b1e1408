package pubsub;

import java.io.Serializable;
import java.net.InetSocketAddress;

// A reference to a broker: the address it listens on. The link to it stays with the broker that holds the reference.
public class BrokerRef implements Serializable {

	private static final long serialVersionUID = 1L;

	InetSocketAddress address;
	/**
	 * Transient: a serialized BrokerRef carries only the address, not the link.
	 */
	transient Messenger messenger;

	public InetSocketAddress getAddress() {
		return address;
	}

}
