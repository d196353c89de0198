/*
 * Sends each waiter's bookings as a report to hotel interface devices when the day is closed.
 * Loading the class creates the single instance and registers it with the Mediator for the
 * "before" phase of "DayEndClosing". The update method finds the active HOTEL devices and stops if
 * there are none. It then asks sortDatas4Waiter to group per-table booking XML by waiter number,
 * using TableDate2Xml to build each booking. For each waiter it wraps the bookings in one report
 * and queues it as a push message to every selected device.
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
	
	private static Observer instance=new WaiterDayEnd();

	static {
		Mediator.getInstance().attach("DayEndClosing", "before", WaiterDayEnd.getInstance());
	}
	
	public static Observer getInstance() {
		return instance;
	}
	
	@Override
	public void update(ApplicationContext appctx, String subject, String action, String id, Map<String, Object> params) {

		long start=System.currentTimeMillis();
		// A null result from readAll ends the handler without sending anything.
		PeripheralEquipmentDevice[] pdevices = (PeripheralEquipmentDevice[]) PeripheralEquipmentDeviceDao.getInstance().readAll(appctx, null);
		if (pdevices == null) {
			return;
		}
		
		List<PeripheralEquipmentDevice> listdev=new ArrayList<PeripheralEquipmentDevice>();
		for (PeripheralEquipmentDevice dev : pdevices) {
			// The type is checked for null before its interface type is read, so devices without a
			// type are skipped instead of failing.
			if (dev.getPeripheralEquipmentType() != null && dev.isActive()
				&& dev.getPeripheralEquipmentType().getSoftwareInterfaceType() == SoftwareInterfaceType.HOTEL) {
				listdev.add(dev);
			}
		}
		if (listdev.size() == 0) {
			return;
		}
		
		// Each map entry is one waiter number with that waiter's booking fragments, in table
		// header order.
		Map<Integer, List<String>> sortlist=sortDatas4Waiter(appctx);
		for (int key : sortlist.keySet()) {
			List<String> tables=sortlist.get(key);
			StringBuilder waiterxml=new StringBuilder();
			
			for (String tabxml : tables) {
				waiterxml.append(tabxml);
			}
			String tosend=null;
			try {
				// The report is XML-escaped as a whole and then Base64-encoded. An encoding
				// failure returns from the handler, so any waiters still left in the loop are not
				// sent.
				tosend = Base64.encodeObject(StringEscapeUtils.escapeXml("<WAITERREPORT>"+waiterxml.toString()+"</WAITERREPORT>"), 3);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			
			Map<String, Object> msgparams = new HashMap<String, Object>();
			// The same params map is shared by the messages for every device of this waiter.
			msgparams.put("innerxml", tosend + "\r\n");
			for (PeripheralEquipmentDevice device : listdev) {
				SimplePushMessage pm=new SimplePushMessage(null, appctx.getOrganizationId(), Actions.INVOKE, Subjects.INTERFACE, device.getNumber()+"", msgparams, 0);
				// The message goes to the device's global ACF, which is the recipient that
				// PushRegistryImpl logs and stores.
				pm.setRecipient(device.getAcf().getGlobalAcf());
				PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);
			}
			// Flushes once per waiter, after that waiter's messages have been saved for all
			// devices.
			appctx.getPersistencySession().flush();
		}
		System.out.println("KellnerUmsatz Hotel Tagesabschluss Dauer : "+(System.currentTimeMillis()-start) + " ms ");
	}

	private Map<Integer, List<String>>  sortDatas4Waiter(ApplicationContext appctx) {
		
		TableHeader[] headers = TableHeaderDao.getInstance().readAll(appctx, null);
		Map<Integer, List<String>> ret = new HashMap<Integer, List<String>>();
		for(TableHeader head : headers) {
			TableData[] tdatas = head.getData(appctx);
			// Headers without table data produce no booking, so a waiter with no data gets no
			// report.
			if(tdatas ==null || tdatas.length == 0){
				continue;
			}
			String xml = TableDate2Xml(appctx, head);
			List<String> list =null;
			// Builds a new list for the first table of a waiter and reuses the stored one for
			// later tables. Putting the list back is only needed for the new list.
			if(ret.get(head.getWaiter().getNumber()) != null){
				list=ret.get(head.getWaiter().getNumber());
				list.add(xml);
			}else{
				list = new ArrayList<String>();
				list.add(xml);
			}
			ret.put(head.getWaiter().getNumber(),list );
		}
		return ret;
	}
	
	private String TableDate2Xml(ApplicationContext appctx, TableHeader table) {

		StringBuilder ret = new StringBuilder();

		ret.append("<BOOKING>");

		// A credit note refers to the invoice it corrects, so it takes the parent bill number.
		// Every other booking uses its own bill number.
		if (table.getAccountingType() == AccountingType.CREDITNOTE) {

			try {

				// If the parent bill number is null, no INVOICENR element is written. If the
				// lookup throws a NullPointerException, the element holds 0.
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
		} else {
			ret.append("<INVOICENR>");
			ret.append(table.getBillnumber());
			ret.append("</INVOICENR>");

		}

		ret.append("<WAITERNR>");
		ret.append(table.getWaiter().getNumber());
		ret.append("</WAITERNR>");
		ret.append("<WAITERNAME>");
		ret.append(table.getWaiter().getName());
		ret.append("</WAITERNAME>");

		// The table's booking lines come from Hotel.table2Xml and are placed inside the same
		// BOOKING element.
		ret.append(Hotel.table2Xml(appctx, table,false));

		ret.append("</BOOKING>");
		return ret.toString();
		
	}

}
