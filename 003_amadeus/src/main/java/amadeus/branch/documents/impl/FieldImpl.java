/*
 * Holds a fixed description of a data field: its name, its FieldType and its data set type, all
 * set once by the constructor and returned unchanged by the Field getters.
 */
package amadeus.branch.documents.impl;

import amadeus.branch.documents.Field;
import amadeus.branch.documents.types.FieldType;

public class FieldImpl implements Field {

	private final String name;
	private final FieldType type;
	private final String datasettype;
	
	/**
	 * The data set type comes first in the arguments, ahead of name and type.
	 */
	public FieldImpl(final String dstype, final String name, final FieldType type) {
		this.name=name;
		this.type=type;
		this.datasettype = dstype;
	}
	
	/*
	 * (non-Javadoc)
	 * @see amadeus.branch.documents.Field#getDataSetType()
	 */
	@Override
	public String getDataSetType() {
		return datasettype;
	}
	
	/*
	 * (non-Javadoc)
	 * @see amadeus.branch.documents.Field#getName()
	 */
	@Override
	public String getName() {
		return name;
	}
	
	/*
	 * (non-Javadoc)
	 * @see amadeus.branch.documents.Field#getType()
	 */
	@Override
	public FieldType getType() {
		return type;
	}

}
