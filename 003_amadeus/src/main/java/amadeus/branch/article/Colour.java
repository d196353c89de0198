/*
 * Fixed set of colours, each with a text name and a hex colour code; NOTSET has an empty code.
 */
package amadeus.branch.article;

public enum Colour {
	BLACK("schwarz", "#000000"),
	WHITE("weiss", "#ffffff"),
	LIGHTGRAY("hellgrau", "#d3d3d3"),
	DARKGRAY("dunkelgrau", "#696969"),
	LIME("hellgrün", "#00ff00"),
	DARKGREEN("dunkelgrün", "#006400"),
	LIGHTBLUE("hellblau", "#00bfff"),
	DARKBLUE("dunkelblau", "#00008b"),
	RED("rot", "#ff0000"),
	DARKRED("dunkelrot", "#8b0000"),
	ORANGE("orange", "#ffa500"),
	YELLOW("gelb", "#ffff00"),
	NOTSET("notset", "");

	private final String text;
	private final String code;

	Colour(final String text, final String code) {
		this.text = text;
		this.code = code;
	}

	public String getColour() {
		return text;
	}

	public String getColourCode() {
		return code;
	}

	/**
	 * Scans values in declaration order and returns the first whose text name matches v ignoring
	 * case, so "ROT" gives RED; null or an unknown name throws IllegalArgumentException.
	 */
	public static Colour fromColour(final String v) {
		for (final Colour c : Colour.values()) {
			if (c.text.equalsIgnoreCase(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}
