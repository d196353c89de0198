/*
 * Plain holder for one system health message: ids, date and time, severity, classification
 * strings, payload and message text. Date and time can be set as Date objects or as text. The text
 * setters parse through a shared helper and reject bad input with IllegalArgumentException,
 * leaving the field as it was.
 */
package amadeus.shm.data.impl;

import amadeus.shm.data.MessageSeverity;
import amadeus.shm.data.SystemMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A system health message as it is imported and stored in SystemMessages. Date and time given as
 * text have the forms yyyyMMdd and HHmmss.
 */
public class SystemMessageImpl implements SystemMessage {

   private static final long serialVersionUID = 1L;

   private long id;
   private int organizationId;
   /**
    * Date and time are separate Date values. Text input for the date gives midnight of that day,
    * and text input for the time gives that clock time on the epoch day, both in the default time
    * zone.
    */
   private Date date;
   private Date time;
   private MessageSeverity severity;
   private String sourceSystem;
   private String origin;
   private String identifier;
   private String messageGroup;
   private String messageType;
   private String data;
   private String messageCode;
   private String messageText;

   public SystemMessageImpl() {
      /* nop */
   }

   /**
    * The arguments come in the order group, type, identifier, data, code, text, source system,
    * origin, which differs from the field order. Positional callers must follow this signature.
    */
   public SystemMessageImpl(long id, int organizationId, Date date, Date time, MessageSeverity severity,
         String messageGroup, String messageType, String identifier, String data, String messageCode,
         String messageText, String sourceSystem, String origin) {
      this.id = id;
      this.organizationId = organizationId;
      this.date = date;
      this.time = time;
      this.severity = severity;
      this.messageGroup = messageGroup;
      this.messageType = messageType;
      this.identifier = identifier;
      this.data = data;
      this.messageCode = messageCode;
      this.messageText = messageText;
      this.sourceSystem = sourceSystem;
      this.origin = origin;
   }

   private static Date parse(String pattern, String text) {
      try {
         // A new formatter is made per call, since SimpleDateFormat is not thread-safe. Input is
         // trimmed first, and a null text throws NullPointerException rather than
         // IllegalArgumentException. Parsing is lenient by default, so an out-of-range month rolls
         // over instead of failing.
         return new SimpleDateFormat(pattern).parse(text.trim());
      } catch (ParseException exc) {
         // The text that could not be parsed becomes the exception message, with the
         // ParseException kept as its cause.
         throw new IllegalArgumentException(text, exc);
      }
   }

   public long getId() { return id; }

   public void setId(long id) { this.id = id; }

   public int getOrganizationId() { return organizationId; }

   public void setOrganizationId(int organizationId) { this.organizationId = organizationId; }

   public Date getDate() { return date; }

   public void setDate(Date date) { this.date = date; }

   public void setDate(String date) { this.date = parse("yyyyMMdd", date); }

   public Date getTime() { return time; }

   public void setTime(Date time) { this.time = time; }

   /**
    * For example, "143005" gives 14:30:05 on the epoch day; only the time of day is meaningful.
    */
   public void setTime(String time) { this.time = parse("HHmmss", time); }

   public MessageSeverity getSeverity() { return severity; }

   public void setSeverity(MessageSeverity severity) { this.severity = severity; }

   public String getSourceSystem() { return sourceSystem; }

   public void setSourceSystem(String sourceSystem) { this.sourceSystem = sourceSystem; }

   public String getOrigin() { return origin; }

   public void setOrigin(String origin) { this.origin = origin; }

   public String getIdentifier() { return identifier; }

   public void setIdentifier(String identifier) { this.identifier = identifier; }

   public String getMessageGroup() { return messageGroup; }

   public void setMessageGroup(String messageGroup) { this.messageGroup = messageGroup; }

   public String getMessageType() { return messageType; }

   public void setMessageType(String messageType) { this.messageType = messageType; }

   public String getData() { return data; }

   public void setData(String data) { this.data = data; }

   public String getMessageCode() { return messageCode; }

   public void setMessageCode(String messageCode) { this.messageCode = messageCode; }

   public String getMessageText() { return messageText; }

   public void setMessageText(String messageText) { this.messageText = messageText; }
}
