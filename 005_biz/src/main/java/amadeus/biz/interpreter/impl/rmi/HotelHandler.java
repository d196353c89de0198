/*
 * Takes an encoded hotel-interface message from a command and either files a booking answer or
 * rebuilds the device's guest list. handleExportRequest decodes the payload with decodeXml, which
 * yields only a serialized String; every decode failure returns a NOTPOSSIBLE result with the same
 * message. A BOOKINGANSWER message stores "error " plus its RESULT under the replication key
 * "interface_hotel_" plus MESSAGENR and hands its first RESERVATION to createGuest. Any other
 * message deletes the device's guests and inserts one per RESERVATION block. createGuest returns a
 * guest already known by reservation number and device, otherwise fills a new one from the block.
 */
package amadeus.biz.interpreter.impl.rmi;

import amadeus.biz.command.Command;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.replication.Replication;
import amadeus.branch.replication.ReplicationManager;
import amadeus.branch.replication.impl.ReplicationManagerImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.hotel.Guest;
import amadeus.hotel.impl.GuestManagerImpl;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Section;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang.StringUtils;

public final class HotelHandler {
  private static HotelHandler instance = new HotelHandler();
  
  private HotelHandler() {
  }
  
  public static HotelHandler getInstance() {
    return instance;
  }
  
  /**
   * Same decoding as the Hermes handler: MIME Base64, gzip when the first two bytes are the gzip
   * header, and a stream that refuses every class so only a String or null can be read.
   */
  private static String decodeXml(String encoded) throws IOException, ClassNotFoundException {
    byte[] bytes;
    try {
      bytes = java.util.Base64.getMimeDecoder().decode(encoded);
    } catch (IllegalArgumentException e) {
      throw new IOException(e.getMessage());
    }
    InputStream in = new ByteArrayInputStream(bytes);
    if (bytes.length >= 2 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
      in = new GZIPInputStream(in);
    }
    ObjectInputStream ois = new ObjectInputStream(in) {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(desc.getName(), "only string content is accepted");
      }
    };
    try {
      return (String) ois.readObject();
    } finally {
      ois.close();
    }
  }
  
  private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;
  
  /**
   * The section carries one dataset with no fields set; it is created up front so both success
   * paths return it.
   */
  public Result[] handleExportRequest(ApplicationContext appctx, Command command, PeripheralEquipmentDevice device) {
	  	Section remoteMethodInvocation = factory.createSection("remote.method.invocation");
		Dataset dataset = factory.createDataset();
		remoteMethodInvocation.getDataset().add(dataset);
	  	String xml = "";
	  	try {
			xml = decodeXml(command.getXml());
		} catch (EOFException ex) {
			SimpleResult sr = new SimpleResult(
	                  command.getId(),
	                  Severity.INFO,
	                  Code.NOTPOSSIBLE,
	                  command.getSubject(),
	                  command.getAction());
	          sr.setAmadeusCode(CodeDefinition.OKAY.toString());
	          sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
	          sr.setParams(new Object[] {command.getId(), "no valid XML received!"});
	          return new Result[] {sr};			
		} catch(NullPointerException ex) {
			SimpleResult sr = new SimpleResult(
	                  command.getId(),
	                  Severity.INFO,
	                  Code.NOTPOSSIBLE,
	                  command.getSubject(),
	                  command.getAction());
	          sr.setAmadeusCode(CodeDefinition.OKAY.toString());
	          sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
	          sr.setParams(new Object[] {command.getId(), "no valid XML received!"});
	          return new Result[] {sr};		
		}catch(IOException e) {
				SimpleResult sr = new SimpleResult(
		                  command.getId(),
		                  Severity.INFO,
		                  Code.NOTPOSSIBLE,
		                  command.getSubject(),
		                  command.getAction());
		          sr.setAmadeusCode(CodeDefinition.OKAY.toString());
		          sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
		          sr.setParams(new Object[] {command.getId(), "no valid XML received!"});
		          return new Result[] {sr};			
		}  catch (ClassNotFoundException e) {
				SimpleResult sr = new SimpleResult(
		                  command.getId(),
		                  Severity.INFO,
		                  Code.NOTPOSSIBLE,
		                  command.getSubject(),
		                  command.getAction());
		          sr.setAmadeusCode(CodeDefinition.OKAY.toString());
		          sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
		          sr.setParams(new Object[] {command.getId(), "no valid XML received!"});
		          return new Result[] {sr};	
		}
	  	if(xml.contains("<BOOKINGANSWER>")) {
		     	String messagenr = StringUtils.substringBetween(xml, "<MESSAGENR>", "</MESSAGENR>");
		     	// A missing <RESULT> element gives the text "error null".
		     	String res = "error " + StringUtils.substringBetween(xml, "<RESULT>", "</RESULT>");
		     	ReplicationManager repliManager = ReplicationManagerImpl.getInstance();
		     	Replication replitableheaderid = repliManager.find(appctx, device, "interface_hotel_" + messagenr);
		     	ApplicationController.getInstance().getEasyLogger().info("HOTEL", "Hotelschnittstelle: Erhalten von Hotel-Interface " + xml, null);
		     	// Only the first RESERVATION block of a booking answer is used; the returned guest
		     	// is not kept here.
		     	String guestXML = StringUtils.substringBetween(xml, "<RESERVATION>", "</RESERVATION>");		     	
		     	if(StringUtils.trimToNull(guestXML) != null)
		     		createGuest(appctx, guestXML, device);
		     	
				// The existing entry for this key gets the answer; when none exists, only a log line
				// is written.
				if (replitableheaderid != null) {
					replitableheaderid.setKeyValue("interface_hotel_" + messagenr, res);
					repliManager.saveReplication(appctx, replitableheaderid);
					// The replication change is committed and a new transaction opened before the
					// result is built.
					appctx.getPersistencySession().commitTransaction();
					appctx.getPersistencySession().flush();
					appctx.getPersistencySession().beginTransaction();
				} else {
					ApplicationController.getInstance().getEasyLogger().info("HOTEL", "Hotelschnittstelle: Nicht gefunden in der Replication Tabelle key=" + messagenr, null);
				}
	 SimpleResult sr = new SimpleResult(
                  command.getId(),
                  Severity.INFO,
                  Code.SUCCESS,
                  command.getSubject(),
                  command.getAction()
          );

          sr.setAmadeusCode(CodeDefinition.OKAY.toString());
          sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
          
          sr.setParams(new Object[] {command.getId(), "okay", remoteMethodInvocation});
          return new Result[] {sr};
	  		
	  	}
		// The whole guest list of the device is replaced: existing guests are deleted first, so a
		// message with no RESERVATION leaves the device without guests.
		GuestManagerImpl.getInstance().deleteAll(appctx, device);
		// No RESERVATION element gives null here: an empty list, the hotel has no guests.
		String[] guestsXML = StringUtils.substringsBetween(xml, "<RESERVATION>", "</RESERVATION>");
		if (guestsXML == null) {
			guestsXML = new String[0];
		}
		ArrayList<Guest> listguest = new ArrayList<Guest>();
		for(String guestxml : guestsXML) {
			listguest.add(createGuest(appctx, guestxml, device));
		}
		Guest[] guests = listguest.toArray(new Guest[listguest.size()]);
		GuestManagerImpl.getInstance().insertAll(appctx, device, guests);
		
	 SimpleResult sr = new SimpleResult(
           command.getId(),
           Severity.INFO,
           Code.SUCCESS,
           command.getSubject(),
           command.getAction()
   );

   sr.setAmadeusCode(CodeDefinition.OKAY.toString());
   sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
   
   sr.setParams(new Object[] {command.getId(), "okay", remoteMethodInvocation});
   return new Result[] {sr};
  	}
  	/**
  	 * Looks the guest up by reservation number and device id; a found guest is returned unchanged,
  	 * so later fields in the block never update it.
  	 */
  	private Guest createGuest(ApplicationContext appctx, String xml, PeripheralEquipmentDevice device) {
		String resnr = StringUtils.substringBetween(xml, "<RESNR>", "</RESNR>");
		Guest guest = GuestManagerImpl.getInstance().find(appctx, resnr, device.getId());		
		if(guest != null)
			return guest;
		else
			guest = GuestManagerImpl.getInstance().newInstance(appctx, device);
		guest.setReservationnumber(resnr);
		String room = StringUtils.substringBetween(xml, "<ROOM>", "</ROOM>");
		guest.setRoom(room);
		String guestname = StringUtils.substringBetween(xml, "<GUEST>", "</GUEST>");
		guest.setGuestname(guestname);		
		// Dates are day, month and four-digit year with no separators.
		DateFormat df = new SimpleDateFormat("ddMMyyyy");
		String duntil = StringUtils.substringBetween(xml, "<RESDATEUNITL>", "</RESDATEUNITL>");				
		String dfrom = StringUtils.substringBetween(xml, "<RESDATEFROM>", "</RESDATEFROM>");
		// The until date is parsed first; a missing tag (null) or unparsable text ends the try, so
		// when it fails the from date is not set either.
		try {
			guest.setResdateTimeUntil(df.parse(duntil));
			guest.setResdateTimeFrom(df.parse(dfrom));
		} catch (NullPointerException e) {			
			e.printStackTrace();
		} catch (ParseException e) {			
			e.printStackTrace();
		}		
		guest.setPeripheraledevice(device);
		return guest;
	}
}
