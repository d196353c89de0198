package amadeus.shm.data;

import java.io.Serializable;
import java.util.Date;

/**
 * interface definition for the class to work with system messages particularly
 */
public interface SystemMessage extends Serializable {
   // Base data for all SHM system messages:
   // ------------------------------------------------------------
   /** get the DB id of the message */
   public long getId();

   /** set the DB id of the message */
   public void setId(long id);

   /** get the DB id of the organization which created the message */
   public int getOrganizationId();

   /** set the DB id of the organization which created the message */
   public void setOrganizationId(int organizationId);

   /** get the date when the message was created */
   public Date getDate();

   /** set the date when the message was created */
   public void setDate(Date date);

   /** set the date when the message was created */
   public void setDate(String date);

   /** get the time when the message was created */
   public Date getTime();

   /** set the time when the message was created */
   public void setTime(Date time);

   /** set the time when the message was created */
   public void setTime(String time);

   /** get the severity of the message */
   public MessageSeverity getSeverity();

   /** set the severity of the message */
   public void setSeverity(MessageSeverity severity);

   /** get the system which created the message */
   public String getSourceSystem();

   /** set the system which created the message */
   public void setSourceSystem(String sourceSystem);

   /** get the origin of the message, e.g. filename, database record */
   public String getOrigin();

   /** set the origin of the message, e.g. filename, database record */
   public void setOrigin(String origin);

   // Identification data of the message:
   // ------------------------------------------------------------
   /** get the identifier assigned to the message for quick access to the data keys of the message */
   public String getIdentifier();

   /** set the identifier assigned to the message for quick access to the data keys of the message */
   public void setIdentifier(String identifier);

   /** get the message group of the message (general classification of the message) */
   public String getMessageGroup();

   /** set the message group of the message (general classification of the message) */
   public void setMessageGroup(String messageGroup);

   /** get the message type of the message (special classification of the message) */
   public String getMessageType();

   /** set the message type of the message (special classification of the message) */
   public void setMessageType(String messageType);

   // Data of the message:
   // ------------------------------------------------------------
   /** get the data string to identify additional the object to which the message refers
    *  (often used to store codes for needed reference data) */
   public String getData();

   /** set the data string to identify additional the object to which the message refers
    *  (often used to store codes for needed reference data) */
   public void setData(String data);

   /** get the message code of the message - if the text, which is larger, also should get displayed */
   public String getMessageCode();

   /** set the message code of the message - if the text, which is larger, also should get displayed */
   public void setMessageCode(String messageCode);

   /** get the message text to describe the message */
   public String getMessageText();

   /** set the message text to describe the message */
   public void setMessageText(String messageText);
}
