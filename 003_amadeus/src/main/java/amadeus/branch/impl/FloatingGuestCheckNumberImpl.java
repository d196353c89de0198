/*
 * A Hibernate entity for floating guest check numbers that declares no persistent columns of its
 * own and is loaded without lazy proxies; toString labels its id, number and name.
 */
package amadeus.branch.impl;

import amadeus.branch.FloatingGuestCheckNumber;
import amadeus.common.impl.AbstractDomainObject;

import java.text.MessageFormat;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity(name = "FloatingGuestCheckNumber")
@Table(name = "FloatingGuestCheckNumbers")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy=false)
public class FloatingGuestCheckNumberImpl extends AbstractDomainObject implements FloatingGuestCheckNumber {

  /** Serial version UID */
  private static final long serialVersionUID = 1L;

  @Override
  public String toString() {
    // MessageFormat applies locale number formatting, so an id of 1234 prints as 1,234 in an
    // English locale.
    return MessageFormat.format("FloatingGuestCheckNumber (id={0}, number={1}, name={2})", getId(), getNumber(), getName());
  }
}
