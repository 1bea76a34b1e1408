package pubsub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import pubsub.ext.Reporter;
import pubsub.msg.AbstractMessage;
import pubsub.msg.Subscription;

/**
 * A node of the network: it links to neighbour brokers, keeps the route table of known
 * subscriptions, hands matching messages to its handler and forwards them to the neighbours that
 * lead to a matching subscription.
 */
public class Broker {

	private InetSocketAddress localAddr;
	private ServerSocket serSoc;
	private MessageHandler handler = null;
	private int nextID = 0;

	// the neighbour table
	private Vector<BrokerRef> neighbours = new Vector<BrokerRef>();
	// the route table: each subscription known, by ID, and the neighbour it is reached through (null for this broker's own)
	private Map<String, Subscription> subscriptions = new HashMap<String, Subscription>();
	private Map<String, BrokerRef> routes = new HashMap<String, BrokerRef>();

	private Vector<NbTableChangeListener> nbListeners = new Vector<NbTableChangeListener>();
	private Vector<RouteTableChangeListener> routeListeners = new Vector<RouteTableChangeListener>();

	public Broker(int port) throws IOException {
		localAddr = new InetSocketAddress("localhost", port);
		// Listens only on the address "localhost" resolves to, with up to 50 pending connections.
		serSoc = new ServerSocket(port, 50, localAddr.getAddress());

		addNbTableChangeListener(new NbTableChangeListener() {
			@Override
			public void onNbTableUpdated() {
				Reporter.getInstance().notifyNbChanged(localAddr, neighbours.toArray(new BrokerRef[0]));
			}
		});
		// report once at the start, so that a broker with no links yet is known too
		nbTableUpdated();

		// Accepts links for the broker's lifetime. A failed accept or handshake is printed and the
		// loop goes on.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						link(serSoc.accept());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	public InetSocketAddress getLocalAddr() {
		return localAddr;
	}

	public void connect(InetSocketAddress addr) throws IOException {
		link(new Socket(addr.getHostString(), addr.getPort()));
	}

	// both ends of a link first send the address they listen on
	private void link(Socket socket) throws IOException {
		final BrokerRef nb = new BrokerRef();
		nb.messenger = new Messenger(socket, new MessengerListener() {
			@Override
			public void handleMessage(Object m) {
				receive(nb, m);
			}
		});
		// The address is sent before the reader starts, so it is always the first object the peer
		// reads on this link.
		nb.messenger.send(localAddr);
		nb.messenger.start();
	}

	/**
	 * Synchronized because each link's Messenger thread calls this, as do publish and subscribe.
	 * The tables change under one lock.
	 */
	private synchronized void receive(BrokerRef from, Object m) {
		if (m instanceof InetSocketAddress) {
			from.address = (InetSocketAddress) m;
			neighbours.add(from);
			// The new neighbour learns every route known so far. Later ones reach it through
			// addRoute.
			for (Subscription sub : subscriptions.values()) {
				from.messenger.send(sub);
			}
			nbTableUpdated();
		} else if (m instanceof Subscription) {
			addRoute((Subscription) m, from);
		} else {
			route((AbstractMessage) m, from);
		}
	}

	// an ID unique across the network (the brokers listen on localhost, each on its own port) and without '_'
	private String nextID() {
		// For example, the third ID taken on port 21000 is "21000-2".
		return localAddr.getPort() + "-" + nextID++;
	}

	public synchronized void subscribe(Subscription sub) {
		sub.setID(nextID());
		addRoute(sub, null);
	}

	// keeps a subscription reached through nb and passes it to the other neighbours
	private void addRoute(Subscription sub, BrokerRef nb) {
		// A subscription that comes back over another path is neither stored twice nor passed on
		// again.
		if (subscriptions.containsKey(sub.getID())) {
			return;
		}
		subscriptions.put(sub.getID(), sub);
		routes.put(sub.getID(), nb);
		for (BrokerRef n : neighbours) {
			if (n != nb) {
				n.messenger.send(sub);
			}
		}
		for (RouteTableChangeListener l : routeListeners) {
			l.onRouteTableUpdated();
		}
	}

	public synchronized void setMessageHandler(MessageHandler handler) {
		this.handler = handler;
	}

	public synchronized void publish(AbstractMessage m) {
		m.setID(nextID());
		route(m, null);
	}

	// hands the message to the handler when an own subscription matches, and to each other neighbour that leads to one
	private void route(AbstractMessage m, BrokerRef from) {
		Reporter.getInstance().notifyMsgReceived(localAddr, m.getID());
		// A set, so a neighbour leading to several matching subscriptions gets the message once. A
		// null entry stands for this broker's own subscriptions.
		Set<BrokerRef> to = new LinkedHashSet<BrokerRef>();
		for (Map.Entry<String, Subscription> en : subscriptions.entrySet()) {
			Subscription sub = en.getValue();
			// A null filter matches every message of the topic.
			if (sub.getTopic().equals(m.getTopic()) && (sub.getFilter() == null || sub.getFilter().eval(m))) {
				to.add(routes.get(en.getKey()));
			}
		}
		// Removing null reports whether an own subscription matched, so the handler is called at
		// most once. The null is removed even when no handler is set.
		if (to.remove(null) && handler != null) {
			handler.handleMessage(m);
		}
		// Never sent back to the neighbour it came from. For a local publish, from is null and was
		// already removed.
		to.remove(from);
		for (BrokerRef nb : to) {
			nb.messenger.send(m);
		}
	}

	public void addNbTableChangeListener(NbTableChangeListener l) {
		nbListeners.add(l);
	}

	public void addRouteTableChangeListener(RouteTableChangeListener l) {
		routeListeners.add(l);
	}

	private void nbTableUpdated() {
		for (NbTableChangeListener l : nbListeners) {
			l.onNbTableUpdated();
		}
	}

}
