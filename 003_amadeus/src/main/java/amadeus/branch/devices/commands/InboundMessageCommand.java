package amadeus.branch.devices.commands;

/**
 * Interface for all inbound message commands -- commands whose argument is a
 * text string.
 * 
 * @see OutboundCommand
 * @see Command
 */
public interface InboundMessageCommand extends InboundCommand {

	/**
	 * The actual command message (this is the command's arguments).
	 * @return the actual command message
	 */
	public String getMessage();
	
}
