/*
 * Carries a topic, an ID that the publishing broker assigns, and named values that filters test.
 * The whole object is serialized when a broker sends it to a neighbour.
 */
package pubsub.msg;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String topic;
	/**
	 * Stays null until publish calls setID.
	 */
	private String id;
	// the values a Filter tests
	private Map<String, Object> values = new HashMap<String, Object>();

	public AbstractMessage(String topic) {
		super();
		this.topic = topic;
	}

	public String getTopic() {
		return topic;
	}

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public Object get(String key) {
		return values.get(key);
	}

	public void set(String key, Object value) {
		values.put(key, value);
	}

}
