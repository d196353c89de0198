package amadeus.biz.replication.rest;

import static org.junit.Assert.assertEquals;

import amadeus.biz.replication.rest.code.Data;
import amadeus.biz.replication.rest.code.Menucard;
import amadeus.biz.replication.rest.code.ObjectFactory;
import amadeus.biz.replication.rest.code.Replication;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

public class RestToolTest {

	/** A replication with one bean in every list of its data is written and read back unchanged. */
	@Test
	public void everyBeanRoundTrips() throws Exception {
		ObjectFactory factory = new ObjectFactory();
		Replication replication = factory.createReplication();
		replication.setData(factory.createData());
		int number = 1;
		for (Method getter : Data.class.getMethods()) {
			if (getter.getReturnType() != List.class) continue;
			Class<?> type = (Class<?>) ((ParameterizedType) getter.getGenericReturnType()).getActualTypeArguments()[0];
			Object bean = ObjectFactory.class.getMethod("create" + type.getSimpleName()).invoke(factory);
			for (Method m : type.getMethods()) {
				if (m.getName().equals("setNumber")) m.invoke(bean, number++);
				if (m.getName().equals("setName")) m.invoke(bean, getter.getName().substring(3));
				if (m.getName().equals("setActive")) m.invoke(bean, true);
			}
			((List<Object>) getter.invoke(replication.getData())).add(bean);
		}
		Menucard.Assignedsites sites = factory.createMenucardAssignedsites();
		sites.getSite().add(4);
		replication.getData().getMenucard().get(0).setAssignedsites(sites);
		replication.getData().getMeccode().get(0).setColor("#ff0000");
		replication.getData().getUser().get(0).setUsername("anna");
		replication.getData().getSite().get(0).setPrintonhold(Boolean.TRUE);

		byte[] xml = RestTool.getInstance().marshal(replication);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		assertEquals("http://www.amadeus-software.at/replication",
				dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement().getNamespaceURI());
		Replication back = RestTool.getInstance().unmarshal(xml);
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
		objects.put("waiters", java.util.Collections.singletonList(java.util.Arrays.<Object>asList("1", "", "Anna", "Y", "", "", "N", "-1", null, null, null, null)));
		Replication back = RestTool.getInstance().unmarshal(RestTool.getInstance().toXml(null, objects));
		assertEquals(Boolean.TRUE, back.getData().getWaiter().get(0).isActive());
		assertEquals(Boolean.FALSE, back.getData().getWaiter().get(0).isMaster());
	}
}
