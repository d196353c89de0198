/*
 * Keeps an ordered list of dialog elements and renders it as one XML section with a dataset per
 * element. Elements are created only through addElement, which appends them, and toXml walks the
 * list in that order, so insertion order is output order.
 */
package amadeus.biz.asql.dialog;

import amadeus.codedefinition.CodeDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Dialog implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * get XML representation of the {@link Dialog}
	 * 
	 * @return {@link String} containing the XML string of the {@link Dialog}
	 */
	public String toXml() {
		StringBuffer xml = new StringBuffer();
		xml.append("<section name=\"dialog\">");
		// An empty dialog yields just the opening and closing section tags.
		for (final Element elem : this.elements) {
			xml.append(elem.toXml());
		}
		xml.append("</section>");
		return xml.toString();
	}

	private final List<Element> elements = new ArrayList<Element>();

	public Element[] getElements() {
		// Returns a fresh array, so callers can change it without altering the dialog's list.
		return this.elements.toArray(new Element[this.elements.size()]);
	}

	public void removeElement(Element element) {
		// Element does not override equals, so matching is by identity; an element not held by
		// this dialog is ignored.
		if (this.elements.contains(element)) {
			this.elements.remove(element);
		}
	}

	public Element addElement(ElementType type) {
		final Element elem = new Element(type);
		this.elements.add(elem);
		return elem;
	}

	public static final class Element implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Private, so every element is created by addElement and belongs to a dialog from the
		 * start.
		 */
		private Element(ElementType type) {
			this.type = type;
		}

		public String toXml() {
			StringBuffer xml = new StringBuffer();
			xml.append("<dataset>");
			xml.append("<var key=\"type\">" +
			        this.type.name().toLowerCase() + "</var>");
			xml.append("<var key=\"code\">" + this.code.toString() +
			        "</var>");
			xml.append("<var key=\"text\">" + escapeXml(this.text) + "</var>");
			xml.append("</dataset>");
			return xml.toString();
		}

		private static String escapeXml(String value) {
			// A null text becomes the word null through String.valueOf; the ampersand is replaced
			// first so the entities added for angle brackets are not escaped twice.
			return String.valueOf(value).replace("&", "&amp;")
			        .replace("<", "&lt;").replace(">", "&gt;");
		}

		/**
		 * @return the code
		 */
		public CodeDefinition getCode() {
			return this.code;
		}

		/**
		 * @param dia_type
		 *            the code to set
		 */
		public void setCode(CodeDefinition dia_type) {
			this.code = dia_type;
		}

		/**
		 * @return the text
		 */
		public String getText() {
			return this.text;
		}

		/**
		 * @param text
		 *            the text to set
		 */
		public void setText(String text) {
			this.text = text;
		}

		private ElementType type = ElementType.TEXT;

		private CodeDefinition code = CodeDefinition.OKAY;

		private String text = "";
	}

	public enum ElementType {

		ACTION,
		TEXT,
		INPUT,
		OPTION
	}

}
