package pubsub.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.Frame;
import java.awt.Point;
import java.util.Map;

import javax.swing.JFrame;

import org.junit.Test;

import pubsub.Broker;
import pubsub.BrokerTest;
import pubsub.msg.TextMessage;

// needs an X display (xvfb-run)
public class ViewAppletTest {

	@Test
	public void showsEachBrokerAndAMovingLabelForEachPath() throws Exception {
		ReportingTest.startReporterServer();
		Broker[] abc = BrokerTest.chain(23000);
		Thread.sleep(500);
		// two paths: a-b-c and b-c
		abc[0].publish(new TextMessage("hello", "hello1"));
		abc[1].publish(new TextMessage("hello", "hellofromb"));
		Thread.sleep(500);

		ViewAppletFrame.main(new String[0]);
		ViewApplet viewer = (ViewApplet) ((JFrame) Frame.getFrames()[0]).getContentPane().getComponent(0);
		for (int i = 0; i < 50 && viewer.msgLabels.length == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(((Map) viewer.response.get("network")).keySet(), viewer.labels.keySet());
		assertEquals(2, viewer.msgLabels.length);
		Point before = viewer.msgLabels[0].getLocation();
		Thread.sleep(300);
		assertNotEquals(before, viewer.msgLabels[0].getLocation());
	}

}
