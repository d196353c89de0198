/*
 * A serializable pair of type and PIN strings, as returned by Terminal.getPins.
 */
package amadeus.branch;

import java.io.Serializable;

public interface TerminalPin
  extends Serializable {

  String getType();

  void setType(String type);

  String getPin();

  void setPin(String pin);

}
