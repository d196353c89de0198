/*
 * Maps a row of amadeus.PrinterTypes with number, name and configuration text, readable only
 * through getters. Its device category is always PRINTER, fixed in code rather than stored.
 */
package amadeus.types.printer.impl;

import amadeus.types.DeviceCategory;
import amadeus.types.printer.PrinterType;

import java.text.MessageFormat;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

/**
 * A printer model of the master schema; config_data holds its line length, fonts and styles.
 */
@Entity(name = "PrinterType")
@Table(name = "PrinterTypes", catalog = "amadeus")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class PrinterTypeImpl implements PrinterType {

  private static final long serialVersionUID = 1;

  /**
   * Generated by the database on insert and left out of updates.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id", nullable = false, updatable = false)
  private int id;

  /**
   * Hibernate raises this on each update and rejects an update whose version no longer matches the
   * row.
   */
  @Version
  @Column(name = "version")
  private int version;

  @Column(name = "number", nullable = false)
  private int number;

  @Column(name = "name", nullable = false)
  private String name;

  /**
   * Kept as one string that this class does not parse.
   */
  @Column(name = "config_data")
  private String configData;

  @Override
  public int getId() {
    return id;
  }

  @Override
  public int getNumber() {
    return number;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public DeviceCategory getDeviceCategory() {
    return DeviceCategory.PRINTER;
  }

  @Override
  public String getConfigData() {
    return configData;
  }

  @Override
  public String toString() {
    // MessageFormat groups the digits of the int id by locale, so id 1500 prints as 1,500 in an
    // English locale.
    return MessageFormat.format("PrinterType (id={0}, name={1})", getId(), getName());
  }
}
