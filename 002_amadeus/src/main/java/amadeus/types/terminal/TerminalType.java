package amadeus.types.terminal;

/**
 * Defines methods that are used to access the type of a <b>terminal</b> object. <p></p> <b>Available terminal types are:</b> <ul> <li>TERMINAL: Used for POS-computers or
 * any other stationar devices</li> <li>MONITOR: Used for all kinds of monitoring devices (kitchen-monitors, ...) </li> <li>DRINKDISPENSER: Used for drink-dispensers</li>
 * </ul>
 */

public interface TerminalType extends amadeus.types.DeviceType {

	/**
	 * Configuration text for the terminal type.
	 */
	String getConfigData();

	boolean isDrinkDispenser();

	boolean isTerminal();

	boolean isMonitor();

	TerminalTypeCategory getTerminalTypeCategory();

	/**
	 * Returns this package's DeviceType enum, not the shared DeviceType interface it extends.
	 */
	DeviceType getDeviceType();

	boolean isPublic();
}
