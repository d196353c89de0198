/*
 * Describes an output job shown on a terminal. Beside OutputJobImpl's state it keeps only the
 * Terminal, and it answers the print-related getters with fixed values.
 */
package amadeus.branch.documents.jobs.impl;

import amadeus.authentication.GlobalAcf;
import amadeus.branch.Terminal;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.jobs.ScreenJob;

public class ScreenJobImpl extends OutputJobImpl implements ScreenJob
{
  private Terminal terminal;

  public ScreenJobImpl()
  {
  }


  public ScreenJobImpl(GlobalAcf acf, String data, Document document, Terminal terminal)
  {
    super(acf, data, document);
    this.terminal = terminal;
  }

  public Terminal getTerminal()
  {
    return terminal;
  }
  public void setTerminal(Terminal terminal)
  {
    this.terminal = terminal;
  }

  public int getAdditionalTime()
  {
    return 0;
  }

  public long getBonSysNr()
  {
    return 0;
  }
  /**
   * Returns null, not PrintJobImpl's empty-string default, so callers handling both job kinds must
   * check for it.
   */
  public String getUsedIds()
  {
    return null;
  }
  public String getSortnr()
  {
    return null;
  }

}
