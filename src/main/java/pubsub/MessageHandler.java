/*
 * Callback interface receiving one AbstractMessage per handleMessage call.
 */
package pubsub;

import pubsub.msg.AbstractMessage;

public interface MessageHandler {
  
  public void handleMessage(AbstractMessage m);
  
}
