/*
 * Sends each waiter's day-end bookings to every active hotel-interface device, triggered before
 * the DayEndClosing event. Loading the class creates the single observer and attaches it to the
 * Mediator. update first selects the matching devices. It then groups one BOOKING element per
 * table that has data under that table's waiter number. Each waiter's group is wrapped in a
 * WAITERREPORT element, XML-escaped, Base64-encoded and pushed once to every device, and the
 * persistence session is flushed after each waiter.
 */
package amadeus.biz.interpreter.impl.rmi;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Subjects;
import amadeus.biz.interpreter.impl.finance.Hotel;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.push.impl.PushRegistryImpl;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.branch.booking.AccountingType;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.dao.TableHeaderDao;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.dao.PeripheralEquipmentDeviceDao;
import amadeus.common.ApplicationContext;
import amadeus.mediator.Mediator;
import amadeus.mediator.Observer;
import amadeus.types.peripheralequipment.SoftwareInterfaceType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public class WaiterDayEnd implements Observer {
	
	/**
	 * Declared before the static block because static initializers run in textual order, so
	 * getInstance() below already returns this object when it is attached.
	 */
	private static Observer instance = new WaiterDayEnd();
	
	static {
		// Registration happens only once this class is loaded; until then day-end closing does not
		// notify it.
		Mediator.getInstance()
		        .attach("DayEndClosing", "before", getInstance());
	}
	
	public static Observer getInstance() {return instance;}
	
	public void update(ApplicationContext appctx,
	        String subject,
	        String action,
	        String id,
	        Map<String, Object> params) {
		
		
		long start = System.currentTimeMillis();
		// readAll with a null second argument is used here to fetch every device; a null result
		// ends the run with nothing sent.
		PeripheralEquipmentDevice[] pdevices = (PeripheralEquipmentDevice[]) PeripheralEquipmentDeviceDao.getInstance()
		        .readAll(appctx,
		                null);
		
		if (pdevices == null)
			return;
		
		List<PeripheralEquipmentDevice> listdev = new ArrayList<PeripheralEquipmentDevice>();
		
		// The type is checked for null before its interface type is read; inactive devices and
		// devices of other interface types are skipped.
		for (PeripheralEquipmentDevice dev : pdevices)
			if ((dev.getPeripheralEquipmentType() != null) && dev.isActive() && (dev.getPeripheralEquipmentType()
			        .getSoftwareInterfaceType() == SoftwareInterfaceType.HOTEL))
				listdev.add(dev);
		
		// Without a hotel device the tables are never read.
		if (listdev.size() == 0)
			return;
		
		Map<Integer, List<String>> sortlist = sortDatas4Waiter(appctx);
		
		// One message goes out per waiter and device, so 2 waiters and 3 hotel devices give 6
		// pushes.
		for (int key : sortlist.keySet()) {
			
			List<String> tables = sortlist.get(key);
			StringBuilder waiterxml = new StringBuilder();
			
			for (String tabxml : tables)
				waiterxml.append(tabxml);
			
			String tosend = null;
			
			try {
				// Escaping applies to the whole report, including the generated tags, before
				// encoding; an IOException stops the run, so waiters not yet reached get no
				// message.
				tosend = Base64.encodeObject(StringEscapeUtils.escapeXml("<WAITERREPORT>" + waiterxml.toString() + "</WAITERREPORT>"), 3);
			}
			catch (IOException e) {
				e.printStackTrace();
				return;
			}
			
			Map<String, Object> msgparams = new HashMap<String, Object>();
			// The same parameter map, with a trailing CRLF after the encoded text, is shared by
			// every device's message for this waiter.
			msgparams.put("innerxml", tosend + "\r\n");
			
			for (PeripheralEquipmentDevice device : listdev) {
				// The device number, turned into a string, is the message id, and the recipient
				// comes from the device's acf.
				SimplePushMessage pm = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.INVOKE, Subjects.INTERFACE, "" +
				        device.getNumber(), msgparams, 0);
				pm.setRecipient(device.getAcf().getGlobalAcf());
				PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);
			}
			
			// Flushing per waiter writes whatever the push calls changed before the next waiter is
			// built.
			appctx.getPersistencySession().flush();
			
		}
		
		// Logs the total run time in milliseconds to standard output.
		System.out.println("KellnerUmsatz Hotel Tagesabschluss Dauer : " + (System.currentTimeMillis() - start) + " ms ");
		
	}
	
	
	/**
	 * Method to find all the tables with data and sort their XML for each waiter (one waiter can have several tables)
	 * 
	 * @param appctx
	 */
	private Map<Integer, List<String>> sortDatas4Waiter(ApplicationContext appctx) {
		
		TableHeader[] headers = TableHeaderDao.getInstance().readAll(appctx, null);
		Map<Integer, List<String>> ret = new HashMap<Integer, List<String>>();
		
		for (TableHeader head : headers) { 

			// Tables whose data is null or empty produce no BOOKING and no map entry.
			TableData[] tdatas = head.getData(appctx);
			
			if ((tdatas == null) || (tdatas.length == 0))			
				continue;
			
			String xml = TableDate2Xml(appctx, head);
			
			List<String> list = null;
			
			// The first table of a waiter starts a new list and later tables append to it; the put
			// below stores that list either way.
			if (ret.get(head.getWaiter().getNumber()) != null) {
				list = ret.get(head.getWaiter().getNumber());
				list.add(xml);
			}
			else {
				list = new ArrayList<String>();
				list.add(xml);
			}
			
			ret.put(head.getWaiter().getNumber(), list);
			
		}
		
		return ret;
	}
	
	
	
	/**
	 * Builds one BOOKING element: invoice number, waiter number and name, then the table content from
	 * Hotel.
	 */
	private String TableDate2Xml(ApplicationContext appctx, TableHeader table) {
		
		// Values are appended without escaping here, because update escapes the finished report as
		// a whole.
		StringBuilder ret = new StringBuilder();
		ret.append("<BOOKING>");
		
		// A credit note carries its parent bill number instead of its own; when the parent number
		// is null the INVOICENR element is left out, and if the lookup throws NullPointerException
		// it becomes 0.
		if (table.getAccountingType() == AccountingType.CREDITNOTE) {
			try {

				if (table.getParentBillNumber(appctx) != null) {
					ret.append("<INVOICENR>");
					ret.append(table.getParentBillNumber(appctx));
					ret.append("</INVOICENR>");
				}
			} catch (NullPointerException e) {
				ret.append("<INVOICENR>");
				ret.append(0);
				ret.append("</INVOICENR>");
			}
		}
		else {
			ret.append("<INVOICENR>");
			ret.append(table.getBillnumber());
			ret.append("</INVOICENR>");
		}
		
		// getWaiter() must be non-null here, as in sortDatas4Waiter.
		ret.append("<WAITERNR>");
		ret.append(table.getWaiter().getNumber());
		ret.append("</WAITERNR>");
		
		ret.append("<WAITERNAME>");
		ret.append(table.getWaiter().getName());
		ret.append("</WAITERNAME>");
		
		// The table content from Hotel follows the waiter fields inside the same BOOKING element.
		ret.append(Hotel.table2Xml(appctx, table, false));
		
		ret.append("</BOOKING>");
		
		return ret.toString();
		
	}
	
}
