/*
 * Persists printer switches in the PrinterSwitches table on top of the printer mapping of its
 * superclass, adding no fields of its own.
 */
package amadeus.branch.devices.impl;

import amadeus.branch.devices.Printer;
import amadeus.branch.devices.PrinterSwitch;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity(name = "PrinterSwitch")
@Table(name = "PrinterSwitches")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class PrinterSwitchImpl extends AbstractPrinterImpl implements PrinterSwitch {
    private static final long serialVersionUID = 1L;

    public PrinterSwitchImpl() {
    }

    /**
     * Both overrides here return null, for the redirect printer and for the property-file list, so
     * callers must handle null from each.
     */
    @Override
    public Printer getRedirectPrinter() {
        return null;
    }

    @Override
    public List<DeviceProperties> getAcfPropertyFiles() {
        return null;
    }
}
