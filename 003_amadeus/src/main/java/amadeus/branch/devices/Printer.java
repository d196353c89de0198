package amadeus.branch.devices;

/**
 * All versions of all printing equipments (printers, CRT, black plates, LCD screens, etc) are covered by a printer
 * device. Results and transactions and paybooks caused by interaction with a physical printing equipment only gets
 * registered if the printing equipment is connected with a printer device.
 * <p>
 * Every guest check that was shown on a spare order screen gets registered by a printer device output. In case all
 * wearable devices of a certain type run out of order, printer substitutes can be deployed: Either a printer is
 * configured for another interface type (if supported either by APC or ACF) and transmits equipped information to the
 * POS and the APC. If this fail the OMN of the APC might transfer information to the connected devices.
 */
public interface Printer extends OutputDevice {

}
