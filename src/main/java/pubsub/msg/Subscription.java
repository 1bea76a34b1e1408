/*
 * Names a topic a subscriber wants, with an optional Filter and an id assigned afterwards through
 * setID. equals needs the same topic and either equal filters or both filters null. hashCode uses
 * the topic alone, and equivalentTo ignores the filter.
 */
package pubsub.msg;

import java.io.Serializable;
import java.util.Objects;

import pubsub.filter.Filter;

public class Subscription implements Serializable {
	
	private String topic;
	private String id;
	private Filter filter=null;
	private static final long serialVersionUID = -873133137295006708L;
	

	public Subscription(String topic) {
		super();
		this.topic = topic;
	}
	
	public Subscription(String topic,Filter filter){
		super();
		this.filter = filter;
		this.topic=topic;
	}

	public String getTopic() {
		return topic;
	}
	
	/**
	 * Filter and id are ignored, so a filtered and an unfiltered subscription on one topic are
	 * equivalent. Two null topics also count as equivalent.
	 */
	public boolean equivalentTo(Subscription sub){
		if(Objects.equals(this.topic, sub.topic)){
			return true;
		}else{
			return false;
		}
		
	}
	
	public String getID(){
		return this.id;
	}
	
	@Override
	public String toString() {
		return "#"+id+":"+topic+"@"+filter;
	}


	@Override
	public int hashCode(){
		return this.topic.hashCode();
	}
	@Override
	public boolean equals(Object o){
		if(o instanceof Subscription){
			Subscription s = (Subscription) o;
			if(s.topic.equals(this.topic)){
				if(s.filter==null){
					if(this.filter==null){
						return true;
					}else{
						return false;
					}
				}else{
					// When this filter is null and the other is not, Filter.equals receives null
					// and returns false from its instanceof check.
					return s.filter.equals(this.filter);
				}
			}else{
				return false;
			}
		}else{
			return false;
		}
	}

	public Filter getFilter() {
		return filter;
	}

	public void setID(String id) {
		this.id = id;
		
	}
	
	

}
