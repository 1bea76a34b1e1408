/*
 * Callback interface receiving an untyped Object through handleMessage.
 */
package pubsub;

public interface MessengerListener {
  
  public void handleMessage(Object m);

}
