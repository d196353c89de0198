/*
 * Persistent description of one kind of terminal device, mapped by JPA and Hibernate to the
 * TerminalTypes table and kept in the second-level cache with nonstrict read-write use. Rows load
 * whole, with no lazy proxy. The getters serve the TerminalType interface, while the setters and
 * property access let Hibernate fill the fields. The stored device kind drives both the is* checks
 * and getDeviceCategory.
 */
package amadeus.types.terminal.impl;

import amadeus.types.DeviceCategory;
import amadeus.types.terminal.DeviceType;
import amadeus.types.terminal.TerminalType;
import amadeus.types.terminal.TerminalTypeCategory;

import java.text.MessageFormat;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.AttributeAccessor;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

@Entity(
        name = "TerminalType"
)
@Table(
        name = "TerminalTypes",
        catalog = "amadeus"
)
@Cache(
        usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE
)
@Proxy(
        lazy = false
)
public class TerminalTypeImpl implements TerminalType {

  private static final long serialVersionUID = 1;

  /**
   * The database identity column assigns the key on insert, so a new object holds 0 until it is
   * saved unless setId is called; the column is never updated afterwards.
   */
  @Id
  @GeneratedValue(
          strategy = GenerationType.IDENTITY
  )
  @Column(
          name = "id",
          nullable = false,
          updatable = false
  )
  private int id;

  @Column(
          name = "name",
          nullable = false
  )
  private String name;

  @Column(
          name = "number",
          nullable = false
  )
  private int number;

  /**
   * Optimistic-lock counter: Hibernate raises it on each update and rejects the update if the
   * row's version changed since it was read.
   */
  @Version
  @Column(
          name = "version"
  )
  private int version;

  /**
   * Hibernate reads and writes this through getConfigData and setConfigData rather than the field,
   * so logic added to those accessors also runs on load and save.
   */
  @Column(
          name = "config_data"
  )
  @AttributeAccessor(
          value = "property"
  )
  private String configData;

  /**
   * Stored as the single character 'Y' or 'N'; TerminalTypeManagerImpl.readAll filters on the 'Y'
   * value of this column.
   */
  @Column(
          name = "is_public",
          length = 1
  )
  @Type(
          type = "yes_no"
  )
  private boolean ispublic;

  /**
   * Saved as the enum constant's name, so renaming a constant makes existing rows fail to load.
   */
  @Enumerated(
          EnumType.STRING
  )
  @Column(
          name = "category"
  )
  private TerminalTypeCategory terminalTypeCategory;

  /**
   * Also stored by name; it drives getDeviceCategory and the isTerminal, isDrinkDispenser and
   * isMonitor checks.
   */
  @Enumerated(
          EnumType.STRING
  )
  @Column(
          name = "device"
  )
  private DeviceType deviceType;

  /**
   * {@inheritDoc}
   */
  @Override
  public DeviceCategory getDeviceCategory() {
    // Maps the device kind to the wider category, e.g. DRINKDISPENSER gives DRINK_DISPENSER; any
    // other constant falls back to TERMINAL, and a null deviceType throws NullPointerException at
    // this switch.
    switch (deviceType) {
      case TERMINAL:
        return DeviceCategory.TERMINAL;
      case DRINKDISPENSER:
        return DeviceCategory.DRINK_DISPENSER;
      case MONITOR:
        return DeviceCategory.MONITOR;
      default:
        return DeviceCategory.TERMINAL;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getId() {
    return id;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getNumber() {
    return number;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getConfigData() {
    return configData;
  }

  /**
   * Not part of the interface; exposes the optimistic-lock counter.
   */
  public int getVersion() {
    return version;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isTerminal() {
    return deviceType == DeviceType.TERMINAL;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isDrinkDispenser() {
    return deviceType == DeviceType.DRINKDISPENSER;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isMonitor() {
    return deviceType == DeviceType.MONITOR;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isPublic() {
    return ispublic;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TerminalTypeCategory getTerminalTypeCategory() {
    return terminalTypeCategory;
  }

  @Override
  public String toString() {
    // Identifies the row by id alone; MessageFormat applies locale number grouping, so in an
    // English locale id 1234 prints as PrinterType (id=1,234).
    return MessageFormat.format("PrinterType (id={0})", getId());
  }

  @Override
  public DeviceType getDeviceType() {
    return deviceType;
  }

  public boolean isIspublic() {
    return ispublic;
  }

  public void setIspublic(boolean ispublic) {
    this.ispublic = ispublic;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setNumber(int number) {
    this.number = number;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public void setConfigData(String configData) {
    this.configData = configData;
  }

  public void setTerminalTypeCategory(TerminalTypeCategory terminalTypeCategory) {
    this.terminalTypeCategory = terminalTypeCategory;
  }

}
