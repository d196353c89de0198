package amadeus.types.terminal;

/**
 * <b>Available terminal types are:</b>
 * <ul>
 * <li>TERMINAL: Used for POS-computers or any other stationary devices</li>
 * <li>MONITOR: Used for all kinds of monitoring devices (kitchen-monitors, ...)
 * </li>
 * <li>DRINKDISPENSER: Used for drink-dispensers</li>
 * </ul>
 *
 * @see amadeus.types.DeviceCategory
 */
public enum DeviceType {

	/**
	 * Terminal-level device kinds, narrower than the shared DeviceCategory enum.
	 */
	TERMINAL, DRINKDISPENSER, MONITOR
}
