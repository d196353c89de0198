package amadeus.branch.article.impl;

import amadeus.branch.article.Colour;
import amadeus.common.impl.AbstractDomainObject;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.MappedSuperclass;

/**
 * Base of the domain objects that carry a colour; the colour is stored by its constant name.
 */
@MappedSuperclass
public abstract class AbstractColour extends AbstractDomainObject implements IColour
{
	private static final long serialVersionUID = 1L;

	/**
	 * The colour is stored by constant name, so renaming a Colour constant breaks existing rows,
	 * while reordering the constants does not.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "colour")
	private Colour colour = Colour.NOTSET;

	public Colour getColour()
	{
		return colour;
	}

	public void setColour(Colour colour)
	{
		this.colour = colour;
	}
}
