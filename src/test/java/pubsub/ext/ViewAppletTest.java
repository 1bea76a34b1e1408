package pubsub.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.Frame;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

import javax.swing.JFrame;

import org.junit.Test;

import pubsub.Broker;
import pubsub.BrokerTest;
import pubsub.msg.Subscription;
import pubsub.msg.TextMessage;

// needs an X display (xvfb-run)
public class ViewAppletTest {

	@Test
	public void showsEachBrokerAndAMovingLabelForEachPath() throws Exception {
		ReportingTest.startReporterServer();
		Broker[] abc = BrokerTest.chain(23000);
		// x-a-b-c with d on b too and subscribed: x's path branches two brokers after it
		Broker x = new Broker(23003), d = new Broker(23004);
		x.connect(abc[0].getLocalAddr());
		d.connect(abc[1].getLocalAddr());
		d.subscribe(new Subscription("hello"));
		// a neighbour of a that never reports, as a broker started without the server
		ObjectOutputStream silent = new ObjectOutputStream(new Socket("localhost", 23000).getOutputStream());
		silent.writeObject(new InetSocketAddress("localhost", 23009));
		silent.flush();
		Thread.sleep(500);
		// two paths each: b-c and b-d, x-a-b-c and x-a-b-d
		abc[1].publish(new TextMessage("hello", "hellofromb"));
		x.publish(new TextMessage("hello", "hellofromx"));
		Thread.sleep(500);

		ViewAppletFrame.main(new String[0]);
		ViewApplet viewer = (ViewApplet) ((JFrame) Frame.getFrames()[0]).getContentPane().getComponent(0);
		// Polls up to 50 × 100 ms = 5 s for the viewer's first query result.
		for (int i = 0; i < 50 && viewer.msgLabels.length == 0; i++) {
			Thread.sleep(100);
		}
		// One label per reporting broker. The silent neighbour gets none.
		assertEquals(((Map) viewer.response.get("network")).keySet(), viewer.labels.keySet());
		assertEquals(4, viewer.msgLabels.length);
		// after the first update, as the window does: lines to a neighbour that has no label
		synchronized (viewer.lock) {
			viewer.paint(new BufferedImage(viewer.width, viewer.height, BufferedImage.TYPE_INT_RGB).getGraphics());
		}
		// A label that has moved after 300 ms shows the animation is running.
		Point before = viewer.msgLabels[0].getLocation();
		Thread.sleep(300);
		assertNotEquals(before, viewer.msgLabels[0].getLocation());
	}

}
