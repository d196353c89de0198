/*
 * Holds one command as plain fields: action, subject, id, parameter map, device id, XML text and
 * message id. The constructors chain from the three-argument form upward, each setting one more
 * field, so anything not passed stays null. Equality and hashing cover six of the fields, leaving
 * out the message id.
 */
package amadeus.biz.command.impl;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;

import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class SimpleCommand implements Command {

	private static final long serialVersionUID = 1L;

	private Actions action;
	
	private Subjects subject;
	
	private String id = null;
	
	/**
	 * Stored as the caller's map reference with no copy, and left null by the three-argument
	 * constructor.
	 */
	private Map<String, Object> params;

	private String deviceId = null;

	private String xml = null;

	private String messageId = null;
	
	/**
	 * @param action
	 * @param subject
	 * @param id
	 */
	public SimpleCommand(Actions action, Subjects subject, String id) {
		this.action = action;
		this.subject = subject;
		this.id = id;
	}
	
	/**
	 * @param action
	 * @param subject
	 * @param id
	 * @param params
	 */
	public SimpleCommand(Actions action, Subjects subject, String id, Map<String, Object> params) {
		// Delegates so action, subject and id are set in one place; each longer constructor adds a
		// single field on top.
		this(action, subject, id);
		this.params = params;
	}

	/**
	 * @param action
	 * @param subject
	 * @param id
	 * @param params
	 * @param deviceId
	 */
	public SimpleCommand(Actions action, Subjects subject, String id, Map<String, Object> params, String deviceId) {
		this(action, subject, id, params);
		this.deviceId = deviceId;
	}

	/**
	 * @param action
	 * @param subject
	 * @param id
	 * @param params
	 * @param deviceId
	 * @param xml
	 */
	public SimpleCommand(Actions action, Subjects subject, String id, Map<String, Object> params, String deviceId, String xml) {
		this(action, subject, id, params, deviceId);
		this.xml = xml;
	}

	@Override
	public Actions getAction() {
		return action;
	}

	public void setAction(Actions action) {
		this.action = action;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		// The id feeds equals and hashCode, so changing it while the command is a key in a
		// hash-based set or map makes it unfindable there.
		this.id = id;
	}
	
	@Override
	public Subjects getSubject() {
		return subject;
	}

	public void setSubject(Subjects subject) {
		this.subject = subject;
	}

	@Override
	public Map<String, Object> getParams() {
		return params;
	}

	@Override
	public String getDeviceId() {
		return this.deviceId;
	}

	/**
	 * @param deviceId the deviceId to set
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	@Override
	public String getXml() {
		return this.xml;
	}


	@Override
	public String toString() {
		// Subject, params and message id are left out; a null id or device id is appended as the
		// text null.
		final StringBuffer ret = new StringBuffer("Action: ");
		ret.append(this.getAction().name());
		ret.append(", ID: ");
		ret.append(this.getId());
		ret.append(", DeviceID: ");
		ret.append(this.getDeviceId());
		// Empty XML is treated like missing XML, both giving the no XML marker.
		if (null != this.getXml() && !this.getXml().isEmpty()) {
			ret.append(", XML: ");
			ret.append(this.getXml());
		} else
			ret.append(", no XML");
		return ret.toString();
	}

	@Override
	public boolean equals(final Object object) {
		if (!(object instanceof SimpleCommand)) {
			return false;
		}
		SimpleCommand rhs = (SimpleCommand) object;
		// Field comparison covers id, subject, action, xml, params and deviceId. The params maps
		// are compared by content.
		return new EqualsBuilder()
				.append(this.id, rhs.id).append(this.subject, rhs.subject)
				.append(this.action, rhs.action).append(this.xml, rhs.xml)
				.append(this.params, rhs.params)
				.append(this.deviceId, rhs.deviceId).isEquals();
	}

	@Override
	public int hashCode() {
		// HashCodeBuilder needs two odd seed numbers; the appended fields match those compared in
		// equals, so equal commands get equal hash codes.
		return new HashCodeBuilder(-809012441, 421810375)
				.append(this.id).append(this.subject).append(
				this.action).append(this.xml).append(this.params).append(
				this.deviceId).toHashCode();
	}

	@Override
	public String getMessageId() {
		return this.messageId;
	}

	@Override
	public void setMessageId(String id) {
		// The message id is outside equals and hashCode, so setting it never changes equality.
		this.messageId = id;
	}
}
