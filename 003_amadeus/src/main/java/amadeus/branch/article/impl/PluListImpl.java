/*
 * Persists a PLU list that holds PLU numbers without nulls or duplicates, as judged by equals.
 * This side owns the link: when the collection changes, Hibernate writes the list and
 * organization_id columns of the number rows. Nothing cascades, so the numbers themselves are not
 * saved with the list.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.PluList;
import amadeus.branch.article.PluNumber;
import amadeus.common.impl.AbstractDomainObject;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity(name = "PluList")
@Table(name = "PluLists")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy=false)
public class PluListImpl extends AbstractDomainObject implements PluList
{
	/** Serialization version for java serialization */
	private static final long serialVersionUID = 1L;

	/**
	 * The collection is lazy, so in Hibernate it must be read while the loading session is still
	 * open. Numbers must already be persisted before the list is flushed.
	 */
	@OneToMany(cascade = {}, fetch = FetchType.LAZY, targetEntity = PluNumberImpl.class)
	@JoinColumns(
	{
		@JoinColumn(name = "list", referencedColumnName = "id"),
		@JoinColumn(name = "organization_id", referencedColumnName = "organization_id")
	})
	private List<PluNumber> pluNumbers     = new ArrayList<PluNumber>();

	/**
	 * @see amadeus.branch.article.PluList#addPluNumber(amadeus.branch.article.PluNumber)
	 */
	@Override
	public void addPluNumber(PluNumber pluNumber)
	{
		// Adding null or an equal number a second time is silently ignored.
		if ((pluNumber != null) && (pluNumbers.contains(pluNumber) == false))
		{
			pluNumbers.add(pluNumber);
		}
	}

	/**
	 * @see amadeus.branch.article.PluList#getPluNumbers()
	 */
	@Override
	public PluNumber[] getPluNumbers()
	{
		// This returns a new array, so callers cannot change the list through it.
		return pluNumbers.toArray(new PluNumber[pluNumbers.size()]);
	}

	/**
	 * @see amadeus.branch.article.PluList#removePluNumber(amadeus.branch.article.PluNumber)
	 */
	@Override
	public void removePluNumber(PluNumber pluNumber)
	{
		// Removing null or a number that is not in the list does nothing.
		if ((pluNumber != null) && (pluNumbers.contains(pluNumber) == true))
		{
			pluNumbers.remove(pluNumber);
		}
	}
}
