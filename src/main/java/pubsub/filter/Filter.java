/*
 * Holds one comparison of a message field against a fixed value, with op choosing equals,
 * greater-than or less-than, and eval applies it to a message. toString renders it as key,
 * operator symbol and value.
 */
package pubsub.filter;

import java.io.Serializable;

import pubsub.msg.AbstractMessage;

public class Filter implements Serializable{
	
	public static final int EQUALS=0;
	public static final int GT=1;
	public static final int LT=2;
	
	private int op;
	private String key;
	private Object value;
	
	/**
	 * A missing field never matches. GT and LT also need both the field and the stored value to be
	 * Comparable, and they compare the field against the stored value, so GT on "price" with 5
	 * accepts a price of 7.
	 */
	public boolean eval(AbstractMessage msg){
		Object v;
		switch(op){
			case EQUALS:
				if(msg.get(key)!=null){
					return msg.get(key).equals(this.value);
				}
				return false;
			case GT:
				v=msg.get(key);
				if(v==null || !(v instanceof Comparable) || !(this.value instanceof Comparable)){
					return false;
				}else if(((Comparable)v).compareTo(this.value)>0){
					return true;
				}else{
					return false;
				}
			case LT:
				v=msg.get(key);
				if(v==null || !(v instanceof Comparable) || !(this.value instanceof Comparable)){
					return false;
				}else if(((Comparable)v).compareTo(this.value) < 0){
					return true;
				}else{
					return false;
				}
			// An op outside the three constants matches nothing.
			default:return false;
		}
	}
	
	@Override
	public boolean equals(Object o){
		if(o instanceof Filter){
			Filter f = (Filter)o;
			if(this.op==f.op && this.key.equals(f.key) && this.value.equals(f.value)){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}

	public Filter(int op, String key,Object value) {
		super();
		this.op=op;
		this.key = key;
		this.value = value;
	}
	
	@Override
	public String toString() {
		char operator = ' ';
		switch (this.op){
		case EQUALS: operator = '='; break;
		case GT: operator = '>'; break;
		case LT: operator = '<'; break;
		// An unknown op prints as a space between key and value.
		default: break;
		}
		return key+operator+value;
	}

	
}
