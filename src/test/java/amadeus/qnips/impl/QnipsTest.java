/*
 * Feeds DataImpl canned query rows and checks the MasterData it builds, its XML from
 * QaCodeGenerator, and which articles and prices survive. Rows answers each SQL string by its
 * prefix, and organization wraps that session in an ApplicationContext proxy with organization id
 * 9. One test runs the package's Test driver against a local HTTP service and checks what it
 * prints to System.out.
 */
package amadeus.qnips.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.hibernate.Session;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;

import amadeus.branch.documents.sectiongenerators.bill.QaCodeGenerator;
import amadeus.common.ApplicationContext;
import amadeus.persistency.PersistencySessionV2;
import amadeus.qnips.QnipsStandIn;
import amadeus.qnips.masterdata.MasterData;

public class QnipsTest {

	/** Answers the queries of DataImpl for an organization with two articles in one detail category. */
	private static class Rows extends PersistencySessionV2 {

		final List<String> queries = new ArrayList<String>();

		Rows() {
			// No Hibernate session is given; the tests reach only the overridden JDBC query.
			super("qnips", (Session) null);
		}

		@Override
		public List<List<Object>> executeJdbcQueryArray(String sql) {
			queries.add(sql);
			List<List<Object>> rows = new ArrayList<List<Object>>();
			// Queries are told apart by prefix, and any unmatched query gets an empty list. The
			// article ids 11 and 12 reappear in the price queries below.
			if (sql.startsWith("SELECT SalesArticles.number")) {
				// number, name, detailcategory_id, plu, null, id, ...
				rows.add(Arrays.<Object>asList(101, "Pils", 7, "101", null, 11));
				rows.add(Arrays.<Object>asList(102, "Apfelschorle", 7, "102", null, 12));
			} else if (sql.contains("FROM `detailcategories`")) {
				// The third column becomes the product's group id, which is why the test expects
				// group 3.
				rows.add(Arrays.<Object>asList(7, "Getränke", 3));
			} else if (sql.startsWith("SELECT menucard_id, site_id, price1 FROM SalesArticlePrices WHERE article_id =11")) {
				// Prices are scaled by one million: 3500000 gives 3.5 and 2800000 gives 2.8.
				rows.add(Arrays.<Object>asList(1, 1, 3500000L));
			} else if (sql.startsWith("SELECT menucard_id, site_id, price1 FROM SalesArticlePrices WHERE article_id =12")) {
				rows.add(Arrays.<Object>asList(1, 1, 2800000L));
			}
			return rows;
		}
	}

	/**
	 * Only these two methods answer; every other method returns null, which the proxy cannot unbox
	 * where the return type is primitive.
	 */
	private static ApplicationContext organization(final PersistencySessionV2 session) {
		return (ApplicationContext) Proxy.newProxyInstance(QnipsTest.class.getClassLoader(), new Class<?>[] { ApplicationContext.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getOrganizationId":
						return 9;
					case "getPersistencySession":
						return session;
					default:
						return null;
					}
				});
	}

	@Test
	public void masterDataListsTheArticlesWithTheirPricesAndMarshalsToTheQnipsDocument() throws Exception {
		Rows session = new Rows();
		MasterData data = DataImpl.getInstance().getAllArticles(organization(session));

		List<MasterData.Sortiment.Products.Prod> products = data.getSortiment().getProducts().getProd();
		assertEquals(2, products.size());
		assertEquals("Pils", products.get(0).getName());
		assertEquals(3.5, products.get(0).getPrice().doubleValue(), 0.0001);
		assertEquals(2.8, products.get(1).getPrice().doubleValue(), 0.0001);
		assertEquals(3, products.get(1).getGroupId());

		byte[] xml = QaCodeGenerator.getInstance().marshal(data);
		// Without namespace awareness the parser leaves getLocalName and getNamespaceURI null, so
		// both assertions below need it.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
		assertEquals("Masterdata", root.getLocalName());
		assertEquals("http://www.software-vendor.example/qnipsdocument/", root.getNamespaceURI());
		NodeList prods = root.getElementsByTagName("Prod");
		assertEquals(2, prods.getLength());
		// Products keep the order of the article rows, so the second Prod is article 102.
		assertEquals("Apfelschorle", ((Element) prods.item(1)).getElementsByTagName("Name").item(0).getTextContent());
		assertEquals("102", ((Element) prods.item(1)).getElementsByTagName("PLU").item(0).getTextContent());
	}

	@Test
	public void testDriverGetsItsAnswerFromTheService() throws Exception {
		HttpServer service = QnipsStandIn.start(0);
		// System.out is swapped for a UTF-8 buffer with autoflush, and the original is restored in
		// the finally block.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setProperty("qnips.url", "http://127.0.0.1:" + service.getAddress().getPort() + "/api/pos/v3/");
		try {
			System.setOut(new PrintStream(printed, true, "UTF-8"));
			// Fully qualified, because the imported org.junit.Test would otherwise take the name.
			amadeus.qnips.impl.Test.main(new String[0]);
		} finally {
			System.setOut(out);
			// The property is cleared and the service stopped even when main throws, so no later
			// test sees them.
			System.clearProperty("qnips.url");
			service.stop(0);
		}
		String text = printed.toString("UTF-8");
		assertTrue(text, text.contains("status: 200"));
		assertTrue(text, text.contains("body:{\"qnipsUserName\":\"test\",\"outletId\":\"1\",\"trackingUnits\":[]}"));
	}

	/** An article of an inactive detail category is left out, and a price of 1,10 is sent as 1.1. */
	@Test
	public void articleOfAnInactiveCategoryIsLeftOutAndPricesAreExact() {
		// Article 103 is in detail category 8, which has no row in the category answer (only 7
		// does), so it is dropped and the count stays 2.
		Rows session = new Rows() {
			@Override
			public List<List<Object>> executeJdbcQueryArray(String sql) {
				List<List<Object>> rows = super.executeJdbcQueryArray(sql);
				if (sql.startsWith("SELECT SalesArticles.number")) {
					rows.add(Arrays.<Object>asList(103, "Sekt", 8, "103", null, 13));
				} else if (sql.startsWith("SELECT menucard_id, site_id, price1 FROM SalesArticlePrices WHERE article_id =12")) {
					// Replaces article 12's price row: 1100000 gives 1.1, and toPlainString shows
					// that the value carries no trailing zeros.
					rows.set(0, Arrays.<Object>asList(1, 1, 1100000L));
				}
				return rows;
			}
		};
		List<MasterData.Sortiment.Products.Prod> products = DataImpl.getInstance().getAllArticles(organization(session)).getSortiment().getProducts().getProd();
		assertEquals(2, products.size());
		assertEquals("1.1", products.get(1).getPrice().toPlainString());
	}
}
