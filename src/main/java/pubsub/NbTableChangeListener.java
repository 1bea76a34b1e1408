/*
 * Parameterless callback; its single method carries no details of the update.
 */
package pubsub;

public interface NbTableChangeListener {
	void onNbTableUpdated();
}
