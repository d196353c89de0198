/*
 * Serializable contract for a PIN record with a settable type and pin.
 */
package amadeus.crm.profile;

import java.io.Serializable;

public interface NaturalPersonPin extends Serializable
  {

    public String getType();

    public void setType(String type);

    public String getPin();

    public void setPin(String pin);

  }
