package amadeus.branch.devices.commands;

/**
 * Interface for all outbound commands.
 * 
 * @see Command
 */
public interface OutboundCommand extends Command {

}
