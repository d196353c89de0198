/*
 * A string map of dataset variables that writes itself as an XML dataset element. The two-argument
 * put escapes values for XML as they are stored, so toXml can write them unchanged. The
 * three-argument put can store a value raw. Gesture actions are kept in a separate map and are
 * written after the variables.
 */
package amadeus.branch.documents.impl;

import amadeus.branch.documents.DataSet;
import amadeus.branch.documents.types.GestureType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringEscapeUtils;

public class DataSetImpl extends HashMap<String, String> implements
		DataSet {
	private static final long serialVersionUID = 1L;

	private int format;

	/**
	 * A format of -1 means none. The type goes through the overridden put, so it is stored
	 * escaped.
	 */
	public DataSetImpl(String type) {
		super();
		this.format = -1;
		this.put("type", type);
	}

	private final Map<GestureType, String> actions = new HashMap<GestureType, String>();
	private boolean ismandatory = false;

	public int getFormat() {
		return this.format;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public String getType() {
		return this.get("type");
	};

	public void setType(String type) {
		this.put("type", type);
	}

	/**
	 * Marks the dataset mandatory, which makes toXml write a format attribute, even format="-1" if
	 * no format was set.
	 */
	public void setMandatory(String text, String formacode) {
		this.ismandatory = true;
		this.put("mandatorydescriptor", formacode);
		this.put("mandatoryCode", text);
	}

	public void setAction(GestureType guestureType, String action) {

		// A null or empty action is ignored, so an action already set cannot be cleared this way.
		if (action == null || action.isEmpty())
			return;

		// Setting an existing gesture again replaces its action.
		if (this.actions.containsKey(guestureType))
			this.actions.put(guestureType, action);
		else
			this.actions.put(guestureType, action);
	}

	public String toXml() {
		StringBuilder sb = new StringBuilder();
		if (format >= 0 || ismandatory) {
			sb.append("<dataset format=\"");
			sb.append(this.format);
			sb.append("\">");
		} else {
			// Without a format or mandatory flag, the header names the dataset by its type.
			sb.append("<dataset name=\"" + this.getType() + "\">");
		}

		for (Iterator<Entry<String, String>> it = entrySet().iterator(); it
				.hasNext();) {
			Entry<String, String> entry = it.next();
			sb.append("<var key=\"");
			sb.append(entry.getKey());
			sb.append("\">");
			sb.append(entry.getValue());
			sb.append("</var>");
		}

		for (Iterator<Entry<GestureType, String>> it = actions.entrySet()
				.iterator(); it.hasNext();) {
			Entry<GestureType, String> action = it.next();
			sb.append("<action key=\"");
			// Action keys are the lowercased enum constant names.
			sb.append(action.getKey().name().toLowerCase());
			sb.append("\">");
			sb.append(action.getValue());
			sb.append("</action>");
		}

		sb.append("</dataset>");
		return sb.toString();
	}
	
	public String put (String key, String value) {
		return super.put(key, StringEscapeUtils.escapeXml(value));
	}

	/**
	 * Passing false stores the value without escaping, and passing true behaves like the
	 * two-argument put.
	 */
	public String put(String key, String value, boolean escape) {
		if (!escape)
			return super.put(key, value);
		else return this.put(key, value);
	}
}
