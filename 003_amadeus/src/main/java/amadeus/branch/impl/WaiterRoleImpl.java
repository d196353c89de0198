/*
 * Keeps a waiter role's parameters in one nullable CSV column while callers work with a transient
 * list of Parameter objects. setParameters parses the column into the list, and getParameters
 * rebuilds the column from the list. Each mutator first loads the list from the column if it is
 * empty, then rewrites the column after changing the list. Equality and hash code cover both forms
 * and the superclass state.
 */
package amadeus.branch.impl;

import amadeus.branch.WaiterRole;
import amadeus.branch.profiles.Parameter;
import amadeus.branch.profiles.impl.OperationsProfileImpl;
import amadeus.branch.profiles.impl.ParameterImpl;
import amadeus.common.impl.AbstractDomainObject;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

/**
 * Implementation of WaiterRole.
 */
@Entity(name = "WaiterRole")   
@Table(name = "WaiterRoles") 
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false) 
public class WaiterRoleImpl extends AbstractDomainObject implements WaiterRole {

	/**
	 * Serial version identifier of this class.
	 */
	private static final long serialVersionUID = 1L;
	
    @Column(name="parameters", nullable=true)
    private String parameters;

	@Transient
	private List<Parameter> parameterList = new ArrayList<Parameter>();

	protected String getParameters() {
		// The column is overwritten from the list on every read, so once loaded the list is what
		// gets stored.
		parameters = OperationsProfileImpl.toCsv(this.parameterList);
		return parameters;
	}

	protected void setParameters(String csv) {
		this.parameters = csv;
		this.parameterList = OperationsProfileImpl.fromCsv(csv);
	}
    
	/**
	 * An empty list with a non-null column is taken as not yet parsed and read from the column.
	 */
	private void readParameterList() {
		if (this.parameterList.isEmpty() && this.parameters != null) {
			this.parameterList = OperationsProfileImpl.fromCsv(this.parameters);
		}
	}

	public void addParameter(Parameter parameter){
		// Loading first matters: adding to an empty, unparsed list would store only the new
		// parameter and drop what the column held.
		readParameterList();
		this.parameterList.add(parameter);
		this.parameters = OperationsProfileImpl.toCsv(this.parameterList);
	}
	
	public Parameter makeParameter(){
		return new ParameterImpl();
	}
	
	public void removeParameter(Parameter parameter){
		readParameterList();
		// An absent parameter leaves both list and column untouched; matching uses Parameter's
		// equals.
		if (this.parameterList.contains(parameter)) {
			this.parameterList.remove(parameter);
			this.parameters = OperationsProfileImpl.toCsv(this.parameterList);
		}
	}  
	
	public void removeAllParameters(){
		// No load is needed because everything is discarded; the column becomes whatever toCsv
		// gives for an empty list.
		this.parameterList.clear();
		this.parameters = OperationsProfileImpl.toCsv(this.parameterList);
	}  

	public Parameter[] getAllParameters() {
		readParameterList();
		// The array is new, so resizing it does not change the list, though its elements are
		// shared.
		return this.parameterList.toArray(new Parameter[this.parameterList.size()]);
	}

	public Parameter getParameter(String key) {
		readParameterList();
		if (key != null && this.parameterList != null) {
			for (Parameter p : this.parameterList) {
				// Matching ignores case and returns the first hit, so with "Rate" before "rate"
				// only "Rate" is found; a null key returns null.
				if (key.equalsIgnoreCase(p.getName())) {
					return p;
				}
			}
		}
		return null;
	}
	
	/**
	 * Indicates whether some other object is "equal to" this one.
	 * 
	 * @param object the reference object with which to compare.
	 * @return <code>true</code> if this object is the same as the object argument;
	 *         <code>false</code> otherwise.
	 */
	@Override
	public boolean equals(final Object object) {
		if (!(object instanceof WaiterRoleImpl)) {
			return false;
		}
		WaiterRoleImpl rhs = (WaiterRoleImpl) object;
		// Both the list and the column are compared.
		return new EqualsBuilder().appendSuper(super.equals(object)).append(this.parameterList, rhs.parameterList).append(this.parameters, rhs.parameters).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(1572502567, -308830239).appendSuper(super.hashCode()).append(this.parameterList).append(this.parameters).toHashCode();
	}

}
