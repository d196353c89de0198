/*
 * Persistent report definition mapped through JPA annotations to the Reports table: a parameter
 * string, a file path and four flags stored in the day_end, month_end, quarter_end and year_end
 * columns. Instances sit in Hibernate's second-level cache with nonstrict read-write concurrency,
 * and lazy = false makes Hibernate load real instances instead of proxies. Each getter and setter
 * reads or writes one field with no checks.
 */
package amadeus.srs.impl;

import amadeus.common.impl.AbstractDomainObject;
import amadeus.srs.Report;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity(name = "Report")
@Table(name = "Reports")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class ReportImpl extends AbstractDomainObject implements Report
{

    private static final long serialVersionUID = 1L;

    /**
     * Free-form text stored unchanged in the params column; no format is checked here.
     */
    @Column(name = "params")
    private String params;

    /**
     * The field is named file but is exposed as getReportFile/setReportFile and stored in the
     * file_path column.
     */
    @Column(name = "file_path")
    private String file;

    /**
     * Primitive booleans default to false, so a new instance has every closing flag off until a
     * setter turns it on.
     */
    @Column(name = "day_end")
    private boolean executeOnDayEndClosing;
    @Column(name = "month_end")
    private boolean executeOnMonthEndClosing;
    @Column(name = "quarter_end")
    private boolean executeOnQuarterEndClosing;
    @Column(name = "year_end")
    private boolean executeOnYearEndClosing;

    @Override
    public String getParams() {
        return params;
    }

    @Override
    public void setParams(String params) {
        this.params = params;
    }

    @Override
    public String getReportFile() {
        return file;
    }

    @Override
    public void setReportFile(String file) {
        this.file = file;
    }

    @Override
    public boolean executeOnDayEndClosing() {
        return executeOnDayEndClosing;
    }

    @Override
    public void setExecuteOnDayEndClosing(boolean executeOnDayEndClosing) {
        this.executeOnDayEndClosing = executeOnDayEndClosing;
    }

    @Override
    public boolean executeOnMonthEndClosing() {
        return executeOnMonthEndClosing;
    }

    @Override
    public void setExecuteOnMonthEndClosing(boolean executeOnMonthEndClosing) {
        this.executeOnMonthEndClosing = executeOnMonthEndClosing;
    }

    @Override
    public boolean executeOnQuarterEndClosing() {
        return executeOnQuarterEndClosing;
    }

    @Override
    public void setExecuteOnQuarterEndClosing(boolean executeOnQuarterEndClosing) {
        this.executeOnQuarterEndClosing = executeOnQuarterEndClosing;
    }

    @Override
    public boolean executeOnYearEndClosing() {
        return executeOnYearEndClosing;
    }

    @Override
    public void setExecuteOnYearEndClosing(boolean executeOnYearEndClosing) {
        this.executeOnYearEndClosing = executeOnYearEndClosing;
    }
}
