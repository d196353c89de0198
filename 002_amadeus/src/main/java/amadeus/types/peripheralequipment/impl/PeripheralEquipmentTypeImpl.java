/*
 * Maps a row of amadeus.PeripheralEquipmentTypes, exposed only through getters. It holds number,
 * name, configuration text and three enum columns stored by constant name. Its pet_category
 * decides whether it counts as a software interface or as peripheral equipment.
 */
package amadeus.types.peripheralequipment.impl;

import amadeus.types.DeviceCategory;
import amadeus.types.peripheralequipment.PeripheralEquipmentType;
import amadeus.types.peripheralequipment.PeripheralEquipmentTypeCategory;
import amadeus.types.peripheralequipment.PeripheralEquipmentTypeConnectionCategory;
import amadeus.types.peripheralequipment.SoftwareInterfaceType;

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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

/**
 * A kind of peripheral equipment of the master schema: hardware, payment terminal or software
 * interface (then swtype names the interface).
 */
@Entity(name = "PeripheralEquipmentType")
@Table(name = "PeripheralEquipmentTypes", catalog = "amadeus")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class PeripheralEquipmentTypeImpl implements PeripheralEquipmentType {

  private static final long serialVersionUID = 1;

  /**
   * The database sets the id on insert, and updatable=false keeps Hibernate from writing it in an
   * UPDATE.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id", nullable = false, updatable = false)
  private int id;

  /**
   * Optimistic-lock counter maintained by Hibernate. No getter exposes it.
   */
  @Version
  @Column(name = "version")
  private int version;

  /**
   * yes_no stores the boolean as Y or N in a one-character column. A new object starts active.
   */
  @Type(type = "yes_no")
  @Column(name = "is_active", length = 1)
  private boolean active = true;

  @Column(name = "number", nullable = false)
  private int number;

  @Column(name = "name", nullable = false)
  private String name;

  @Column(name = "config_data")
  private String configData;

  /**
   * The column names are crossed: pet_category holds the kind of equipment, while the column named
   * category holds the connection category.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "pet_category")
  private PeripheralEquipmentTypeCategory category;

  @Enumerated(EnumType.STRING)
  @Column(name = "category")
  private PeripheralEquipmentTypeConnectionCategory connectionCategory;

  @Enumerated(EnumType.STRING)
  @Column(name = "swtype")
  private SoftwareInterfaceType softwareInterfaceType;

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
    // Follows isSoftwareInterface, so a null or non-software category yields PERIPHERAL_EQUIPMENT.
    return isSoftwareInterface() ? DeviceCategory.SOFTWARE_INTERFACE : DeviceCategory.PERIPHERAL_EQUIPMENT;
  }

  @Override
  public String getConfigData() {
    return configData;
  }

  @Override
  public PeripheralEquipmentTypeConnectionCategory getConnectionCategory() {
    return connectionCategory;
  }

  @Override
  public boolean isSoftwareInterface() {
    // Compares enum constants by identity. A null category gives false.
    return category == PeripheralEquipmentTypeCategory.SOFTWARE_INTERFACE;
  }

  @Override
  public SoftwareInterfaceType getSoftwareInterfaceType() {
    return softwareInterfaceType;
  }

  @Override
  public PeripheralEquipmentTypeCategory getCategory() {
    return category;
  }

  @Override
  public String toString() {
    return MessageFormat.format("PeripheralEquipmentType (id={0}, name={1})", getId(), getName());
  }
}
