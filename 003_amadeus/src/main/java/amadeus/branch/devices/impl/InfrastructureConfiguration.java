/*
 * Holds an infrastructure configuration as a JAXB-bound object tree rooted at a config element,
 * and converts it to and from XML text. The root carries optional device, ppdevice, timeouts,
 * attempts, routing, strategy and remotesocket sections. Each section is a nested static class
 * whose annotated getters name its child elements, so JAXB fills the tree through the matching
 * setters when reading and reads it through the getters when writing. fromXml parses a string into
 * a new tree and toXML renders a tree back to a string. Both build a fresh JAXBContext per call
 * and turn JAXB, encoding and stream failures into AmadeusRuntimeException. Most numeric settings,
 * such as timeouts, attempts and the device port, are kept as strings, so the convenience
 * constructors convert ints to decimal text.
 */
package amadeus.branch.devices.impl;

import amadeus.common.exceptions.AmadeusRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The root element is named config, which matches the empty <config/> document that
 * PeripheralEquipmentDeviceImpl stores for a blank configuration.
 */
@XmlRootElement(name = "config")
public class InfrastructureConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Each section stays null until it is set or until its element appears in parsed XML. JAXB
     * leaves out null sections when marshalling, so a configuration with no sections set marshals
     * to an empty config element.
     */
    private Device device;
    private PpDevice ppDevice;
    private Timeouts timeouts;
    private Attempts attempts;
    private Routing routing;
    private Strategy strategy;
    private RemoteSocket remotesocket;

    public void setStrategy(Strategy value) {
      this.strategy = value;
    }
    
    @XmlElement(name = "strategy")
    public Strategy getStrategy() {
      return this.strategy;
    }
    
    @XmlElement(name = "routing")
    public Routing getRouting() {
      return this.routing;
    }
    
    public void setRouting(Routing value) {
      this.routing = value;
    }
    
    @XmlElement(name = "device")
    public Device getDevice() {
        return this.device;
    }
    
    public void setDevice(Device device) {
        this.device = device;
    }

    @XmlElement(name = "timeouts")
    public Timeouts getTimeouts() {
        return this.timeouts;
    }
    
    public void setTimeouts(Timeouts value) {
        this.timeouts = value;
    }
    
    public void setAttempts(Attempts attempts) {
        this.attempts = attempts;
    }
    
    @XmlElement(name = "attempts")
    public Attempts getAttempts() {
        return this.attempts;
    }
    
    @XmlElement(name = "remotesocket")
    public RemoteSocket getRemoteSocket() {
        return this.remotesocket;
    }
    
    public void setRemoteSocket(RemoteSocket remotesocket) {
    	this.remotesocket = remotesocket;
    }

    @XmlElement(name = "ppdevice")
    public PpDevice getppDevice() {
        return this.ppDevice;
    }
    
    public void setppDevice(PpDevice device) {
        this.ppDevice = device;
    }
    
    /**
     * Selects how a Device is reached. The name-and-port constructor sets IP and the serial-line
     * constructor sets SERIAL, and JAXB writes the constant's name as the text of the type
     * element.
     */
    public static enum DeviceType {
      IP,
      SERIAL
    }
    
    /**
     * Describes a remote socket endpoint. Unlike Device, the port here is a primitive int, so it
     * reads as 0 when the port element is absent and is always written out.
     */
    @XmlType(name = "remotesocket")
    public static final class RemoteSocket implements Serializable {
  		private static final long serialVersionUID = 1L;
          private String hostname;
          private int port;
          private String orgId;
          private String deviceId;

          @XmlElement(name = "hostname")
          public String getHostname() {
              return this.hostname;
          }
          
          public void setHostname(String hostname) {
              this.hostname = hostname;
          }

          @XmlElement(name = "port")
          public int getPort() {
              return this.port;
          }
          
          public void setPort(int port) {
              this.port = port;
          }
          
          /**
           * The element names organization and device differ from the Java property names orgId
           * and deviceId, so XML documents must use the element names.
           */
          @XmlElement(name = "organization")
          public String getOrgId() {
            return this.orgId;
          }
          
          public void setOrgId(String orgId) {
              this.orgId = orgId;
          }
          
          @XmlElement(name = "device")
          public String getDeviceId() {
            return this.deviceId;
          }
          
          public void setDeviceId(String deviceId) {
              this.deviceId = deviceId;
          }
    }

    @XmlType(name = "strategy")
    public static final class Strategy implements Serializable {
  		private static final long serialVersionUID = 1L;
    	  @XmlAttribute private String type = "time";
    	  private String offlinetimeout = null;
              
          @XmlElement(name = "offlinetimeout")
          public String getOfflineTimeout() {
              return this.offlinetimeout;
          }
          
          public void setOfflineTimeout(String value) {
              this.offlinetimeout = value;
          }
    }

    
    
    /**
     * Retry counts for sending and receiving, stored as strings. The no-argument constructor lets
     * JAXB instantiate the class before it fills the fields through the setters.
     */
    @XmlType(name = "attempts")
    public static final class Attempts implements Serializable {
  		private static final long serialVersionUID = 1L;
        private String triessend;
        private String triesreceive;
        
        public Attempts() {
        }

        /**
         * Converts the counts to decimal text by string concatenation. For example, new
         * Attempts(3, 5) stores send as "3" and receive as "5", and a negative count such as -1 is
         * kept as "-1".
         */
        public Attempts(int send, int receive) {
            this.triessend = "" + send;
            this.triesreceive = "" + receive;
        }

        @XmlElement(name = "send")
        public String getSend() {
            return this.triessend;
        }
        
        public void setSend(String value) {
            this.triessend = value;
        }

        @XmlElement(name = "receive")
        public String getReceive() {
            return this.triesreceive;
        }
        
        public void setReceive(String value) {
            this.triesreceive = value;
        }

    }

    /**
     * Polling and read-next-character timeouts kept as unparsed strings. No unit or range is
     * checked here, so any text read from XML is accepted as it stands.
     */
    @XmlType(name = "timeouts")
    public static final class Timeouts implements Serializable {
  		private static final long serialVersionUID = 1L;
        private String polling;
        private String readnextchar;
        
        public Timeouts() {
        }

        /**
         * For example, new Timeouts(500, 100) yields polling "500" and readnextchar "100".
         */
        public Timeouts(int polling, int readnextchar) {
            this.polling = "" + polling;
            this.readnextchar = "" + readnextchar;
        }

        @XmlElement(name = "polling")
        public String getPolling() {
            return this.polling;
        }
        
        public void setPolling(String polling) {
            this.polling = polling;
        }

        @XmlElement(name = "readnextchar")
        public String getReadnextchar() {
            return this.readnextchar;
        }
        
        public void setReadnextchar(String value) {
            this.readnextchar = value;
        }

    }

    /**
     * Wraps a repeated routing element as a list. The list is null until it is set, parsed from
     * XML or created by the first addRouting call.
     */
    @XmlType(name = "routinglist")
    public final static class Routinglist implements Serializable {
  		private static final long serialVersionUID = 1L;
        private List<Routing> routing;

        @XmlElement(name = "routing")
        public List<Routing> getRouting() {
            return this.routing;
        }
        
        public void setRouting(List<Routing> value) {
            this.routing = value;
        }

        public void addRouting(final Routing value){
            // Creates the list on first use so that an instance built with the default constructor
            // can take its first entry. Duplicates are not checked, so adding the same Routing
            // twice stores it twice.
            if(this.routing == null){
                this.routing = new ArrayList<Routing>();
            }
            this.routing.add(value);
        }
        
        /**
         * Returns a fresh Routing that is not attached to this list; the caller must still pass it
         * to addRouting for it to appear in getRouting.
         */
        public Routing createRoutng(){
            return new Routing();
        }
    }

    /**
     * One routing entry with its own device, timeouts and attempts sections, plus parent name,
     * number, type and a free parameter string, all optional. It reuses the same nested types as
     * the root, so a routing element nests the same child elements as config does.
     */
    @XmlType(name = "routing")
    public final static class Routing implements Serializable {
  		private static final long serialVersionUID = 1L;
        private Device device;
        private Timeouts timeouts;
        private Attempts attempts;
        private String parentName;
        private String parentNumber;
        private String parentType;
        private String parameter;
        
        @XmlElement(name = "parameter")
        public String getParameter() {
            return this.parameter;
        }
        
        public void setParameter(String value) {
            this.parameter = value;
        }

        @XmlElement(name = "parenttype")
        public String getParentType() {
            return this.parentType;
        }
        
        public void setParentType(String value) {
            this.parentType = value;
        }

        @XmlElement(name = "parentnumber")
        public String getParentNumber() {
            return this.parentNumber;
        }
        
        public void setParentNumber(String value) {
            this.parentNumber = value;
        }

        @XmlElement(name = "parentname")
        public String getParentName() {
            return this.parentName;
        }
        
        public void setParentName(String value) {
            this.parentName = value;
        }
        
        @XmlElement(name = "device")
        public Device getDevice() {
            return this.device;
        }
        
        public void setDevice(Device device) {
            this.device = device;
        }

        @XmlElement(name = "timeouts")
        public Timeouts getTimeouts() {
            return this.timeouts;
        }
        
        public void setTimeouts(Timeouts value) {
            this.timeouts = value;
        }
        
        public void setAttempts(Attempts attempts) {
            this.attempts = attempts;
        }
        
        @XmlElement(name = "attempts")
        public Attempts getAttempts() {
            return this.attempts;
        }
    }

    /**
     * Settings for a ppdevice section. Every value, including timeout and both last-modified
     * stamps, is held as raw text, so no date or number format is enforced when reading or
     * writing.
     */
    @XmlType(name = "ppdevice")
    public static final class PpDevice implements Serializable {
  		private static final long serialVersionUID = 1L;
        private String path;
        private String nummer;
        private String kostenstelle;
        private String lastModifiedDateStamm;
        private String lastModifiedDateZuordnung;
        private String timeout;
        
        @XmlElement(name = "timeout")
        public String getTimeOut() {
            return this.timeout;
        }

        public void setTimeOut(String timeout) {
            this.timeout = timeout;
        }

        @XmlElement(name = "path")
        public String getPath() {
            return this.path;
        }
        
        public void setPath(String path) {
            this.path = path;
        }

        @XmlElement(name = "nummer")
        public String getNummer() {
            return this.nummer;
        }
        
        public void setNummer(String nummer) {
            this.nummer = nummer;
        }

        @XmlElement(name = "kostenstelle")
        public String getKostenstelle() {
            return this.kostenstelle;
        }
        
        public void setKostenstelle(String kostenstelle) {
            this.kostenstelle = kostenstelle;
        }

        
        @XmlElement(name = "lastModifiedDateZuordnung")
        public String getLastModifiedDateZuordnung() {
            return this.lastModifiedDateZuordnung;
        }
        
        public void setLastModifiedDateZuordnung(String lastmodifieddate) {
            this.lastModifiedDateZuordnung = lastmodifieddate;
        }

        @XmlElement(name = "lastModifiedDateStamm")
        public String getLastModifiedDateStamm() {
            return this.lastModifiedDateStamm;
        }
        
        public void setLastModifiedDateStamm(String lastmodifieddate) {
            this.lastModifiedDateStamm = lastmodifieddate;
        }
    }
    
    /**
     * Connection settings for one device. IP devices use name and port, while serial devices use
     * name plus baud, parity, databit and stopbit. The fields of the other kind stay null and are
     * left out when marshalling.
     */
    @XmlType(name = "device")
    public static final class Device implements Serializable {
  		private static final long serialVersionUID = 1L;
        private DeviceType type;
        private String name;
        private String port;
        private String baud;
        private String parity;
        private String databit;
        private String stopbit;
        /**
         * dtr and xonxoff use Boolean rather than boolean, so an absent element stays null and can
         * be told apart from false.
         */
        private Boolean dtr = null;
        private Boolean xonxoff = null;
        /**
         * Defaults to "false", so a device without a checkstatus element reads as disabled.
         */
        private String sendStatus = "false";

        public Device() {
        }
        
        /**
         * For example, new Device("dev1", 9100) gives type IP, name dev1 and port "9100", with all
         * serial fields left null.
         */
        public Device(String name, int port) {
            this.type = DeviceType.IP;
            this.name = name;
            this.port = Integer.toString(port);
        }
        
		/**
		 * The serial settings are stored unchanged as strings, and port stays null for this kind
		 * of device.
		 */
		public Device(String name, String baud, String parity, String databit, String stopbit) {
			this.type = DeviceType.SERIAL;
			this.name = name;
			this.baud = baud;
			this.parity = parity;
			this.databit = databit;
			this.stopbit = stopbit;
		}


        @XmlElement(name = "type")
        public DeviceType getType() {
            return this.type;
        }
        
        public void setType(DeviceType type) {
            this.type = type;
        }

        @XmlElement(name = "dtr")
        public Boolean isDtr() {
            return this.dtr;
        }
        
        public void setDtr(final Boolean dtr) {
            this.dtr = dtr;
        }

        @XmlElement(name = "xonxoff")
        public Boolean isXonXoff(){
            return this.xonxoff;
        }
        
        public void setXonXoff(final Boolean xonxoff) {
            this.xonxoff = xonxoff;
        }
        
        @XmlElement(name = "name")
        public String getName() {
            return this.name;
        }
        
        public void setName(String name) {
            this.name = name;
        }

        @XmlElement(name = "port")
        public String getPort() {
            return this.port;
        }
        
        public void setPort(String port) {
            this.port = port;
        }

        @XmlElement(name = "baud")
        public String getBaud() {
            return this.baud;
        }
        
        public void setBaud(String baud) {
            this.baud = baud;
        }

        @XmlElement(name = "parity")
        public String getParity() {
            return this.parity;
        }
        
        public void setParity(String parity) {
            this.parity = parity;
        }

        @XmlElement(name = "databit")
        public String getDatabit() {
            return this.databit;
        }
        
        public void setDatabit(String databit) {
            this.databit = databit;
        }

        @XmlElement(name = "stopbit")
        public String getStopbit() {
            return this.stopbit;
        }
        
        public void setStopbit(String stopbit) {
            this.stopbit = stopbit;
        }
        
        /**
         * Exposed as the checkstatus element. Because JAXB fills the value through setSendStatus,
         * values parsed from XML are normalized as well.
         */
        @XmlElement(name = "checkstatus")
        public String getSendStatus() {
            return this.sendStatus;
        }
        
        public void setSendStatus(final String value) {
            // Accepts on or true in any letter case and stores "true"; anything else, including
            // null, an empty string or "yes", stores "false". For example, "ON" gives "true" and
            // "1" gives "false".
            if (value != null && ("on".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value))) {
                this.sendStatus = "true";
            } else {
                this.sendStatus = "false";
            }
        }
    }
    
	/**
	 * Parses an XML string into a configuration. The bytes are encoded as UTF-8, the encoding that
	 * toXML and the stored documents declare. A null xml fails with a NullPointerException, which
	 * is not wrapped.
	 */
	public static InfrastructureConfiguration fromXml(String xml) {
		// Each of the three checked failures is printed and then rethrown wrapped in
		// AmadeusRuntimeException with the same message, so callers need not handle checked
		// exceptions.
		try {
			// A new context is built on every call. Only the root class is passed, and JAXB
			// reaches the nested types through the getters' return types.
			JAXBContext context = JAXBContext.newInstance(InfrastructureConfiguration.class);
			Unmarshaller u = context.createUnmarshaller();
			InputStream istream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			// parse without DTDs or external entities
			XMLInputFactory xif = XMLInputFactory.newInstance();
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			// The unmarshaller reads from this StAX reader rather than from the raw stream, so the
			// factory properties set above govern how the document is parsed.
			XMLStreamReader reader = xif.createXMLStreamReader(istream);
	        // The cast holds because the context knows a single root element, config. A document
	        // with a different top element fails inside unmarshal with a JAXBException.
	        return (InfrastructureConfiguration) u.unmarshal(reader);
		} catch (JAXBException e) {
		    e.printStackTrace();
		    throw new AmadeusRuntimeException("XML-Read Error", e);
		} catch (UnsupportedEncodingException ex) {
		    ex.printStackTrace();
		    throw new AmadeusRuntimeException("XML-Read Error", ex);
		} catch (XMLStreamException ex) {
		    ex.printStackTrace();
		    throw new AmadeusRuntimeException("XML-Read Error", ex);
		}

	}
    
    /**
     * Renders a configuration as one XML string, leaving out null sections. Unlike fromXml, the
     * wrapped error message here includes the cause's own message.
     */
    public static String toXML(InfrastructureConfiguration config) {
        try {
            JAXBContext context = JAXBContext.newInstance(InfrastructureConfiguration.class);
            Marshaller m = context.createMarshaller();
            // Turning formatted output off keeps the result on a single line without indentation.
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
            // The bytes the marshaller writes are kept and read back as UTF-8, the marshaller's
            // default output encoding, so non-ASCII text comes back unchanged.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            m.marshal(config, output);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (final JAXBException e) {
            e.printStackTrace( );
            throw new AmadeusRuntimeException("XML-Write Error: " + e.getMessage(), e);
        }
    }
}
