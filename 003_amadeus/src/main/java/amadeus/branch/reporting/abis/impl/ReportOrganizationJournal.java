package amadeus.branch.reporting.abis.impl;

import java.util.Date;

class ReportOrganizationJournal {

  private int organizationId;

  private Entity financeTyp;

  private Entity financeCat;

  private Entity terminal;

  private Entity site;

  private Entity person;

  private Entity masterPerson;

  private Entity debitor;

  private Entity vat;

  private int articleId;

  private String articlename;

  int tableNumber;

  int documentNumber;

  private long pricePerUnit;

  private long count;

  private Date bookingdate;

  /**
   * Builds the query that reads journal rows with their finance category, finance type, terminal,
   * site, debitor and VAT rows: with twoDateValue those booked from "from" until "until", otherwise
   * those of the one date "datum".
   */
  static String getSelcect(boolean twoDateValue) {
    StringBuilder ret = new StringBuilder();
    ret.append("SELECT Journal.organization_id, ");
    // Each CONCAT_WS packs the six joined rows into one pipe-separated column in a fixed order; a
    // reader that splits these columns must keep that order.
    ret.append("CONCAT_WS('|', FinanceCategories.name,   FinanceTypes.name,   Terminals.name,   Sites.name,   Debitors.name, Vats.name), ");
    ret.append("CONCAT_WS('|', FinanceCategories.id,     FinanceTypes.id,     Terminals.id,     Sites.id,     Debitors.id,   Vats.id ) as cids, ");
    ret.append("CONCAT_WS('|', FinanceCategories.number, FinanceTypes.number, Terminals.number, Sites.number, Debitors.number, Vats.number) as cnumbers, ");
    ret.append("Journal.article_id, ");
    ret.append("Journal.article_description, ");
    ret.append("Journal.count, ");
    ret.append("Journal.price_per_unit, ");
    ret.append("Journal.table_number, ");
    ret.append("Journal.document_number, ");
    // document_number is selected three times, so callers that read by column position must count
    // all three.
    ret.append("Journal.document_number, ");
    ret.append("Journal.document_number, ");
    ret.append("Journal.person_id, ");
    ret.append("Journal.masterperson_id, ");
    ret.append("Journal.bookingdate ");
    // Every join also matches on organization_id, so a journal row only
    // pairs with lookup rows of its own organization.
    ret.append(" FROM ((((((Journal INNER JOIN FinanceTypes ON " + "(Journal.organization_id = FinanceTypes.organization_id) AND (Journal.financetype_id = FinanceTypes.id)) INNER JOIN FinanceCategories ON (FinanceTypes.organization_id =\t FinanceCategories.organization_id) AND (FinanceTypes.category_id"
            + " = FinanceCategories.id)) INNER JOIN terminals ON (Journal.terminal_id = Terminals.id) AND (Journal.organization_id = Terminals.organization_id)) INNER JOIN sites ON (Journal.site_id = Sites.id) AND (Journal.organization_id = Sites.organization_id)) INNER JOIN "
            + "Naturalpersons ON (Journal.person_id = Naturalpersons.id) AND (Journal.organization_id = Naturalpersons.organization_id)) INNER JOIN Vats ON (Journal.vat_id = Vats.id) AND (Journal.organization_id = Vats.organization_id)) INNER JOIN Debitors ON (Journal.debitor_id = Debitors.id) AND (Journal.organization_id = Debitors"
            + ".organization_id)");
    if (twoDateValue) {
      ret.append(" where (Journal.bookingdate >= :from) and (Journal.bookingdate <= :until)");
    } else {
      ret.append(" where Journal.bookingdate = :datum");
    }
    // The statement ends with a semicolon, so text appended after it would fall outside the
    // statement.
    ret.append(";");
    return ret.toString();
  }
}
