/*
 * Holds one outcome as a fixed id, severity and code, plus context that can change later: action,
 * subject, parameters, and the amadeusCode and amadeusMessage strings. toString condenses it into
 * one line.
 */
package amadeus.biz.result.impl;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Subjects;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;

import org.apache.commons.lang.StringUtils;

/**
 * Default implementation for Result.
 * 
 * 
 */
public class SimpleResult implements Result {
	private static final long serialVersionUID = 1L;
	private final String id;
	private final Severity severity;
	private final Code code;
	/**
	 * These defaults mean a result without parameters or a message returns an empty array and
	 * empty strings rather than null.
	 */
	private Object[] params = new Object[0];
	private Actions action = Actions.UNKNOWN;
	private Subjects subject = Subjects.UNKNOWN;
	private String amadeusCode = StringUtils.EMPTY;
	private String amadeusMessage = StringUtils.EMPTY;

	/**
	 * Action and subject are stored as given, so passing null replaces the UNKNOWN defaults with
	 * null.
	 */
	public SimpleResult(String id, Severity severity, Code code, Subjects subject, Actions action) {
		this.id = id;
		this.severity = severity;
		this.code = code;
		this.subject = subject;
		this.action = action;
	}

	public Code getCode() {
		return code;
	}

	public Severity getSeverity() {
		return severity;
	}

	public Object[] getParams() {
		return params;
	}

	/**
	 * The array is stored as passed, without a copy, and a call with no arguments stores an empty
	 * array.
	 */
	public void setParams(Object... params) {
		this.params = params;
	}

	public String getId() {
		return id;
	}

	public Actions getAction() {
		return action;
	}

	public Subjects getSubject() {
		return subject;
	}

	public void setAction(Actions action) {
		this.action = action;
	}

	public void setSubject(Subjects subject) {
		this.subject = subject;
	}

	public String getAmadeusCode() {
		return amadeusCode;
	}

	public void setAmadeusCode(String amadeusCode) {
		this.amadeusCode = amadeusCode;
	}

	public String getAmadeusMessage() {
		// Each call also writes the message to standard output, so toString prints it up to three
		// times.
		System.out.println(amadeusMessage);
		return amadeusMessage;
	}

	public void setAmadeusMessage(String amadeusMessage) {
		this.amadeusMessage = amadeusMessage;
	}

	/**
	 * Builds "Action: …, Code: …, Severity: …" and then either ", Message: " with the message or
	 * ", no Message". Action, code and severity must be non-null, because name() is called on
	 * each.
	 */
	public String toString() {
		StringBuffer ret = new StringBuffer("Action: ");
		ret.append(getAction().name());
		ret.append(", Code: ");
		ret.append(getCode().name());
		ret.append(", Severity: ");
		ret.append(getSeverity().name());
		if (getAmadeusMessage() != null && !getAmadeusMessage().isEmpty()) {
			ret.append(", Message: ");
			ret.append(getAmadeusMessage());
		} else {
			ret.append(", no Message");
		}
		return ret.toString();
	}
}
