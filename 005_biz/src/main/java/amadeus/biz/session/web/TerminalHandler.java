package amadeus.biz.session.web;

import java.util.List;
import java.util.Map;

/**
 * Contract for managing three kinds of device, namely terminals, drink dispensers and monitors,
 * each exchanged as a map of named values. For every kind it lists the available types and offers
 * lookup by number, a full or filtered listing, availability checks, a new-record template, save
 * and delete. Number checks return an int, while name checks and the terminal serial-number check
 * return a boolean and take a device number alongside the candidate value. Only terminals also
 * have a PIN check.
 */
public interface TerminalHandler {
	public List<Map<String, Object>> getTerminalTypes();
	public List<Map<String, Object>> getDrinkDispenserTypes();
	public List<Map<String, Object>> getMonitorTypes();
	public Map<String, Object> getTerminal(int nbr);
	public List<Map<String, Object>> getTerminals();
	public List<Map<String, Object>> getTerminals(String filter);
	public boolean isTerminalPinAvailable(String pin);
	public int isTerminalNumberAvailable(int number);
	public boolean isTerminalNameAvailable(String name, int myNbr);
	public boolean isTerminalSerialNumberAvailable(String serialNumber, int myNbr);
	public Map<String, Object> makeNewTerminal(); 
	public Map<String, Object> saveTerminal(Map<String, Object>terminal);
	public boolean deleteTerminal(int nbr);
	public Map<String, Object> getDrinkDispenser(int nbr);
	public List<Map<String, Object>> getDrinkDispensers();
	public List<Map<String, Object>> getDrinkDispensers(String filter);
	public int isDrinkDispenserNumberAvailable(int number);
	public boolean isDrinkDispenserNameAvailable(String name, int myNbr);
	public Map<String, Object> makeNewDrinkDispenser(); 
	public Map<String, Object> saveDrinkDispenser(Map<String, Object>dispenser);
	public boolean deleteDrinkDispenser(int nbr);
	public Map<String, Object> getMonitor(int nbr);
	public List<Map<String, Object>> getMonitors();
	public List<Map<String, Object>> getMonitors(String filter);
	public int isMonitorNumberAvailable(int number);
	public boolean isMonitorNameAvailable(String name, int myNbr);
	public Map<String, Object> makeNewMonitor(); 
	public Map<String, Object> saveMonitor(Map<String, Object>monitor);
	public boolean deleteMonitor(int nbr);
}
