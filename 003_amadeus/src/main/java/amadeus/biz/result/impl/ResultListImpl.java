/*
 * A list of results that reports their combined severity and can carry one associated Document.
 */
package amadeus.biz.result.impl;

import amadeus.biz.result.Result;
import amadeus.biz.result.ResultList;
import amadeus.biz.result.Severity;
import amadeus.jaxb.model.Document;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Hold a list of result objects
 * 
 * 
 */
public class ResultListImpl extends ArrayList<Result> implements ResultList {
	private static final long serialVersionUID = 1L;
	private Document document = null;
	/**
	 * Returns the worst severity seen: a FAIL returns at once, a WARN raises the INFO default, and
	 * any other value leaves it unchanged. An empty list gives INFO, and results WARN, INFO, FAIL
	 * give FAIL.
	 */
	public Severity getSeverity() {
		Severity worst = Severity.INFO;
		Iterator<Result> resultIterator = iterator();
		while (resultIterator.hasNext()) {
			Severity severity = resultIterator.next().getSeverity();
			if (severity == Severity.FAIL) {
				return Severity.FAIL;
			} else if (severity == Severity.WARN && worst == Severity.INFO) {
				worst = Severity.WARN;
			}
		}
		return worst;
	}
	public Document getDocument() {
		return document;
	}
	public void setDocument(Document status) {
		this.document = status;
	}
}
