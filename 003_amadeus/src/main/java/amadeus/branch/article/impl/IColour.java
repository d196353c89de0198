package amadeus.branch.article.impl;

import amadeus.branch.article.Colour;

/**
 * Interface that adds a colour property
 */
public interface IColour
{
	/**
	 * @return the colour
	 */
	public Colour getColour();

	/**
	 * @param colour
	 *            the colour to set
	 */
	public void setColour(Colour colour);
}
