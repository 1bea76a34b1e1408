/*
 * Starts real brokers on fixed localhost ports and links them over sockets, then checks delivery,
 * filtering and listener calls. Sleeps and latches wait for the asynchronous link handshakes and
 * the spreading of subscriptions. Each test uses its own port range because brokers from earlier
 * tests keep listening.
 */
package pubsub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import pubsub.filter.Filter;
import pubsub.msg.AbstractMessage;
import pubsub.msg.Subscription;
import pubsub.msg.TextMessage;

public class BrokerTest {

	// what the broker's handler gets
	private static BlockingQueue<AbstractMessage> received(Broker b) {
		// Setting a handler replaces the broker's earlier one, so only the latest queue is fed.
		final BlockingQueue<AbstractMessage> q = new LinkedBlockingQueue<AbstractMessage>();
		b.setMessageHandler(new MessageHandler() {
			@Override
			public void handleMessage(AbstractMessage m) {
				q.add(m);
			}
		});
		return q;
	}

	// brokers a, b and c on port, port + 1 and port + 2, linked a-b-c, with c subscribed to "hello"
	public static Broker[] chain(int port) throws IOException {
		Broker a = new Broker(port);
		Broker b = new Broker(port + 1);
		Broker c = new Broker(port + 2);
		a.connect(b.getLocalAddr());
		b.connect(c.getLocalAddr());
		// Whether this runs before or after b learns c's address, the subscription still reaches b
		// and a. It is either sent in the handshake or passed on when added.
		c.subscribe(new Subscription("hello"));
		return new Broker[] { a, b, c };
	}

	@Test
	public void deliversOverTwoHopsToEachSubscriberOnce() throws Exception {
		Broker[] abc = chain(21000);
		Broker a = abc[0], b = abc[1], c = abc[2];
		a.subscribe(new Subscription("hello"));
		BlockingQueue<AbstractMessage> atA = received(a), atB = received(b), atC = received(c);
		// Waits for a's subscription to spread to b and c.
		Thread.sleep(500);

		// a holds its own subscription and c's, which is reached through b, so the message goes to
		// a's handler and to b. b forwards it only to c, not back to a. c hands it to its handler
		// and does not send it back to b. The "other" message matches no subscription.
		a.publish(new TextMessage("hello", "hello1"));
		a.publish(new TextMessage("other", "other1"));
		Thread.sleep(500);
		assertEquals(1, atA.size());
		assertEquals(0, atB.size());
		assertEquals("hello1", ((TextMessage) atC.poll()).getContent());
		assertTrue(atC.isEmpty());
	}

	@Test
	public void filtersCompareTheMessagesValues() throws Exception {
		Broker p = new Broker(21010);
		Broker gt = new Broker(21011);
		Broker lt = new Broker(21012);
		Broker eq = new Broker(21013);
		// Subscribing before connecting means the handshake sends each filter to p.
		gt.subscribe(new Subscription("quote", new Filter(Filter.GT, "price", 10)));
		lt.subscribe(new Subscription("quote", new Filter(Filter.LT, "price", 10)));
		eq.subscribe(new Subscription("quote", new Filter(Filter.EQUALS, "price", 12)));
		p.connect(gt.getLocalAddr());
		p.connect(lt.getLocalAddr());
		p.connect(eq.getLocalAddr());
		BlockingQueue<AbstractMessage> atGt = received(gt), atLt = received(lt), atEq = received(eq);
		Thread.sleep(500);

		// With 12, gt and eq match; with 7, only lt matches. The assertions expect the message
		// without a price to reach no subscriber.
		for (Integer price : new Integer[] { 12, 7, null }) {
			TextMessage m = new TextMessage("quote", "price " + price);
			if (price != null) {
				m.set("price", price);
			}
			p.publish(m);
		}
		Thread.sleep(500);
		assertEquals("[12]", prices(atGt));
		assertEquals("[7]", prices(atLt));
		assertEquals("[12]", prices(atEq));
	}

	private static String prices(BlockingQueue<AbstractMessage> q) {
		// Lists the "price" values in arrival order, for example "[12]".
		List<Object> prices = new ArrayList<Object>();
		for (AbstractMessage m : q) {
			prices.add(m.get("price"));
		}
		return prices.toString();
	}

	@Test
	public void listenersFireOnLinkAndSubscription() throws Exception {
		Broker a = new Broker(21020);
		Broker b = new Broker(21021);
		// Each broker reports once at construction, before these listeners exist. Both counts
		// therefore come from later events: one neighbour update at each end of the link, then b's
		// subscribe and a's addRoute when the subscription arrives.
		final CountDownLatch nbUpdates = new CountDownLatch(2);
		final CountDownLatch routeUpdates = new CountDownLatch(2);
		for (Broker x : new Broker[] { a, b }) {
			x.addNbTableChangeListener(new NbTableChangeListener() {
				@Override
				public void onNbTableUpdated() {
					nbUpdates.countDown();
				}
			});
			x.addRouteTableChangeListener(new RouteTableChangeListener() {
				@Override
				public void onRouteTableUpdated() {
					routeUpdates.countDown();
				}
			});
		}

		a.connect(b.getLocalAddr());
		assertTrue(nbUpdates.await(5, TimeUnit.SECONDS));
		b.subscribe(new Subscription("hello"));
		assertTrue(routeUpdates.await(5, TimeUnit.SECONDS));
	}

}
