package amadeus.jaxb;

import amadeus.jaxb.model.Action;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Document;
import amadeus.jaxb.model.Options;
import amadeus.jaxb.model.Section;

/**
 * Creates the parts of the XML result model ({@link Document}, {@link Section}, {@link Dataset},
 * {@link Action}, {@link Options}) already named or filled as the interpreter needs them.
 */
public final class ConvenienceObjectFactory {

	/**
	 * One shared instance with no state. Every create method returns a new object that is not
	 * attached to anything.
	 */
	public static final ConvenienceObjectFactory INSTANCE = new ConvenienceObjectFactory();

	private ConvenienceObjectFactory() {
	}

	public Document createDocument() {
		return new Document();
	}

	/** A document of this name, for example "screen". */
	public Document createDocument(String name) {
		Document document = createDocument();
		document.setName(name);
		return document;
	}

	public Section createSection() {
		return new Section();
	}

	/** A section of this name, for example "status" or "table.details". */
	public Section createSection(String name) {
		Section section = createSection();
		section.setName(name);
		return section;
	}

	public Dataset createDataset() {
		return new Dataset();
	}

	/** A dataset of this kind (its name attribute), for example "article". */
	public Dataset createDataset(String name) {
		Dataset dataset = createDataset();
		// Sets the dataset type, not the "type" var; for that var use createDatasetWithType.
		dataset.setDatasetType(name);
		return dataset;
	}

	/** A dataset whose var "type" holds this type, for example "article". */
	public Dataset createDatasetWithType(String type) {
		Dataset dataset = createDataset();
		dataset.setType(type);
		return dataset;
	}

	public Action createAction() {
		return new Action();
	}

	/** An action sending this ASQL. */
	public Action createAction(String asql) {
		Action action = createAction();
		// The ASQL is stored unchanged. FunctionBuilder.withAction adds "FUNC " and ";" before it
		// calls this.
		action.setAction(asql);
		return action;
	}

	public Options createOptions() {
		return new Options();
	}
}
