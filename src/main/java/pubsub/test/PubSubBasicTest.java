/*
 * Starts three brokers on local ports and connects a and b to c. It subscribes c to "hello",
 * installs printing handlers on b and c, and then publishes four text messages on "hello" from all
 * three brokers.
 */
package pubsub.test;

import pubsub.Broker;
import pubsub.MessageHandler;
import pubsub.msg.AbstractMessage;
import pubsub.msg.Subscription;
import pubsub.msg.TextMessage;

public class PubSubBasicTest {

	public static void main(String[] args) throws Exception {
		Broker a = new Broker(20000);
		Broker b = new Broker(20001);
		Broker c = new Broker(20002);
		
		a.connect(c.getLocalAddr());
		b.connect(c.getLocalAddr());
		// The pause lets both connections form before c subscribes.
		Thread.sleep(1000);
		c.subscribe(new Subscription("hello"));
		
		b.setMessageHandler(new MessageHandler(){

			@Override
			public void handleMessage(AbstractMessage msg) {
				// The cast holds because every message published here is a TextMessage.
				System.err.println("b receives:"+msg.getID()+":"+((TextMessage)msg).getContent());
				
			}});
		c.setMessageHandler(new MessageHandler(){

			@Override
			public void handleMessage(AbstractMessage msg) {
				System.err.println("c receives:"+msg.getID()+":"+((TextMessage)msg).getContent());
				
			}});
		// This pause separates the subscription and handler setup from the first publish.
		Thread.sleep(1000);
		a.publish(new TextMessage("hello","hello1"));
		a.publish(new TextMessage("hello","hello2"));
		b.publish(new TextMessage("hello","hellofromb"));
		c.publish(new TextMessage("hello","hellofromc"));
		 

	}

}
