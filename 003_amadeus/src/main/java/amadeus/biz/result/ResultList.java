/*
 * List of Result objects with an overall Severity and an attached Document.
 */
package amadeus.biz.result;

import amadeus.jaxb.model.Document;

import java.util.List;

public interface ResultList extends List<Result>
{
	public Severity getSeverity();
	
	public Document getDocument();

	public void setDocument(Document document);
}
