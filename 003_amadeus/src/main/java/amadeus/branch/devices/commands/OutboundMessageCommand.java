package amadeus.branch.devices.commands;

/**
 * Interface for all outbound message commands -- commands whose argument is a
 * text string.
 * 
 * @see OutboundCommand
 * @see Command
 */
public interface OutboundMessageCommand extends OutboundCommand {

	/**
	 * The actual command message that comes from client (this is the command's arguments).
	 * @return the actual command message
	 */
	public String getMessage();
	
}
