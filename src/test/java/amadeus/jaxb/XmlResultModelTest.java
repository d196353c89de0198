/*
 * Checks the JAXB document model in both directions without a database. answer() builds one
 * Document of three sections through the shared ConvenienceObjectFactory. The round-trip test
 * marshals it through MarshallerRegistry's legacy conversion, asserts on the literal XML, and
 * unmarshals it back to an equal object. The remaining tests cover the marshaller's JSON setting,
 * how a Dataset orders its vars on repeated and null setters, a Section's string form, the Base64
 * helper's GZIP and object encodings, and InfrastructureConfiguration's XML reading and writing.
 */
package amadeus.jaxb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.Marshaller;

import org.json.JSONObject;
import org.junit.Test;

import amadeus.biz.push.impl.Base64;
import amadeus.branch.devices.impl.InfrastructureConfiguration;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Document;
import amadeus.jaxb.model.Options;
import amadeus.jaxb.model.Section;

public class XmlResultModelTest {

	/**
	 * One factory instance serves every test; answer() builds its objects anew on each call.
	 */
	private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;

	/** An answer as AmadeusInterpreter assembles it: status, an article list, a function list. */
	private Document answer() {
		Document document = factory.createDocument("screen");
		document.setMessageid("42");
		Section status = factory.createSection("status");
		document.getSection().add(status);
		Dataset execution = factory.createDataset();
		status.getDataset().add(execution);
		execution.setExecutionCode(0);
		execution.setTableBalance(12.5);

		Section articles = factory.createSection("article.list");
		document.getSection().add(articles);
		// Counting down puts article 3 at index 0 and article 1 at index 2, which the unmarshalled
		// document is later checked against, so list order must survive the round trip.
		for (int number = 3; number > 0; number--) {
			Dataset dataset = factory.createDataset();
			articles.getDataset().add(dataset);
			dataset.setType("article");
			dataset.setArticleNumber(number);
			// The angle brackets and ampersand make the marshalled text carry the escaped form
			// "Bier &lt;0,5&gt; &amp; mehr".
			dataset.setArticleName("Bier <0,5> & mehr");
			dataset.setAction(factory.createAction("plu " + number + ";"));
		}
		// Added after the three articles, so the course dataset sits at index 3 of the article
		// section.
		Dataset course = factory.createDataset("course");
		Options options = factory.createOptions();
		options.setSection(factory.createSection("course.options"));
		course.setCourseOptions(options);
		articles.getDataset().add(course);

		Section functions = factory.createSection("function.list.details");
		document.getSection().add(functions);
		// withAction() with no argument produces the click action "FUNC 2;"; with an argument the
		// semicolon is appended, giving "FUNC 211 #INPUT;".
		FunctionBuilder.addToFunctionListDetailsSection(functions).functionNumber(2).functionName("Pause").tableopen(0).withAction();
		FunctionBuilder.addToFunctionListDetailsSection(functions).functionNumber(211).functionName("Rechnungen").withAction("FUNC 211 #INPUT");
		return document;
	}

	@Test
	public void answerMarshalsToVarsAndUnmarshalsToAnEqualDocument() throws Exception {
		Document document = answer();
		StringWriter xml = new StringWriter();
		MarshallerRegistry.getInstance().getMarshaller(Document.class)
				.marshal(MarshallerRegistry.getInstance().convertToLegacy(document), xml);
		String text = xml.toString();

		// startsWith pins element and attribute order; the balance 12.5 is written as the plain
		// text "12.5".
		assertTrue(text, text.startsWith("<document name=\"screen\" messageid=\"42\"><section name=\"status\"><dataset>"
				+ "<var key=\"execution.code\">0</var><var key=\"table.balance\">12.5</var></dataset></section>"));
		assertTrue(text, text.contains("<dataset><var key=\"type\">article</var><var key=\"article.number\">3</var>"
				+ "<var key=\"article.name\">Bier &lt;0,5&gt; &amp; mehr</var><action key=\"click\">plu 3;</action></dataset>"));
		assertTrue(text, text.contains("<var key=\"function.number\">2</var><var key=\"function.name\">Pause</var>"
				+ "<var key=\"function.tableopen\">0</var><action key=\"click\">FUNC 2;</action>"));
		assertTrue(text, text.contains("<action key=\"click\">FUNC 211 #INPUT;</action>"));
		assertTrue(text, text.contains("<dataset name=\"course\"><options key=\"course.options\"><section name=\"course.options\"/></options>"));
		// No newline at all means the marshaller writes unformatted output on one line.
		assertEquals(-1, text.indexOf('\n'));

		Document read = (Document) MarshallerRegistry.getInstance().getUnmarshaller(Document.class)
				.unmarshal(new StringReader(text));
		// The unmarshalled object must equal the built one, so reading turns the keyed vars back
		// into the same properties.
		assertEquals(document, read);
		assertEquals("article.list", read.getSection().get(1).getName());
		assertEquals(Integer.valueOf(3), read.getSection().get(1).getDataset().get(0).getArticleNumber());
		assertEquals(Integer.valueOf(1), read.getSection().get(1).getDataset().get(2).getArticleNumber());
		assertEquals("course.options", read.getSection().get(1).getDataset().get(3).getCourseOptions().getSection().getName());
	}

	@Test
	public void jsonModeWritesTheSameModelAsJson() throws Exception {
		Marshaller marshaller = MarshallerRegistry.getInstance().getMarshaller(Document.class);
		// The same marshaller is switched to JSON, where the root becomes a "document" key and the
		// sections become an array.
		MarshallerRegistry.setJSONProperties(marshaller);
		StringWriter json = new StringWriter();
		marshaller.marshal(answer(), json);
		JSONObject document = new JSONObject(json.toString()).getJSONObject("document");
		assertEquals("screen", document.getString("name"));
		assertEquals("status", document.getJSONArray("section").getJSONObject(0).getString("name"));
	}

	@Test
	public void settingAVarAgainKeepsItsPlaceAndNullRemovesIt() {
		// After the type var, article.number and article.name are added; setting the number again
		// keeps its place, and setType(null) removes the type, leaving two vars with
		// article.number first.
		Dataset dataset = factory.createDatasetWithType("article");
		dataset.setArticleNumber(1);
		dataset.setArticleName("Cola");
		dataset.setArticleNumber(2);
		dataset.setType(null);
		assertEquals(2, dataset.getContent().size());
		assertEquals(Integer.valueOf(2), dataset.getArticleNumber());
		assertEquals("article.number", ((Dataset.Var) dataset.getContent().get(0)).getKey());
	}

	@Test
	public void aSectionReadsAsItsXmlInPushMessages() {
		Section section = factory.createSection("remote.method.invocation");
		Dataset dataset = factory.createDataset();
		section.getDataset().add(dataset);
		dataset.setId("42");
		dataset.setStatus("OPEN");
		assertEquals("<section name=\"remote.method.invocation\"><dataset><var key=\"id\">42</var><var key=\"status\">OPEN</var></dataset></section>",
				section + "");
	}

	@Test
	public void base64GzipOptionAndObjectsRoundTrip() throws Exception {
		// Fifty repeats of the nine-byte text make 450 bytes; plain Base64 of them is 600
		// characters, and the repetition lets GZIP come out shorter.
		byte[] data = "Tisch 12 ".repeat(50).getBytes("UTF-8");
		String packed = Base64.encodeBytes(data, Base64.ENCODE | Base64.GZIP);
		assertTrue(packed.length() < Base64.encodeBytes(data).length());
		// decode on the packed text must return the original bytes, so it unpacks the GZIP content
		// itself.
		assertEquals("Tisch 12 ".repeat(50), new String(Base64.decode(packed), "UTF-8"));
		assertEquals("cancelall", Base64.decodeToObject(Base64.encodeObject("cancelall", 3)));
	}

	@Test
	public void infrastructureConfigReadsItsStrategy() {
		InfrastructureConfiguration config = InfrastructureConfiguration.fromXml(
				"<config><strategy type=\"time\"><offlinetimeout>30</offlinetimeout></strategy></config>");
		// The offline timeout comes back as the string "30", not a number.
		assertEquals("30", config.getStrategy().getOfflineTimeout());
	}

	/** A remote socket's terminal with an umlaut, as the cockpit's terminal form saves and shows it. */
	@Test
	public void infrastructureConfigKeepsUmlautsThroughItsXml() {
		InfrastructureConfiguration.RemoteSocket socket = new InfrastructureConfiguration.RemoteSocket();
		socket.setDeviceId("K\u00fcche");
		InfrastructureConfiguration config = new InfrastructureConfiguration();
		config.setRemoteSocket(socket);
		String xml = InfrastructureConfiguration.toXML(config);
		// The umlaut must appear literally inside the device element and read back unchanged.
		assertTrue(xml, xml.contains("<device>K\u00fcche</device>"));
		assertEquals("K\u00fcche", InfrastructureConfiguration.fromXml(xml).getRemoteSocket().getDeviceId());
	}
}
