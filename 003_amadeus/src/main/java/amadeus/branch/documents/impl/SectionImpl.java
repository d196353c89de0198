/*
 * Maps a document section to the Sections table as a Hibernate entity, keeping its field list as
 * one text column that setFields writes and getFields parses back into Field objects. The
 * section's generator is stored as a class name and resolved by reflection each time
 * getSectionGenerator is called. Equality and hash code cover the inherited state, the document
 * type, the generator name and the raw field text, but not the page-break flag.
 */
package amadeus.branch.documents.impl;

import amadeus.branch.documents.Field;
import amadeus.branch.documents.Section;
import amadeus.branch.documents.SectionGenerator;
import amadeus.branch.documents.types.DocumentType;
import amadeus.branch.documents.types.FieldType;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.common.impl.AbstractDomainObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

@Entity(name = "Section")
@Table(name = "Sections")
@Proxy(lazy = false)
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class SectionImpl extends AbstractDomainObject implements Section {
	private static final long serialVersionUID = 1L;

	/**
	 * Raw field list with one comma-separated entry per line; null until fields are set, which
	 * getFields reads as an empty array.
	 */
	@Column(name = "fields", nullable = true)
	private String fields;

	/**
	 * Stored as the enum constant's name, which is the string SectionManagerImpl passes as docType
	 * in its queries; new sections default to BON.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "document_type")
	private DocumentType documentType = DocumentType.BON;

	@Column(name = "section_generator_name")
	private String sectionGeneratorName;

	/**
	 * Hibernate's yes_no type stores the flag as Y or N in a one-character column.
	 */
	@Type(type = "yes_no")
	@Column(name = "is_page_break_allowed", length = 1)
	private boolean pageBreakAllwoed = true;

	public SectionImpl() {
	}

	@Override
	@Column(name = "fields", nullable = false)
	public Field[] getFields() {
		if (fields == null) {
			return new Field[0];
		}

		List<Field> list = new ArrayList<Field>();
		// Entries stand on lines, apart by literal backslash-n sequences or by spaces (as the update
		// routines append them to the lines of a section), so "a,b,TEXT a,c,NUMBER" gives two
		// entries; a name containing spaces cannot survive that.
		String[] lines = fields.replace("\\n", "\n").replace(" ", "\n").split("\n");
		for (String line : lines) {
			// Blank pieces, such as the one between two separators in a row, are skipped.
			if (StringUtils.trimToNull(line) != null) {
				// Only the first three comma parts are used, each trimmed, in the order setFields
				// writes them; text after a third comma is ignored.
				String[] values = line.split(",");
				try {
					list.add(new FieldImpl(StringUtils.trimToEmpty(values[0]), StringUtils.trimToEmpty(values[1]), FieldType.valueOf(StringUtils.trimToEmpty(values[2]))));
				} catch (ArrayIndexOutOfBoundsException exc) {
					System.out.println("### " + getName() + ": " + line);
				}
			}
		}
		return list.toArray(new Field[list.size()]);
	}

	@Override
	public boolean isPageBreakAllwoed() {
		return this.pageBreakAllwoed;
	}

	public void setPageBreakAllwoed(boolean pageBreak) {
		this.pageBreakAllwoed = pageBreak;
	}

	/**
	 * Rebuilds the whole text, one "dataSetType,name,TYPE" line per field with a real newline
	 * after each, e.g. "d,x,T\nd,y,U\n" for two fields; an empty array stores an empty string,
	 * which getFields also reads as no fields.
	 */
	@Column(name = "fields", nullable = false)
	public void setFields(Field[] fields) {
		StringBuilder sb = new StringBuilder();
		for (Field f : fields) {
			sb.append(f.getDataSetType() + "," + f.getName() + "," + f.getType().name() + "\n");
		}
		this.fields = sb.toString();
	}

	@Override
	public DocumentType getDocumentType() {
		return documentType;
	}

	public void setDocumentType(DocumentType documentType) {
		this.documentType = documentType;
	}

	@Override
	public String getSectionGeneratorName() {
		return sectionGeneratorName;
	}

	public void setSectionGeneratorName(String sectionGeneratorName) {
		this.sectionGeneratorName = sectionGeneratorName;
	}

	/**
	 * Loads the named class and calls its public static no-argument getInstance() by reflection.
	 * Reflection errors are rethrown as AmadeusConfigurationException with the cause attached. A
	 * result that is not a SectionGenerator is only logged and replaced by
	 * NullSectionGenerator.INSTANCE.
	 */
	@Override
	public SectionGenerator getSectionGenerator() {
		try {
			Class<?> serviceClass = Class.forName(sectionGeneratorName);
			if (serviceClass == null) {
				throw new AmadeusConfigurationException("getSectionGenerator: " + sectionGeneratorName + " could not be loaded.");
			}
			Method getInstance = serviceClass.getMethod("getInstance");
			if (getInstance == null) {
				throw new AmadeusConfigurationException("getSectionGenerator: " + sectionGeneratorName + " has no method getInstance().");
			}
			Object service = getInstance.invoke(null, (Object[]) null);
			if (service == null) {
				throw new AmadeusConfigurationException("getSectionGenerator: " + sectionGeneratorName + " could not be instantiated via getInstance().");
			}
			if (!(service instanceof SectionGenerator)) {
				System.out.println(service + " is not a " + SectionGenerator.class.getName() + " - skipping.");
				return NullSectionGenerator.INSTANCE;
			}
			return (SectionGenerator) service;
		} catch (SecurityException | NoSuchMethodException | ClassNotFoundException | IllegalArgumentException | IllegalAccessException | InvocationTargetException | ClassCastException e) {
			throw new AmadeusConfigurationException("getSectionGenerator: Exception occured: " + e.getMessage(), e);
		}
	}

	/**
	 * Uses the same parts as equals. Because the raw text is compared, the same fields written
	 * with spaces instead of newlines count as different.
	 */
	@Override
	public int hashCode() {
		// you pick a hard-coded, randomly chosen, non-zero, odd number
		// ideally different for each class
		return new HashCodeBuilder(2015545771, 902944423).appendSuper(super.hashCode()).append(documentType).append(sectionGeneratorName).append(fields).toHashCode();
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof SectionImpl)) {
			return false;
		}
		SectionImpl rhs = (SectionImpl) object;
		return new EqualsBuilder().appendSuper(super.equals(object)).append(documentType, rhs.documentType).append(sectionGeneratorName, rhs.sectionGeneratorName)
				.append(fields, rhs.fields).isEquals();
	}
}
