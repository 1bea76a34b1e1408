/*
 * Runs a ReporterServer in this JVM, builds the a-b-c chain and publishes from b. It then checks
 * through NetQuery that the server maps each broker address to its reported neighbours. It also
 * checks that each message ID maps to the brokers that reported it, in order.
 */
package pubsub.ext;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import pubsub.Broker;
import pubsub.BrokerRef;
import pubsub.BrokerTest;
import pubsub.msg.TextMessage;

public class ReportingTest {

	// a ReporterServer in this JVM, started before the first broker so that the Reporter connects to it
	static void startReporterServer() throws InterruptedException {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ReporterServer.main(new String[0]);
			}
		}).start();
		// Gives the server time to start listening before any broker is created.
		Thread.sleep(500);
	}

	@Test
	public void queryAnswersTheReportedNeighboursAndMessagePaths() throws Exception {
		startReporterServer();
		Broker[] abc = BrokerTest.chain(22000);
		Broker a = abc[0], b = abc[1], c = abc[2];
		Thread.sleep(500);
		TextMessage m = new TextMessage("hello", "hello1");
		// b routes the message only toward c, where the subscription is, so b reports it first and
		// c second, while a never sees it.
		b.publish(m);
		Thread.sleep(500);

		Map response = new NetQuery().queryResult();
		Map<InetSocketAddress, BrokerRef[]> network = (Map<InetSocketAddress, BrokerRef[]>) response.get("network");
		assertEquals(addresses(b), neighbours(network.get(a.getLocalAddr())));
		assertEquals(addresses(a, c), neighbours(network.get(b.getLocalAddr())));
		assertEquals(addresses(b), neighbours(network.get(c.getLocalAddr())));
		Map<String, Collection> messages = (Map<String, Collection>) response.get("messages");
		// publish set the ID on m itself, so it can be looked up here.
		assertEquals(Arrays.asList(b.getLocalAddr(), c.getLocalAddr()), new ArrayList(messages.get(m.getID())));
	}

	private static Set<InetSocketAddress> addresses(Broker... brokers) {
		// Neighbours are compared as sets because their order depends on which handshake finished
		// first.
		Set<InetSocketAddress> set = new HashSet<InetSocketAddress>();
		for (Broker b : brokers) {
			set.add(b.getLocalAddr());
		}
		return set;
	}

	private static Set<InetSocketAddress> neighbours(BrokerRef[] refs) {
		Set<InetSocketAddress> set = new HashSet<InetSocketAddress>();
		for (BrokerRef ref : refs) {
			set.add(ref.getAddress());
		}
		return set;
	}

}
