/*
 * Singleton that writes one row to VatChangeJournal when a table's VAT is switched from one rate
 * to another. insert collects the organization's business date and Z count, the current timestamp,
 * both VAT ids and the table data id. It adds the ids of the waiter, the waiter's team and person,
 * and an optional master waiter and that waiter's person. It then builds a literal SQL INSERT from
 * these values and runs it through the session's JDBC command.
 */
package amadeus.branch.booking.impl;

import amadeus.branch.Waiter;
import amadeus.branch.article.Vat;
import amadeus.branch.booking.TableData;
import amadeus.common.ApplicationContext;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChangeVatJournalManager {
    private static ChangeVatJournalManager instance = new ChangeVatJournalManager();

    private ChangeVatJournalManager() {
    }

    public static ChangeVatJournalManager getInstance() {
        return instance;
    }

    /**
     * Shared SimpleDateFormat is not thread-safe; every use of it synchronizes on it.
     */
    private static SimpleDateFormat dbfDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public boolean insert(ApplicationContext appctx, Vat sourceVat, Vat targetVat, TableData td, Waiter w, Waiter master) {
        // The timestamp column gets the clock time of the call, while businessdate comes from the
        // organization's setting and need not match the clock date.
        Date now = new Date();
        Date bdate = appctx.getOrganization().getBusinessDate();
        Timestamp timestamp = new Timestamp(now.getTime());
        int zcount = appctx.getOrganization().getZCount();
        StringBuilder insert = new StringBuilder();
        insert.append("INSERT INTO VatChangeJournal (");
        insert.append("organization_id, ");
        insert.append("businessdate, ");
        insert.append("zcount, ");
        insert.append("timestamp, ");
        insert.append("source_vat, ");
        insert.append("target_vat, ");
        insert.append("tabledata_id, ");
        insert.append("waiter_id, ");
        insert.append("waiterteam_id, ");
        insert.append("waiterperson_id, ");
        insert.append("masterwaiter_id , ");
        insert.append("masterwaiterperson_id )");

        insert.append(" VALUES (");
        insert.append(appctx.getOrganizationId() + ", ");
        String bdateText;
        synchronized (dbfDateFormat) {
            bdateText = dbfDateFormat.format(bdate);
        }
        // Timestamp.toString gives the JDBC escape form yyyy-mm-dd hh:mm:ss.fffffffff, which is
        // quoted like the business date.
        insert.append("\'" + bdateText + "\', ");
        insert.append(zcount + ", ");
        insert.append("\'" + timestamp + "\', ");
        insert.append(sourceVat.getId() + ", ");

        insert.append(targetVat.getId() + ", ");
        insert.append(td.getId() + ", ");
        insert.append(w.getId() + ", ");
        // A missing team is concatenated as the text null, which the SQL reads as NULL; both
        // master waiter columns below work the same way when master is null.
        insert.append((w.getTeam() == null ? null : w.getTeam().getId()) + ", ");
        insert.append(w.getPersonId() + ", ");

        insert.append((master == null ? null : master.getId()) + ", ");
        insert.append((master == null ? null : master.getPersonId()) + ")");

        appctx.getPersistencySession().executeJdbcCommand(insert.toString());
        return true;
    }
}
