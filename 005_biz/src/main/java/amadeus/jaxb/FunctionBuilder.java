package amadeus.jaxb;

import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Section;

/**
 * Adds one entry to a function list section ("function.list.details"):
 * {@code FunctionBuilder.addToFunctionListDetailsSection(s).functionNumber(2).functionName("Pause").tableopen(0).withAction();}
 * gives a dataset of type "function" with the vars function.number, function.name,
 * function.tableopen and the action "FUNC 2;".
 */
public final class FunctionBuilder {

	private static final String FUNC = "FUNC ";

	private final Dataset dataset;

	/**
	 * Kept for withAction(); it stays null until functionNumber has been called.
	 */
	private String number;

	private FunctionBuilder(Dataset dataset) {
		this.dataset = dataset;
	}

	/** Appends a new function dataset to the section and returns the builder that fills it. */
	public static FunctionBuilder addToFunctionListDetailsSection(Section section) {
		Dataset dataset = ConvenienceObjectFactory.INSTANCE.createDatasetWithType("function");
		// The dataset is added at once, so the section holds it even if the builder is never
		// finished.
		section.getDataset().add(dataset);
		return new FunctionBuilder(dataset);
	}

	/** The function number with its parameters, for example "24 3" or "214 #INPUT". */
	public FunctionBuilder functionNumber(String number) {
		this.number = number;
		dataset.setVar("function.number", number);
		return this;
	}

	public FunctionBuilder functionNumber(int number) {
		return functionNumber(String.valueOf(number));
	}

	public FunctionBuilder functionName(String name) {
		dataset.setVar("function.name", name);
		return this;
	}

	/** 1 when the function needs an open table, else 0. */
	public FunctionBuilder tableopen(int tableopen) {
		// Stored as an int, not as text.
		dataset.setVar("function.tableopen", tableopen);
		return this;
	}

	/** The action calls the function with its number. */
	public Dataset withAction() {
		return withAction(number);
	}

	/**
	 * The action calls the function given by number and parameters; "FUNC " is put in front and
	 * ";" at the end where they are missing.
	 */
	public Dataset withAction(String function) {
		// The prefix is checked ignoring case, so "func 2" is kept as it is. For example, "24 3"
		// becomes "FUNC 24 3;" and "FUNC 2;" is left unchanged.
		String asql = function.regionMatches(true, 0, FUNC, 0, FUNC.length()) ? function : FUNC + function;
		return withActionPlain(asql.endsWith(";") ? asql : asql + ";");
	}

	/** The action sends this ASQL as it is. */
	public Dataset withActionPlain(String asql) {
		// Replaces any earlier action and ends the chain by returning the dataset.
		dataset.setAction(ConvenienceObjectFactory.INSTANCE.createAction(asql));
		return dataset;
	}
}
