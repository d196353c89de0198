/*
 * Exports bill and credit-note bookings as CSV text wrapped in kFile, zFile and bFile tags and
 * sends it to a peripheral device as push messages; it also imports debitor records from XML sent
 * by the device. handleExportRequest decodes a Base64 command and dispatches on its action tag,
 * while exectuteDayEnd runs the K/Z export, drops the list of exported header ids, then runs the B
 * export. Running counters and the comma-separated list of exported header ids persist per device
 * as key/value Replication entries, read before and written after each export. When the device's
 * Acf is inactive, the text is stored under a "Pushmessages_" key and sent by a later K/Z export
 * while the Acf is active. The debitor import gathers multi-row INSERT text in instance fields
 * across setDebitor calls and runs it in excuteDebitorInsert, so those fields are state shared by
 * every caller of the singleton.
 */
package amadeus.biz.interpreter.impl.rmi;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.push.impl.PushRegistryImpl;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.Debitor;
import amadeus.branch.FinanceType;
import amadeus.branch.article.Vat;
import amadeus.branch.article.dao.VatDao;
import amadeus.branch.booking.AccountingType;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.dao.TableHeaderDao;
import amadeus.branch.booking.impl.CompressionManagerImpl;
import amadeus.branch.dao.DebitorDao;
import amadeus.branch.dao.FinanceTypeDao;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.replication.Replication;
import amadeus.branch.replication.ReplicationManager;
import amadeus.branch.replication.impl.ReplicationManagerImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.crm.address.PostalAddress;
import amadeus.crm.address.dao.PostalAddressDao;
import amadeus.crm.definitions.Country;
import amadeus.crm.profile.NaturalPerson;
import amadeus.crm.profile.dao.NaturalPersonDao;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Section;

import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.NoResultException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Handles the ProAlpha interface: exports the K, Z and B files as push messages and imports debitors.
 */
public final class ProAlphaHandler {

	/**
	 * Created eagerly; with the private constructor this is the only instance, so the statement
	 * builders and counters below are shared by all callers.
	 */
	private static ProAlphaHandler instance = new ProAlphaHandler();
	/**
	 * Keys of the per-device Replication entries holding the last Beleg number, the last Lfd
	 * number for K lines and the last number used for B lines.
	 */
	private static String lastBeleg = "lastBelegNumber";
	private static String lastLfd = "lastLfdNumber";
	private static String lastBFileLfd = "lastBFileNumber";
	/**
	 * INSERT statement text for new rows; null means no row has been gathered yet. setDebitor
	 * creates each builder with its first row, and excuteDebitorInsert runs the statements and
	 * resets them to null.
	 */
	private StringBuilder insertnaturelPerson = null;
	private StringBuilder insertPostalAdress = null;
	private StringBuilder insertDebitor = null;
	/**
	 * Id and number of the most recently appended NaturalPersons row; seeded from the DAO's next
	 * id and MAX(number)+1, then raised by one before each further row.
	 */
	private int naturalPersonId = 0;
	private int naturalPersonNr = 0;
	/**
	 * Set together with insertPostalAdress, so it holds a value whenever that builder exists; it
	 * is unboxed in Math.max during updates.
	 */
	private Integer pAdressId = null;
	private int pAdressNr = 0;
	/**
	 * Id for the next Debitors row; unlike the person and address counters it points past the last
	 * appended row and is raised after each append.
	 */
	private int debitorid;

	private ProAlphaHandler() {
	}

	/**
	 * @return the singleton instance.
	 */
	public static ProAlphaHandler getInstance() {
		return instance;
	}

	/**
	 * Builds the response Section and Dataset returned by handleExportRequest.
	 */
	private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;

	/**
	 * reads the lastBelegNumber saved in the Replication, sets it to 1 if missing or invalid
	 * @return lastBelegNumber lastBelegNumber
	 */
	private Integer getReplicationLastBelegnumber(ApplicationContext appctx, PeripheralEquipmentDevice device) {
		// Looks up this device's entry under the lastBelegNumber key.
		ReplicationManager repliManager = ReplicationManagerImpl.getInstance();
		Replication lastBelegnumber = repliManager.find(appctx, device, lastBeleg);

		// A missing entry is sent to the same catch as an unparsable value, so both cases store 1
		// and return 1; for example a stored value of "abc" or no entry at all yields 1.
		try {
			if (lastBelegnumber == null) {
				throw new NumberFormatException();
			}
			return new Integer(lastBelegnumber.getValue()).intValue();
		} catch (NumberFormatException ex) {
			// Writing 1 back means later reads find a parsable value instead of repeating the
			// reset.
			setReplicationLastBelegnummber(appctx, device, 1);
			return 1;
		}
	}

	/**
	 * saves the value in the Replication 
	 */
	private void setReplicationLastBelegnummber(ApplicationContext appctx, PeripheralEquipmentDevice device, int value) {
		ReplicationManager repliManager = ReplicationManagerImpl.getInstance();
		// Reuses the existing entry for this key, or creates a new one for the device when none
		// exists.
		Replication lastBelegnumber = repliManager.find(appctx, device, lastBeleg);
		if (lastBelegnumber == null) {
			lastBelegnumber = repliManager.newInstance(appctx, device);
		}
		if (lastBelegnumber != null) {
			// Stored as a decimal string, the form the matching getter parses.
			lastBelegnumber.setKeyValue(lastBeleg, "" + value);
			repliManager.saveReplication(appctx, lastBelegnumber);
		}
	}

	/**
	 * reads the last LfdNumber saved in the Replication, sets it to 1 if missing or invalid
	 * @return lastLfdNumber lastLfdNumber
	 */
	private Integer getReplicationLastLfdnumber(ApplicationContext appctx, PeripheralEquipmentDevice device) {
		ReplicationManager repliManager = ReplicationManagerImpl.getInstance();
		// Same find-or-reset pattern as for the Beleg number, under the lastLfdNumber key.
		Replication lastlfdNr = repliManager.find(appctx, device, lastLfd);
		try {
			if (lastlfdNr == null) {
				throw new NumberFormatException();
			}
			return new Integer(lastlfdNr.getValue());
		} catch (NumberFormatException ex) {
			setReplicationLastLfdnummber(appctx, device, 1);
			return 1;
		}
	}

	/**
	 * reads the last B file LfdNumber saved in the Replication, sets it to 1 if missing or invalid
	 */
	private Integer getReplicationBFileLastLfdnummber(ApplicationContext appctx, PeripheralEquipmentDevice device) {
		ReplicationManager repliManager = ReplicationManagerImpl.getInstance();
		// Same find-or-reset pattern, under the key used for the B-file line number.
		Replication lastlfdNr = repliManager.find(appctx, device, lastBFileLfd);
		try {
			if (lastlfdNr == null) {
				throw new NumberFormatException();
			}
			return new Integer(lastlfdNr.getValue());
		} catch (NumberFormatException ex) {
			setReplicationBFileLastLfdnummber(appctx, device, 1);
			return 1;
		}
	}

	/**
	 * saves the last B file number in the Replication 
	 */
	private void setReplicationBFileLastLfdnummber(ApplicationContext appctx, PeripheralEquipmentDevice device, int value) {
		ReplicationManager repliManager = ReplicationManagerImpl.getInstance();
		// Same find-or-create-then-save pattern as the Beleg setter, for the B-file key.
		Replication lastlfdNr = repliManager.find(appctx, device, lastBFileLfd);
		if (lastlfdNr == null) {
			lastlfdNr = repliManager.newInstance(appctx, device);
		}
		if (lastlfdNr != null) {
			lastlfdNr.setKeyValue(lastBFileLfd, "" + value);
			repliManager.saveReplication(appctx, lastlfdNr);
		}
	}

	/**
	 * save the lastLfdnummber in the Replication 
	 */
	private void setReplicationLastLfdnummber(ApplicationContext appctx, PeripheralEquipmentDevice device, int value) {
		ReplicationManager repliManager = ReplicationManagerImpl.getInstance();
		// Same find-or-create-then-save pattern, for the lastLfdNumber key.
		Replication lastlfdnr = repliManager.find(appctx, device, lastLfd);
		if (lastlfdnr == null) {
			lastlfdnr = repliManager.newInstance(appctx, device);
		}
		if (lastlfdnr != null) {
			lastlfdnr.setKeyValue(lastLfd, "" + value);
			repliManager.saveReplication(appctx, lastlfdnr);
		}
	}

	/**
	 * decodes the command and runs the export or the debitor import
	 * @param appctx ApplicationContext
	 * @param command Command
	 * @return result success or fail with the command id, on import the data set with the counts
	 */
	public synchronized Result[] handleExportRequest(ApplicationContext appctx, Command command, PeripheralEquipmentDevice device) {

		// The result carries one section named "remote.method.invocation" with a single dataset;
		// only the import branch fills its counts and status, so an export returns it empty.
		Section remoteMethodInvocation = factory.createSection("remote.method.invocation");
		Dataset dataset = factory.createDataset();
		remoteMethodInvocation.getDataset().add(dataset);
		String xml;
		String action = "";
		try {
			// The command's xml is decoded from Base64 and deserialized as a String; action is the
			// text between the first action tags, or null when they are absent, in which case
			// neither branch runs and the method still reports success.
			xml = (String) Base64.decodeToObject(command.getXml());
			action = StringUtils.substringBetween(xml, "<action>", "</action>");

		} catch (EOFException ex) {
			SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			sr.setAmadeusCode(CodeDefinition.OKAY.toString());
			sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
			sr.setParams(new Object[] {command.getId(), "no valid XML received!"});
			return new Result[] {sr};
		} catch (NullPointerException ex) {
			SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			sr.setAmadeusCode(CodeDefinition.OKAY.toString());
			sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
			sr.setParams(new Object[] {command.getId(), "no valid XML received!"});
			return new Result[] {sr};
		} catch (IOException e) {
			SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			sr.setAmadeusCode(CodeDefinition.OKAY.toString());
			sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
			sr.setParams(new Object[] {command.getId(), e.getMessage()});
			return new Result[] {sr};
		} catch (ClassNotFoundException e) {
			SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			sr.setAmadeusCode(CodeDefinition.OKAY.toString());
			sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
			sr.setParams(new Object[] {command.getId(), e.getMessage()});
			return new Result[] {sr};
		}

		if ("export".equalsIgnoreCase(action)) {
			// Both getters fall back to 1 when the stored value is missing or not a number.
			Integer lastBelegNumber = getReplicationLastBelegnumber(appctx, device);
			Integer lastLfdNumber = getReplicationLastLfdnumber(appctx, device);
			if (lastBelegNumber == null || lastLfdNumber == null) {
				SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
				sr.setAmadeusCode(CodeDefinition.OKAY.toString());
				sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
				sr.setParams(new Object[] {command.getId(), "In Replication lastBelegNumber and lastLfdNumber must be set"});
				return new Result[] {sr};
			}
			// The export writes the advanced counters back to Replication itself.
			exportKandZFilesWithPushMessages(appctx, device, lastBelegNumber, lastLfdNumber);
		} else if ("import".equalsIgnoreCase(action)) {
			// Numbers of debitors already stored with this device's id as source_id; they decide
			// between insert and update.
			Integer[] alldebits = getAllDebitors(appctx, String.valueOf(device.getId()));
			// One entry per debitor block; a message without blocks yields null, replaced by an
			// empty array so the loop is skipped and both counts become 0.
			String[] debitorsXml = StringUtils.substringsBetween(xml, "<debitor>", "</debitor>");
			if (debitorsXml == null) {
				debitorsXml = new String[0];
			}
			// Clears any leftover statement text so only this request's rows are inserted.
			insertDebitor = null;
			insertPostalAdress = null;
			insertnaturelPerson = null;
			for (String deb : debitorsXml) {
				// Removes every double quote and backslash from the block, so extracted values
				// contain neither; setDebitor later writes values inside double-quoted literals.
				deb = StringUtils.replace(deb, "\"", "");
				deb = StringUtils.replace(deb, "\\", "");
				// Each field is the trimmed text between the first matching tags in the block; a
				// missing or blank field becomes null.
				String customer = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<customer>", "</customer>"));
				String firstname = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<firstname>", "</firstname>"));
				String middlename = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<middlename>", "</middlename>"));
				String lastname = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<lastname>", "</lastname>"));
				String street = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<street>", "</street>"));
				String streetnumber = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<streetnumber>", "</streetnumber>"));
				String street2 = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<street2>", "</street2>"));
				String street3 = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<street3>", "</street3>"));
				String zip = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<zip>", "</zip>"));
				String city = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<city>", "</city>"));
				String state = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<state>", "</state>"));				
				String country = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<country>", "</country>"));

				// "A" is mapped to "AT" before the country lookup.
				if ("A".equals(country)) {
					country = "AT";
				}

				Country c;
				// Any exception from the lookup falls back to Country.AUSTRIA.
				try {
					c = Country.getCountry(country);
				} catch (Exception exc) {
					c = Country.AUSTRIA;
				}

				// debnr stays 0 when customer is null or not all digits; an all-digit value beyond
				// int range, such as "99999999999", throws, is logged, and the block is skipped.
				int debnr = 0;
				if (StringUtils.isNumeric(customer)) {
					try {
						debnr = new Integer(customer);
					} catch (NumberFormatException ex) {
						ApplicationController.getInstance().getEasyLogger().info("No valid Customer Number received by ProAlpha", null, null);
						continue;
					}
				}

				// A debnr of 0 counts as new unless a stored debitor of this device has number 0.
				boolean isnew = isNewDebior(alldebits, debnr);
				// Blocks missing any of these fields are skipped; first name, middle name,
				// street2, street3 and state are optional.
				if (customer != null && street != null && streetnumber != null && lastname != null && zip != null && city != null && country != null) {
					// sourceSystem is the device's software interface type and sourceId its id,
					// the same value getAllDebitors filters on.
					setDebitor(appctx, lastname, customer, firstname, middlename, street, streetnumber, street2, street3, zip, city, state, country, c,
							device.getPeripheralEquipmentType().getSoftwareInterfaceType().toString(), String.valueOf(device.getId()), isnew, debnr);
				}
			}
			// Runs the gathered inserts and returns the number of Debitors rows inserted, or -1 on
			// failure.
			int count = excuteDebitorInsert(appctx);
			if (count < 0) {
				SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
				sr.setAmadeusCode(CodeDefinition.OKAY.toString());
				sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
				sr.setParams(new Object[] {command.getId(), "Error by inserting!"});
				return new Result[] {sr};
			}
			// Every received block that was not inserted counts as changed; for example 5 blocks
			// with 3 inserted gives 2, which includes updated debitors and blocks skipped above.
			int changed = debitorsXml.length - count;
			dataset.setCountInsert(count);
			dataset.setCountChanged(changed);
			dataset.setStatus("OKAY");
		}

		// Export, import and an unknown action all end with this SUCCESS result carrying the
		// section.
		SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		sr.setAmadeusCode(CodeDefinition.OKAY.toString());
		sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
		sr.setParams(new Object[] {command.getId(), "okay", remoteMethodInvocation});
		return new Result[] {sr};
	}

	/**
	 * runs the day end export of the K, Z and B files
	 * @param appctx ApplicationContext
	 * @param device PeripheralEquipmentDevice
	 */
	public void exectuteDayEnd(ApplicationContext appctx, PeripheralEquipmentDevice device) {

		// Both getters return 1 when the stored value is missing or unparsable.
		Integer lastBelegNumber = getReplicationLastBelegnumber(appctx, device);
		Integer lastLfdNumber = getReplicationLastLfdnumber(appctx, device);
		if (lastBelegNumber != null && lastLfdNumber != null) {
			exportKandZFilesWithPushMessages(appctx, device, lastBelegNumber, lastLfdNumber);
		} else {
			return;
		}

		// Dropping the list of exported header ids makes the next K/Z export read all headers
		// again.
		Replication replitableheaderid = ReplicationManagerImpl.getInstance().find(appctx, device, "alltableheaderid");
		ReplicationManagerImpl.getInstance().removeReplication(appctx, replitableheaderid);
		// The B export numbers its lines from this stored value.
		Integer lastLfdBFileNumber = getReplicationBFileLastLfdnummber(appctx, device);
		exportBFileWithPushMessage(appctx, device, lastLfdBFileNumber);
		return;
	}

	/**
	 * make the export and set the pushmessages
	 */
	private void exportBFileWithPushMessage(ApplicationContext appctx, PeripheralEquipmentDevice device, int lastlfdnr) {

		// All headers are read; a null filter is passed to readAll.
		TableHeader[] headers = TableHeaderDao.getInstance().readAll(appctx, null);
		Map<Integer, List<TableHeader>> terminalHeader = new HashMap<Integer, List<TableHeader>>();
		// Each bill or credit-note header is filed under the terminal number of its first data row
		// whose finance type id is not 1; continue l1 moves on to the next header, so a header
		// lands in at most one list and headers without such a row are left out.
		l1: for (TableHeader head : headers) {
			if (head.getAccountingType() == AccountingType.BILL || head.getAccountingType() == AccountingType.CREDITNOTE) {
				TableData tdatas[] = head.getData(appctx);
				if (tdatas == null || tdatas.length == 0) {
					continue;
				}
				for (TableData data : tdatas) {
					if (data.getFinanceType().getId() != 1) {
						// Appends to the terminal's list when one exists, otherwise starts a new
						// list.
						if (terminalHeader.containsKey(data.getTerminal().getNumber())) {
							List<TableHeader> headlist = terminalHeader.get(data.getTerminal().getNumber());
							headlist.add(head);
							terminalHeader.put(data.getTerminal().getNumber(), headlist);
							continue l1;
						}
						List<TableHeader> headlist = new ArrayList<TableHeader>();
						headlist.add(head);
						terminalHeader.put(data.getTerminal().getNumber(), headlist);
						continue l1;
					}
				}
			}
		}
		// One CSV text collects lines for all terminals; the header line is written once, before
		// the first data line.
		StringBuilder bcsv = new StringBuilder();
		boolean setHeader = false;
		for (Map.Entry<Integer, List<TableHeader>> entry : terminalHeader.entrySet()) {
			Integer terminalNumber = entry.getKey();
			// Per terminal, balances are summed per VAT number for article rows and per finance
			// type number for other rows.
			Map<Integer, Long> sumVats = new HashMap<Integer, Long>();
			Map<Integer, Long> sumFinance = new HashMap<Integer, Long>();

			List<TableHeader> lheaders = entry.getValue();
			for (TableHeader head : lheaders) {
				TableData tdatas[] = head.getData(appctx);
				// An empty data or compressed array returns from the whole method, so nothing is
				// sent and the B-file counter is not saved for this run.
				if (tdatas == null || tdatas.length == 0) {
					return;
				}
				TableData compressedData[] = CompressionManagerImpl.getInstance().getCompressedData(appctx, tdatas);
				if (compressedData == null || compressedData.length == 0) {
					return;
				}
				for (TableData data : compressedData) {
					// A row with an article whose id is not 0 goes to the VAT sums, any other row
					// to the finance sums; for example article rows with VAT number 1 and balances
					// 500 and 300 give a VAT sum of 800 for number 1.
					if (data.getArticle() != null && data.getArticle().getId() != 0) {
						if (sumVats.containsKey(data.getVat().getNumber())) {
							long tmpsum = sumVats.get(data.getVat().getNumber());
							sumVats.put(data.getVat().getNumber(), (tmpsum + data.getBalance()));
						} else {
							sumVats.put(data.getVat().getNumber(), data.getBalance());
						}
					} else {

						if (sumFinance.containsKey(data.getFinanceType().getNumber())) {
							long tmpsum = sumFinance.get(data.getFinanceType().getNumber());
							sumFinance.put(data.getFinanceType().getNumber(), (tmpsum + data.getBalance()));
						} else {
							sumFinance.put(data.getFinanceType().getNumber(), data.getBalance());
						}
					}
				}
			}

			// A terminal without any sums adds no lines.
			if (sumVats.size() == 0 && sumFinance.size() == 0) {
				continue;
			}

			// Each line takes the next number through lastlfdnr++; starting at 10 with two VAT
			// sums and one finance sum, the lines get 10, 11 and 12, and 13 is stored afterwards.
			for (Map.Entry<Integer, Long> svat : sumVats.entrySet()) {
				Integer vatnumber = svat.getKey();
				long betrag = svat.getValue();

				if (!setHeader) {
					bcsv.append(ProAlphaBfile.getInstance().getHeaderLineBFile() + "\r\n");
					setHeader = true;
				}
				// VAT lines use the finance type read by FinanceType.FINANCE_TYPE_SALES and pass 2
				// to toCsv.
				FinanceType ftype = (FinanceType) FinanceTypeDao.getInstance().readByNumber(appctx, FinanceType.FINANCE_TYPE_SALES);
				Vat vat = (Vat) VatDao.getInstance().readByNumber(appctx, vatnumber);
				bcsv.append(ProAlphaBfile.getInstance().toCsv(appctx, lastlfdnr++, betrag, 2, vat, ftype, terminalNumber));
				bcsv.append("\r\n");
			}

			// Finance lines pass 1 and a null VAT to toCsv, with the finance type read by its
			// number.
			for (Map.Entry<Integer, Long> sfin : sumFinance.entrySet()) {
				Integer fnumber = sfin.getKey();
				long betrag = sfin.getValue();

				if (!setHeader) {
					bcsv.append(ProAlphaBfile.getInstance().getHeaderLineBFile() + "\r\n");
					setHeader = true;
				}
				FinanceType ftype = (FinanceType) FinanceTypeDao.getInstance().readByNumber(appctx, fnumber);
				bcsv.append(ProAlphaBfile.getInstance().toCsv(appctx, lastlfdnr++, betrag, 1, null, ftype, terminalNumber));
				bcsv.append("\r\n");
			}
		}

		// Saved even when no line was written, in which case the value is unchanged.
		setReplicationBFileLastLfdnummber(appctx, device, lastlfdnr);

		if (bcsv.length() == 0) {
			return;
		}

		// With an inactive Acf the text is stored under "Pushmessages_bFile" plus the current time
		// in milliseconds; a later K/Z export sends and removes it.
		if (!device.getAcf().isActive()) {
			Replication rpmessages = ReplicationManagerImpl.getInstance().newInstance(appctx, device);
			rpmessages.setKeyValue("Pushmessages_bFile" + System.currentTimeMillis(), "<bFile>" + bcsv.toString() + "</bFile>");
			ReplicationManagerImpl.getInstance().saveReplication(appctx, rpmessages);
			return;
		}

		// With an active Acf a single INVOKE message with subject INTERFACE and the device number
		// is sent to the device's global Acf, the text in the "innerxml" parameter.
		Map<String, Object> msgparams = new HashMap<String, Object>();
		msgparams.put("innerxml", "<bFile>" + bcsv.toString() + "</bFile>\r\n");
		SimplePushMessage pm = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.INVOKE, Subjects.INTERFACE, "" + device.getNumber(), msgparams, 0);
		pm.setRecipient(device.getAcf().getGlobalAcf());
		PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);
	}

	/**
	 * make the export and set the pushmessages
	 */
	private void exportKandZFilesWithPushMessages(ApplicationContext appctx, PeripheralEquipmentDevice device, int lastBelegnumber, int lastLfdNumber) {

		ReplicationManager repliManager = ReplicationManagerImpl.getInstance();
		// Holds the comma-separated ids of headers already exported by earlier runs.
		Replication replitableheaderid = repliManager.find(appctx, device, "alltableheaderid");
		TableHeader[] headers = null;

		// With a non-blank id list only headers not in it are read; otherwise every header is
		// read.
		if (replitableheaderid != null && replitableheaderid.getValue() != null && StringUtils.trimToNull(replitableheaderid.getValue()) != null) {
			headers = getAllHeader(appctx, replitableheaderid.getValue());
		} else {
			headers = TableHeaderDao.getInstance().readAll(appctx, null);
		}
		StringBuilder usedId = new StringBuilder();
		StringBuilder kcsv = new StringBuilder();
		StringBuilder zcsv = new StringBuilder();
		boolean setHeader = false;

		// For each bill or credit-note header with compressed data, K and Z lines are appended,
		// the Beleg number rises by one, the Lfd number continues from the K lines and the header
		// id is recorded.
		if (headers != null) {
			for (TableHeader head : headers) {
				if (head.getAccountingType() == AccountingType.BILL || head.getAccountingType() == AccountingType.CREDITNOTE) {
					TableData tdatas[] = head.getData(appctx);
					// A null data array skips the header; an empty one reaches compression and is
					// skipped there.
					if (tdatas == null) {
						continue;
					}
					TableData compressedData[] = CompressionManagerImpl.getInstance().getCompressedData(appctx, tdatas);
					if (compressedData == null || compressedData.length == 0) {
						continue;
					}

					// Header lines are written only once at least one header yields data.
					if (!setHeader) {
						kcsv.append(ProAlphaKfile.getInstance().getHeaderLineKFile() + "\r\n");
						zcsv.append(ProAlphaZfile.getInstance().getHeaderLineZFile() + "\r\n");
						setHeader = true;
					}
					// Element 0 is the next Lfd number and element 1 the K text, the order
					// getLines4BelegKcsv returns.
					List<String> lines = getLines4BelegKcsv(appctx, compressedData, lastBelegnumber, lastLfdNumber);
					kcsv.append(lines.get(1));

					// Z text covers the header's rows without an article.
					String zline = getLines4BelegZcsv(appctx, compressedData, lastBelegnumber);
					if (zline != null && zline.length() != 0) {
						zcsv.append(zline);
					}

					// One Beleg number per header: starting at 5 with three exported headers they
					// get 5, 6 and 7, and 8 is stored.
					lastBelegnumber++;
					lastLfdNumber = new Integer(lines.get(0));
					// Ids are recorded each followed by a comma, for example "12,15,", the form
					// getAllHeader expects.
					usedId.append(head.getId() + ",");
				}
			}

			// Runs whenever headers is non-null, even when no header produced lines, so counters
			// and the id list are saved each such run.
			if (replitableheaderid == null) {
				replitableheaderid = repliManager.newInstance(appctx, device);
			}
			// The new ids are appended to the value read from the entry before this call; a new
			// entry has a null value, treated as empty.
			replitableheaderid.setKeyValue("alltableheaderid", (replitableheaderid.getValue() == null ? "" : replitableheaderid.getValue()) + usedId.toString());
			setReplicationLastLfdnummber(appctx, device, lastLfdNumber);
			setReplicationLastBelegnummber(appctx, device, lastBelegnumber);
			repliManager.saveReplication(appctx, replitableheaderid);

		}

		// Messages stored while the Acf was inactive, including K, Z and B texts, are sent before
		// this run's files, and each entry is removed right after its message is sent.
		Replication[] messages = repliManager.find(appctx, device);
		if (messages != null && device.getAcf().isActive()) {
			for (Replication pmessage : messages) {
				if (pmessage.getKey().contains("Pushmessages_")) {
					Map<String, Object> msgparams = new HashMap<String, Object>();
					msgparams.put("innerxml", pmessage.getValue() + "\r\n");
					SimplePushMessage pm = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.INVOKE, Subjects.INTERFACE, "" + device.getNumber(), msgparams, 0);
					pm.setRecipient(device.getAcf().getGlobalAcf());
					PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);

					repliManager.removeReplication(appctx, pmessage);
				}
			}
		}

		// When no header produced lines, only the stored messages above are sent.
		if (kcsv.length() == 0 && zcsv.length() == 0) {
			return;
		}

		// With an inactive Acf the K and Z texts are stored as two entries; their different
		// prefixes keep the keys distinct even when the milliseconds match.
		if (!device.getAcf().isActive()) {
			Replication rpmessages = repliManager.newInstance(appctx, device);
			rpmessages.setKeyValue("Pushmessages_kFile" + System.currentTimeMillis(), "<kFile>" + kcsv.toString() + "</kFile>");
			repliManager.saveReplication(appctx, rpmessages);

			rpmessages = repliManager.newInstance(appctx, device);
			rpmessages.setKeyValue("Pushmessages_zFile" + System.currentTimeMillis(), "<zFile>" + zcsv.toString() + "</zFile>");
			repliManager.saveReplication(appctx, rpmessages);
			return;
		}

		// With an active Acf the K text and then the Z text are sent as two separate messages to
		// the device's global Acf.
		Map<String, Object> msgparams = new HashMap<String, Object>();
		msgparams.put("innerxml", "<kFile>" + kcsv.toString() + "</kFile>\r\n");
		SimplePushMessage pm = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.INVOKE, Subjects.INTERFACE, "" + device.getNumber(), msgparams, 0);
		pm.setRecipient(device.getAcf().getGlobalAcf());

		PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);

		Map<String, Object> msgparamsz = new HashMap<String, Object>();
		msgparamsz.put("innerxml", "<zFile>" + zcsv.toString() + "</zFile>\r\n");
		SimplePushMessage pmz = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.INVOKE, Subjects.INTERFACE, "" + device.getNumber(), msgparamsz, 0);
		pmz.setRecipient(device.getAcf().getGlobalAcf());

		PushRegistryImpl.getInstance().sendPushMessage(appctx, pmz);
	}

	// Create the Zfile for proalpha
	private String getLines4BelegZcsv(ApplicationContext appctx, TableData[] datas, int belegnumber) {

		// Writes one Z line per row without an article (null or id 0), numbering positions from 1
		// among those rows only; all lines share the Beleg number, so rows [article, payment,
		// payment] give positions 1 and 2.
		StringBuilder ret = new StringBuilder();
		int i = 1;
		for (TableData line : datas) {
			if (line.getArticle() == null || line.getArticle().getId() == 0) {
				ret.append(ProAlphaZfile.getInstance().toCsv(appctx, line, i++, belegnumber) + "\r\n");
			}
		}
		return ret.toString();
	}

	// Create the kfile for proalpha
	private List<String> getLines4BelegKcsv(ApplicationContext appctx, TableData[] datas, int belegnumber, int lfdnr) {

		// For the first article row two lines are written, positions 0 and 1, and each further
		// article row adds one; each line consumes one Lfd number. Three article rows starting at
		// Lfd 20 give positions 0 to 3 with Lfd 20 to 23 and return "24"; without article rows
		// nothing is written and the Lfd number comes back unchanged.
		StringBuilder ret = new StringBuilder();
		int i = 0;
		for (TableData line : datas) {
			if (line.getArticle() != null && line.getArticle().getId() != 0) {
				if (i == 0) {
					ret.append(ProAlphaKfile.getInstance().toCsv(appctx, line, i, belegnumber, lfdnr++) + "\r\n");
				}
				ret.append(ProAlphaKfile.getInstance().toCsv(appctx, line, ++i, belegnumber, lfdnr++) + "\r\n");
			}
		}
		List<String> retList = new ArrayList<String>();

		// The caller reads the next Lfd number from index 0 and the text from index 1, so this
		// order must stay.
		retList.add("" + lfdnr);
		retList.add(ret.toString());

		return retList;
	}

	/**
	 * reads all headers which are not yet exported
	 * @return headers all TableHeaders
	 */
	@SuppressWarnings("unchecked")
	private TableHeader[] getAllHeader(ApplicationContext appctx, String value) {

		// The stored list is written by exportKandZFilesWithPushMessages as ids each followed by a
		// comma; the final comma is cut here, so "12,15," becomes "12,15" inside the NOT IN
		// clause.
		String ids = null;
		if (value == null) {
			return null;
		}
		if (value.endsWith(",")) {
			ids = value.substring(0, value.length() - 1);
		}
		List<TableHeader> list = appctx.getPersistencySession()
				.createQuery("FROM TableHeader WHERE organization_id = :orgId AND id NOT IN (" + ids + ")").setParameter("orgId", appctx.getOrganizationId()).list();

		// Returns null when no headers remain; the caller then skips the header loop and the
		// saving of counters and the id list.
		if (list == null || list.size() == 0) {
			return null;
		}
		return list.toArray(new TableHeader[list.size()]);
	}

	// Excute All Insert
	@SuppressWarnings("unchecked")
	private int excuteDebitorInsert(ApplicationContext appctx) {

		// Returns the Debitors update count, or -1 when a statement fails or the builders do not
		// match.
		int count = 0;
		String query = null;
		String query1 = null;
		String query2 = null;
		try {
			// setDebitor creates the person and debitor builders together, so only one of them
			// being set is treated as a failure before anything runs.
			if ((insertnaturelPerson == null) != (insertDebitor == null)) {
				return -1;
			}
			// Persons and addresses are inserted and committed in a first transaction; debitors
			// follow in a second, since their natperson_id and postaladdress_id columns refer to
			// those rows.
			if (insertnaturelPerson != null) {
				// Each gathered row ends with a comma, which is removed from the end before the
				// statement runs.
				query = StringUtils.removeEnd(insertnaturelPerson.toString(), ",");
				appctx.getPersistencySession().createNativeQuery(query).executeUpdate();
			}
			if (insertPostalAdress != null) {
				query1 = StringUtils.removeEnd(insertPostalAdress.toString(), ",");
				appctx.getPersistencySession().createNativeQuery(query1).executeUpdate();
			}
			appctx.getPersistencySession().commitTransaction();
			appctx.getPersistencySession().flush();
		} catch (Exception exc) {
			exc.printStackTrace();
			System.out.println("Fehler bei Insert " + query);
			if (query1 != null) {
				System.out.println("Fehler bei Insert " + query1);
			}
			appctx.getPersistencySession().rollbackTransaction();
			appctx.getPersistencySession().beginTransaction();
			return -1;
		}

		try {
			// The update count of the multi-row debitor insert becomes the returned count.
			appctx.getPersistencySession().beginTransaction();
			if (insertDebitor != null) {
				query2 = StringUtils.removeEnd(insertDebitor.toString(), ",");
				count = appctx.getPersistencySession().createNativeQuery(query2).executeUpdate();
			}
			appctx.getPersistencySession().commitTransaction();
			appctx.getPersistencySession().flush();
			// A new transaction is opened after the commit so later work on the session runs
			// inside one.
			appctx.getPersistencySession().beginTransaction();
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("Fehler bei Insert " + query + " oder " + (query1 == null ? "" : query1) + " oder " + (query2 == null ? "" : query2));

			appctx.getPersistencySession().rollbackTransaction();
			appctx.getPersistencySession().beginTransaction();
			return -1;
		} finally {
			insertDebitor = null;
			insertPostalAdress = null;
			insertnaturelPerson = null;
		}
		return count;
	}

	/**
	 * collects the insert of a new debitor or updates an existing one
	 */
	private void setDebitor(ApplicationContext appctx, String lastname, String customer, String firstname, String middlename, String street, String streetnumber, String street2,
			String street3, String zip, String city, String state, String country, Country c, String sourceSystem, String sourceId, boolean isnew, int debnr) {

		// The flags mark that a builder was created in this call; its freshly fetched id and
		// number are then used as is, while later rows increment first, keeping ids contiguous
		// within one batch.
		boolean firstinsertNP = false;
		boolean firstinsertPA = false;
		Integer paId = null;
		if (isnew) {
			if (insertnaturelPerson == null) {
				firstinsertNP = true;
				insertnaturelPerson = new StringBuilder();
				insertnaturelPerson.append(
						"INSERT INTO NaturalPersons (organization_id, id, number, name, first_name, middle_name, last_name) " + "VALUES");
				// The first person id comes from the DAO's next available id and the number from
				// MAX(number)+1 of the table.
				naturalPersonId = NaturalPersonDao.getInstance().getNextAvailableId(appctx);
				naturalPersonNr = getMaxNumberTables(appctx, "NaturalPersons");
			}

			if (insertPostalAdress == null) {
				firstinsertPA = true;
				insertPostalAdress = new StringBuilder();
				insertPostalAdress.append(
						"INSERT INTO PostalAddresses (organization_id, id, number, name, street, streetnumber, street2, street3, zipcode, city, state, country) "
								+ "VALUES");
				pAdressId = PostalAddressDao.getInstance().getNextAvailableId(appctx);
				pAdressNr = getMaxNumberTables(appctx, "PostalAddresses");
			}

			if (insertDebitor == null) {
				// debitorid starts at the DAO's next available id and is not read from a number
				// table.
				insertDebitor = new StringBuilder();
				insertDebitor.append("INSERT INTO Debitors (organization_id, id, number, name, natperson_id, postaladdress_id, source_system, source_id, code) " + "VALUES");
				debitorid = DebitorDao.getInstance().getNextAvailableId(appctx);
			}

			// lastname cut to 50 characters; when shorter than 45 and a first name exists, a space
			// and up to 50 minus its length characters of the first name are added, so a
			// 10-character last name allows 40 first-name characters, 51 in total.
			String uniquename = StringUtils.substring(lastname, 0, 50);
			if (uniquename.length() < 45 && firstname != null) {
				uniquename += " " + StringUtils.substring(firstname, 0, (50 - uniquename.length()));
			}

			if (!firstinsertNP) {
				naturalPersonId++;
				naturalPersonNr++;
			}

			// Row name is uniquename, device id and person id joined by dots, for example
			// "NAME.7.1001".
			String name = uniquename + "." + sourceId + "." + naturalPersonId;
			// Text values are double-quoted and passed through escapeSql; a null optional field is
			// concatenated as the word null, which the database reads as NULL.
			insertnaturelPerson.append("(" + appctx.getOrganizationId() + "," + naturalPersonId + "," + naturalPersonNr + ",\"" + StringEscapeUtils.escapeSql(name) + "\","
					+ (firstname != null ? "\"" + StringEscapeUtils.escapeSql(firstname) + "\"" : null) + ","
					+ (middlename != null ? "\"" + StringEscapeUtils.escapeSql(middlename) + "\"" : null) + ","
					+ (lastname != null ? "\"" + StringEscapeUtils.escapeSql(lastname) + "\"" : null) + ")," + "");

			// Without all these fields no address row is added and the debitor's postaladdress_id
			// becomes NULL.
			if (street != null && streetnumber != null && zip != null && city != null && country != null) {
				if (!firstinsertPA) {
					pAdressId++;
					pAdressNr++;
				}
				paId = pAdressId;
				// The address row name uses the address id in place of the person id.
				String namepa = uniquename + "." + sourceId + "." + pAdressId;
				insertPostalAdress.append("(" + appctx.getOrganizationId() + "," + pAdressId + "," + pAdressNr + ",\"" + StringEscapeUtils.escapeSql(namepa) + "\","
						+ (street != null ? "\"" + StringEscapeUtils.escapeSql(street) + "\"" : "\"\"") + ","
						+ (streetnumber != null ? "\"" + StringEscapeUtils.escapeSql(streetnumber) + "\"" : "\"\"") + ","
						+ (street2 != null ? "\"" + StringEscapeUtils.escapeSql(street2) + "\"" : null) + ","
						+ (street3 != null ? "\"" + StringEscapeUtils.escapeSql(street3) + "\"" : null) + "," + (zip != null ? "\"" + zip + "\"" : null) + ","
						+ (city != null ? "\"" + StringEscapeUtils.escapeSql(city) + "\"" : null) + ","
						+ (state != null ? "\"" + StringEscapeUtils.escapeSql(state) + "\"" : null) + "," + (c != null ? "\"" + c.toString() + "\"" : null) + "),");
			} else {
				paId = null;

			}

			// The debitor gets debnr as its number, customer as its code and the id of the person
			// row appended just above.
			String dname = uniquename + "." + customer;
			insertDebitor.append("(" + appctx.getOrganizationId() + "," + debitorid + "," + debnr + "," + (dname != null ? "\"" + StringEscapeUtils.escapeSql(dname) + "\"" : null)
					+ "," + naturalPersonId + "," + (paId == null ? null : paId) + ","
					+ (sourceSystem != null ? "\"" + sourceSystem + "\"" : null) + "," + (sourceId != null ? "\"" + sourceId + "\"" : null) + ","
					+ (customer != null ? "\"" + customer + "\"" : null) + ")" + ",");

			// Raised after use, so the next debitor row gets the following id.
			debitorid++;
		} else {

			// Existing debitor: the same uniquename rule is applied and the records are updated
			// through the DAOs instead of the batch.
			String uniquename = StringUtils.substring(lastname, 0, 50);
			if (uniquename.length() < 45 && firstname != null) {
				uniquename = uniquename + " " + StringUtils.substring(firstname, 0, 50 - uniquename.length());
			}

			// Read by the debitor number parsed from customer.
			Debitor debitor = (Debitor) DebitorDao.getInstance().readByNumber(appctx, debnr);
			debitor.setCode(customer);
			String dname = uniquename + "." + customer;
			debitor.setName(StringEscapeUtils.escapeSql(dname));
			DebitorDao.getInstance().save(appctx, debitor);

			// A missing person is created, committed in its own transaction and then linked; its
			// name ends with the customer value, not a person id as in the insert path.
			NaturalPerson person = debitor.getNaturalPerson();
			if (person == null) {
				person = (NaturalPerson) NaturalPersonDao.getInstance().newInstance(appctx);
				person.setName(uniquename + "." + sourceId + "." + customer);
				person.setLastName(lastname);
				NaturalPersonDao.getInstance().save(appctx, person);
				appctx.getPersistencySession().commitTransaction();
				appctx.getPersistencySession().flush();
				appctx.getPersistencySession().beginTransaction();
				debitor.setNaturalPerson(person);
				DebitorDao.getInstance().save(appctx, debitor);
			}
			// Absent first and middle names leave the stored values untouched; the last name is
			// overwritten each time.
			if (firstname != null) {
				person.setFirstName(firstname);
			}
			if (middlename != null) {
				person.setMiddleName(middlename);
			}
			person.setLastName(lastname);
			NaturalPersonDao.getInstance().save(appctx, person);

			// A missing address is created when zip, city and country are present; otherwise the
			// linked address is overwritten, with empty strings for an absent street or street
			// number.
			PostalAddress address = debitor.getPostalAddress();
			if (address == null && zip != null && city != null && country != null) {
				address = (PostalAddress) PostalAddressDao.getInstance().newInstance(appctx);
				address.setStreet(street == null ? "" : street);
				address.setStreetNumber(streetnumber == null ? "" : streetnumber);
				address.setStreet2(street2);
				address.setStreet3(street3);
				address.setZipCode(zip);
				address.setCity(city);
				address.setState(state);
				address.setCountry(c);
				PostalAddressDao.getInstance().save(appctx, address);
				appctx.getPersistencySession().commitTransaction();
				appctx.getPersistencySession().flush();
				appctx.getPersistencySession().beginTransaction();
				debitor.setPostalAddress(address);
				DebitorDao.getInstance().save(appctx, debitor);
			} else {
				address.setStreet(street == null ? "" : street);
				address.setStreetNumber(streetnumber == null ? "" : streetnumber);
				address.setStreet2(street2);
				address.setStreet3(street3);
				address.setZipCode(zip);
				address.setCity(city);
				address.setState(state);
				address.setCountry(c);
				PostalAddressDao.getInstance().save(appctx, address);
			}

			// These DAO saves and commits create rows outside the batch, so the pending counters
			// are raised to at least the DAO's current next id and number, keeping later batched
			// rows clear of them.
			if (insertnaturelPerson != null) {
				naturalPersonId = Math.max(naturalPersonId, NaturalPersonDao.getInstance().getNextAvailableId(appctx));
				naturalPersonNr = Math.max(naturalPersonNr, getMaxNumberTables(appctx, "NaturalPersons"));
			}
			if (insertPostalAdress != null) {
				pAdressId = Math.max(pAdressId, PostalAddressDao.getInstance().getNextAvailableId(appctx));
				pAdressNr = Math.max(pAdressNr, getMaxNumberTables(appctx, "PostalAddresses"));
			}
			if (insertDebitor != null) {
				debitorid = Math.max(debitorid, DebitorDao.getInstance().getNextAvailableId(appctx));
			}
		}
	}

	/**
	 * get max Number by the tables
	 */
	@SuppressWarnings("unchecked")
	private int getMaxNumberTables(ApplicationContext appctx, String tablename) {

		try {
			// Yields MAX(number)+1 for the organization, e.g. 41 gives 42; an empty table, a
			// non-positive value or NoResultException gives 1. The table name is concatenated into
			// the SQL; the callers pass "NaturalPersons" or "PostalAddresses".
			List<BigInteger> result = appctx.getPersistencySession().createNativeQuery("SELECT MAX(number) + 1 as nextnumber FROM " + tablename + " WHERE organization_id = :orgId")
					.setParameter("orgId", appctx.getOrganizationId()).setCacheable(false).list();
			BigInteger nextnumber = result.isEmpty() ? null : result.get(0);
			if (nextnumber != null && nextnumber.intValue() == 0 && result.size() > 1) {
				nextnumber = result.get(1);
			}
			return nextnumber != null ? nextnumber.intValue() > 0 ? nextnumber.intValue() : 1 : 1;
		}

		catch (NoResultException exc) {
			return 1;
		}
	}

	/**
	 * get all allready existing debitors
	 */
	@SuppressWarnings("unchecked")
	private Integer[] getAllDebitors(ApplicationContext appctx, String sourceId) {
		String query = "SELECT number  from Debitors where organization_id = :orgId and source_id = :sourceid";
		// Numbers of this organization's debitors whose source_id equals the given device id.
		List<Integer> debits = appctx.getPersistencySession()
				.createNativeQuery("SELECT number  from Debitors where organization_id = :orgId and source_id = :sourceid").setParameter("orgId", appctx.getOrganizationId())
				.setParameter("sourceid", sourceId).list();
		return debits.toArray(new Integer[debits.size()]);
	}

	/**
	 * check if the customer number is allready a debitor in the db
	 */
	private boolean isNewDebior(Integer[] alldebits, int number) {

		// Linear scan; o is unboxed for the comparison, and the first match makes the number an
		// existing debitor.
		for (Integer o : alldebits) {
			if (o == number) {
				return false;
			}
		}
		return true;
	}

}
