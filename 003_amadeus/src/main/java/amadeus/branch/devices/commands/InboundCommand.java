package amadeus.branch.devices.commands;

/**
 * Interface for all inbound commands.
 * 
 * @see Command
 */
public interface InboundCommand extends Command {

}
