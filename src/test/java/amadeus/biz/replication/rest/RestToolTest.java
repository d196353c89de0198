/*
 * Tests the replication conversions of RestTool and ExcelTool, and the weekday bit sets of both
 * recurrence packages. Beans are built with the generated ObjectFactory. They are either
 * marshalled to XML bytes and read back, or turned by fromXml into maps that hold a list of rows
 * for each object kind, such as "mecgroups" or "timerules", and are checked by row and column
 * position. In these row lists the first bean sits at index 1. The Excel test writes such a map to
 * a workbook, edits the sheet with POI, and reads it back. The weekday tests build sets from OR-ed
 * bit values and check setWeekday and unsetWeekday on them.
 */
package amadeus.biz.replication.rest;

import static org.junit.Assert.assertEquals;

import amadeus.biz.replication.excel.ExcelTool;
import amadeus.biz.replication.rest.code.Data;
import amadeus.biz.replication.rest.code.Mecgroup;
import amadeus.biz.replication.rest.code.Menucard;
import amadeus.biz.replication.rest.code.ObjectFactory;
import amadeus.biz.replication.rest.code.Replication;
import amadeus.biz.replication.rest.code.Timerule;
import amadeus.biz.timer.recurrences.WeekDay;
import amadeus.biz.timer.recurrences.WeekOfMonth;
import amadeus.biz.timer.recurrences.impl.MonthlyRecurrenceImpl;
import amadeus.biz.timer.recurrences.impl.WeekDayCollectionImpl;
import amadeus.biz.timer.recurrences.impl.YearlyRecurrenceImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.impl.OrganizationImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.ParameterizedType;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

public class RestToolTest {

	/** A replication with one bean in every list of its data is written and read back unchanged. */
	@Test
	public void everyBeanRoundTrips() throws Exception {
		ObjectFactory factory = new ObjectFactory();
		Replication replication = factory.createReplication();
		replication.setData(factory.createData());
		int number = 1;
		// Every getter of Data that returns a List gets one bean of its element type, so a list
		// added to Data is covered without changing this test.
		for (Method getter : Data.class.getMethods()) {
			if (getter.getReturnType() != List.class) continue;
			// The element type is read from the getter's generic return type, and the bean comes
			// from the factory method "create" plus that type's simple name.
			Class<?> type = (Class<?>) ((ParameterizedType) getter.getGenericReturnType()).getActualTypeArguments()[0];
			Object bean = ObjectFactory.class.getMethod("create" + type.getSimpleName()).invoke(factory);
			for (Method m : type.getMethods()) {
				// Numbers count up from 1 across all beans. Names are the getter's name without
				// "get", so getSiteoverview gives "Siteoverview", as asserted at the end.
				if (m.getName().equals("setNumber")) m.invoke(bean, number++);
				if (m.getName().equals("setName")) m.invoke(bean, getter.getName().substring(3));
				if (m.getName().equals("setActive")) m.invoke(bean, true);
			}
			((List<Object>) getter.invoke(replication.getData())).add(bean);
		}
		// Fields the loop does not set are filled by hand for a few beans and checked one by one
		// after the round trip.
		Menucard.Assignedsites sites = factory.createMenucardAssignedsites();
		sites.getSite().add(4);
		replication.getData().getMenucard().get(0).setAssignedsites(sites);
		replication.getData().getMeccode().get(0).setColor("#ff0000");
		replication.getData().getUser().get(0).setUsername("anna");
		replication.getData().getSite().get(0).setPrintonhold(Boolean.TRUE);

		byte[] xml = RestTool.getInstance().marshal(replication);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// The root element must be in the replication namespace, or it would not be read back as a
		// Replication.
		assertEquals("http://www.amadeus-software.at/replication",
				dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement().getNamespaceURI());
		Replication back = RestTool.getInstance().unmarshal(xml);
		// Marshalling the read-back object to the same text as the first output checks every field
		// of every bean at once.
		assertEquals(new String(xml, RestTool.ENCODING), new String(RestTool.getInstance().marshal(back), RestTool.ENCODING));
		assertEquals(Integer.valueOf(4), back.getData().getMenucard().get(0).getAssignedsites().getSite().get(0));
		assertEquals("#ff0000", back.getData().getMeccode().get(0).getColor());
		assertEquals("anna", back.getData().getUser().get(0).getUsername());
		assertEquals(Boolean.TRUE, back.getData().getSite().get(0).isPrintonhold());
		assertEquals("Siteoverview", back.getData().getSiteoverview().get(0).getName());
	}

	/** An active waiter who is no master waiter is written as no master. */
	@Test
	public void waiterMasterFlagComesFromItsOwnColumn() {
		java.util.Map<String, List<List<Object>>> objects = new java.util.HashMap<String, List<List<Object>>>();
		// The row's columns go by position. The value "Y" at index 3 and "N" at index 6 must come
		// out as active true and master false, so master is not taken from the active column.
		objects.put("waiters", java.util.Collections.singletonList(java.util.Arrays.<Object>asList("1", "", "Anna", "Y", "", "", "N", "-1", null, null, null, null)));
		// toXml is given no context here, and its XML is unmarshalled, so the check runs on the
		// replication beans themselves.
		Replication back = RestTool.getInstance().unmarshal(RestTool.getInstance().toXml(null, objects));
		assertEquals(Boolean.TRUE, back.getData().getWaiter().get(0).isActive());
		assertEquals(Boolean.FALSE, back.getData().getWaiter().get(0).isMaster());
	}

	/** A mec group's picture a little wider than 4:3 is cropped and scaled to 200x150. */
	@Test
	public void imageSlightlyWiderThanFourToThreeIsCropped() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// 403×300 is 3 pixels wider than 4:3 (400×300). After cropping, it is scaled to the
		// expected 200×150.
		ImageIO.write(new BufferedImage(403, 300, BufferedImage.TYPE_INT_RGB), "PNG", png);
		ObjectFactory factory = new ObjectFactory();
		Replication replication = factory.createReplication();
		replication.setData(factory.createData());
		Mecgroup group = factory.createMecgroup();
		group.setImage("data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
		replication.getData().getMecgroup().add(group);
		// Row 1 of "mecgroups" is the only group; column 5 holds its picture as a data URL.
		String image = (String) RestTool.getInstance().fromXml(null, replication).get("mecgroups").get(1).get(5);
		// The Base64 payload starts after the first comma, behind the "data:image/png;base64"
		// prefix.
		BufferedImage back = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image.substring(image.indexOf(',') + 1))));
		assertEquals(200, back.getWidth());
		assertEquals(150, back.getHeight());
	}

	/** A master data sheet with two empty rows (one emptied, one left out) between two mec groups is imported with both. */
	@Test
	public void excelImportReadsPastEmptyRows() throws Exception {
		Map<String, List<List<Object>>> objects = new java.util.HashMap<String, List<List<Object>>>();
		// toExcel writes these two groups as rows of the sheet "Mec-Gruppen".
		objects.put("mecgroups", java.util.Arrays.asList(java.util.Arrays.<Object>asList("1", "", "Karte", "Y"), java.util.Arrays.<Object>asList("2", "", "Bar", "Y")));
		HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(ExcelTool.getInstance().toExcel(objects)));
		// Moving sheet row 2, the group "Bar", two rows down to row 4 leaves row 2 as an emptied
		// row and row 3 as a row that does not exist.
		workbook.getSheet("Mec-Gruppen").shiftRows(2, 2, 2);
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		workbook.write(xls);
		List<List<Object>> rows = ExcelTool.getInstance().fromExcel(xls.toByteArray()).get("mecgroups");
		// Three rows with "Bar" at index 2 show that the empty rows are neither returned nor end
		// the reading.
		assertEquals(3, rows.size());
		assertEquals("Bar", rows.get(2).get(2));
	}

	/** A replicated monthly and a yearly time rule in the first and the last week of the month keep those weeks. */
	@Test
	public void timeRulesKeepTheirWeeksOfMonth() throws Exception {
		ObjectFactory factory = new ObjectFactory();
		Replication replication = factory.createReplication();
		replication.setData(factory.createData());
		Timerule.Recurrence.Constraint constraint = factory.createTimeruleRecurrenceConstraint();
		// One constraint with a fixed start date serves both rules, so the result does not depend
		// on the day the test runs.
		constraint.setStartdate(DatatypeFactory.newInstance().newXMLGregorianCalendar("2026-12-01"));
		Timerule monthly = factory.createTimerule();
		monthly.setRecurrence(factory.createTimeruleRecurrence());
		monthly.getRecurrence().setMonthly(factory.createTimeruleRecurrenceMonthly());
		monthly.getRecurrence().getMonthly().setWeekOfMonth(factory.createTimeruleRecurrenceMonthlyWeekOfMonth());
		monthly.getRecurrence().getMonthly().getWeekOfMonth().setFirst(Boolean.TRUE);
		monthly.getRecurrence().setConstraint(constraint);
		Timerule yearly = factory.createTimerule();
		yearly.setRecurrence(factory.createTimeruleRecurrence());
		yearly.getRecurrence().setYearly(factory.createTimeruleRecurrenceYearly());
		yearly.getRecurrence().getYearly().setWeekOfMonth(factory.createTimeruleRecurrenceYearlyWeekOfMonth());
		yearly.getRecurrence().getYearly().getWeekOfMonth().setLast(Boolean.TRUE);
		yearly.getRecurrence().setConstraint(constraint);
		replication.getData().getTimerule().add(monthly);
		replication.getData().getTimerule().add(yearly);
		// The proxy answers getOrganization with a new OrganizationImpl and every other method
		// with null, which is enough context for fromXml here.
		ApplicationContext appctx = (ApplicationContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ApplicationContext.class }, (proxy, method, args) -> "getOrganization".equals(method.getName()) ? new OrganizationImpl() : null);
		List<List<Object>> rules = RestTool.getInstance().fromXml(appctx, replication).get("timerules");
		// Column 8 of a time rule row holds its recurrence object; row 1 is the monthly rule and
		// row 2 the yearly one.
		assertEquals(WeekOfMonth.FIRST.getValue(), ((MonthlyRecurrenceImpl) rules.get(1).get(8)).getWeekOfMonth().getWeeksOfMonth());
		assertEquals(WeekOfMonth.LAST.getValue(), ((YearlyRecurrenceImpl) rules.get(2).get(8)).getWeekOfMonth().getWeeksOfMonth());
	}

	/** On days Monday and Saturday, setting the work week adds Tuesday to Friday and unsetting it leaves Saturday. */
	@Test
	public void workWeekSetsAndUnsetsOnlyItsDays() {
		// Monday and Saturday as OR-ed bits. Setting WORKWEEK ORs in its days, so Saturday stays;
		// unsetting it clears only its days, so Monday goes and Saturday stays.
		WeekDayCollectionImpl days = new WeekDayCollectionImpl(WeekDay.MONDAY.getValue() | WeekDay.SATURDAY.getValue());
		days.setWeekday(WeekDay.WORKWEEK);
		assertEquals(WeekDay.WORKWEEK.getValue() | WeekDay.SATURDAY.getValue(), days.getWeekdays());
		days = new WeekDayCollectionImpl(WeekDay.MONDAY.getValue() | WeekDay.SATURDAY.getValue());
		days.unsetWeekday(WeekDay.WORKWEEK);
		assertEquals(WeekDay.SATURDAY.getValue(), days.getWeekdays());
	}

	/** The same for the weekdays of the time constraints' recurrences. */
	@Test
	public void constraintsWorkWeekSetsAndUnsetsOnlyItsDays() {
		// The same two checks with the constraints package's own WeekDay and collection classes,
		// whose bit values are separate from those above.
		amadeus.branch.constraints.recurrences.impl.WeekDayCollectionImpl days = new amadeus.branch.constraints.recurrences.impl.WeekDayCollectionImpl(
				amadeus.branch.constraints.recurrences.WeekDay.MONDAY.getValue() | amadeus.branch.constraints.recurrences.WeekDay.SATURDAY.getValue());
		days.setWeekday(amadeus.branch.constraints.recurrences.WeekDay.WORKWEEK);
		assertEquals(amadeus.branch.constraints.recurrences.WeekDay.WORKWEEK.getValue() | amadeus.branch.constraints.recurrences.WeekDay.SATURDAY.getValue(), days.getWeekdays());
		days = new amadeus.branch.constraints.recurrences.impl.WeekDayCollectionImpl(
				amadeus.branch.constraints.recurrences.WeekDay.MONDAY.getValue() | amadeus.branch.constraints.recurrences.WeekDay.SATURDAY.getValue());
		days.unsetWeekday(amadeus.branch.constraints.recurrences.WeekDay.WORKWEEK);
		assertEquals(amadeus.branch.constraints.recurrences.WeekDay.SATURDAY.getValue(), days.getWeekdays());
	}
}
