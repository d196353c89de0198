package amadeus.biz.command;

import java.io.Serializable;
import java.util.Map;

/**
 * Implementations travel in serialized form, so every field, including param values, must be
 * Serializable.
 */
public interface Command extends Serializable {

	/**
	 * Provides the action to be executed by the command
	 *  
	 * @return corresponding {@link Actions}
	 */
	Actions getAction();
	
	/**
	 * Provides the subject of the command
	 * 
	 * @see Command
	 * 
	 * @return corresponding {@link Subjects}
	 */
	Subjects getSubject();
	
	/**
	 * Provides the command's id
	 *  
	 * @return {@link String} containing the id
	 */
	String getId();
	
	/**
	 * Sets the commands id. Should be done with care!
	 * 
	 * @param id to be set
	 */
	void setId(String id);
	
	/**
	 * Gets the parameter map of a command
	 * @return {@link Map} of commands params
	 */
	Map<String, Object> getParams();
	
	/** 
	 * deviceId is used to transport the id of the terminal the user
	 * of the current command is logged in 
	 * 
	 * @return String containing the device id, or null if not set
	 */
	String getDeviceId();
	
	/**
	 * Gets the XML representation of the command
	 * 
	 * @return {@link String} containing the complete XML string
	 */
	String getXml();

	/**
	 *
	 * @return {@link String} containing the message id
	 */
	String getMessageId();

	/**
	 * sets the command messageId
	 *
	 * @param messageId to be set
	 */
	void setMessageId(String messageId);
}
