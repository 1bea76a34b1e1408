/*
 * Parameterless callback onRouteTableUpdated, passing no details of what changed.
 */
package pubsub;

public interface RouteTableChangeListener {
	void onRouteTableUpdated();
}
