/*
 * Holds the nested result of a child organization report: a list of organizations, each with a
 * list of dates, each date with finance categories, and each category with finance types. Builders
 * fill the tree from the top down. Each add method creates a node, appends it and returns it, so
 * the caller can set its values and add children. Balances at every level are plain values set by
 * callers; nothing here sums children into parents. Every list getter returns a copy, and dates
 * are copied in and out, so the tree changes only through the add methods and setters.
 */
package amadeus.branch.reporting.abis;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChildOrganizationReportData implements ReportData {

    private static final long serialVersionUID = 1L;

    /**
     * Kept in insertion order. The same organization id may be added twice, since no check for
     * duplicates is made.
     */
    private final List<OrganizationReportData> orgData = new ArrayList<>();
    /**
     * Report-wide total, kept apart from the per-organization balances and starting at 0 until
     * setBalance is called.
     */
    private double balance;

    /**
     * Appends unconditionally. Calling it twice with one id creates two separate nodes.
     */
    public OrganizationReportData addOrganizationReportData(int organizationId, int organizationNumber, String organizationName) {
        OrganizationReportData od = new OrganizationReportData(organizationId, organizationNumber, organizationName);
        orgData.add(od);
        return od;
    }

    /**
     * Sorting or removing from the returned list does not affect the report.
     */
    public List<OrganizationReportData> getOrganizationReportData() {
        List<OrganizationReportData> list = new ArrayList<OrganizationReportData>();
        list.addAll(orgData);
        return list;
    }

    /**
     * Returns the report data of the Organization with the given id or null
     * if no data was added for this Organization
     * 
     * @param orgId
     * @return
     */
    public OrganizationReportData getOrganizationReportData(int orgId) {
        // Linear search that returns the first entry with a matching id, so with duplicate ids the
        // earliest added one wins.
        for (OrganizationReportData rd : orgData) {
            if (rd.getOrganizationId() == orgId)
                return rd;
        }
        return null;
    }

    public double getBalance() {
        return balance;
    }

    public String getBalanceFormatted() {
        // The pattern gives at least one integer digit, exactly two decimals and no grouping. For
        // example, 1234.5 becomes 1234.50, and 0.125 becomes 0.12 under the default half-even
        // rounding. The decimal separator comes from the default locale, so a German default
        // locale prints 1234,50.
        DecimalFormat df = new DecimalFormat("####0.00");
        return df.format(balance);
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    /**
     * One organization's node. Its id is what getOrganizationReportData(int) matches on, so
     * changing it through setOrganizationId changes which lookups find this node.
     */
    public static class OrganizationReportData implements java.io.Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * The dateData list is already initialized when this body runs, even though it is declared
         * after the constructor, because field initializers run first.
         */
        public OrganizationReportData(int organizationId, int organizationNumber, String organizationName) {
            this.organizationId = organizationId;
            this.organizationNumber = organizationNumber;
            this.organizationName = organizationName;
        }

        /**
         * Dates keep insertion order; no sorting or duplicate check is done.
         */
        private final List<DateReportData> dateData = new ArrayList<>();
        private int organizationId;
        private int organizationNumber;
        private String organizationName;
        /**
         * Starts at 0 and does not follow the date entries; callers set it themselves.
         */
        private double balance;

        /**
         * Appends without checking for an existing node with the same date.
         */
        public DateReportData addDateReportData(Date date) {
            DateReportData od = new DateReportData(date);
            dateData.add(od);
            return od;
        }

        public List<DateReportData> getDateReportData() {
            List<DateReportData> list = new ArrayList<>();
            list.addAll(dateData);
            return list;
        }

        public int getOrganizationId() {
            return organizationId;
        }

        public void setOrganizationId(int organizationId) {
            this.organizationId = organizationId;
        }

        public int getOrganizationNumber() {
            return organizationNumber;
        }

        public void setOrganizationNumber(int organizationNumber) {
            this.organizationNumber = organizationNumber;
        }

        public String getOrganizationName() {
            return organizationName;
        }

        public void setOrganizationName(String organizationName) {
            this.organizationName = organizationName;
        }

        public double getBalance() {
            return balance;
        }

        /**
         * Same pattern and locale behavior as the report-wide getBalanceFormatted.
         */
        public String getBalanceFormatted() {
            DecimalFormat df = new DecimalFormat("####0.00");
            return df.format(balance);
        }

        public void setBalance(double balance) {
            this.balance = balance;
        }

        /**
         * Node for one date within an organization, holding that date's sales balance and finance
         * categories.
         */
        public static class DateReportData implements Serializable {

            private static final long serialVersionUID = 1L;

            /**
             * Copies the date so that later changes to the caller's Date object do not alter the
             * report; null stays null.
             */
            public DateReportData(Date date) {
                this.date = (date != null ? new Date(date.getTime()) : null);
            }

            /**
             * Categories keep insertion order, like the lists above.
             */
            private final List<FinanceCategoryReportData> fincatData = new ArrayList<FinanceCategoryReportData>();
            private Date date;
            /**
             * Starts at 0 and is independent of the category balances below it.
             */
            private double salesBalance;

            /**
             * Appends unconditionally; the same category id may appear more than once under one
             * date.
             */
            public FinanceCategoryReportData addFinanceCategoryReportData(int financeCategoryId, int financeCategoryNumber, String financeCategoryName) {
                FinanceCategoryReportData od = new FinanceCategoryReportData(financeCategoryId, financeCategoryNumber, financeCategoryName);
                fincatData.add(od);
                return od;
            }

            public List<FinanceCategoryReportData> getFinanceCategoryReportData() {
                List<FinanceCategoryReportData> list = new ArrayList<FinanceCategoryReportData>();
                list.addAll(fincatData);
                return list;
            }

            public Date getDate() {
                // Returns a copy, so callers cannot change the stored date through the returned
                // object.
                return (date != null ? new Date(date.getTime()) : null);
            }

            public String getDateFormatted() {
                // The German short style prints day, month and two-digit year separated by dots,
                // regardless of the default locale.
                DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.GERMANY);
                // A null date is formatted as the current date instead of failing, so this text
                // can disagree with getDate, which returns null.
                return df.format(date != null ? new Date(date.getTime()) : new Date());
            }

            public void setDate(Date date) {
                this.date = (date != null ? new Date(date.getTime()) : null);
            }

            public double getSalesBalance() {
                return salesBalance;
            }

            /**
             * Same two-decimal pattern as the other formatted balances, with the default locale's
             * separator.
             */
            public String getSalesBalanceFormatted() {
                DecimalFormat df = new DecimalFormat("####0.00");
                return df.format(salesBalance);
            }

            public void setSalesBalance(double salesBalance) {
                this.salesBalance = salesBalance;
            }

            /**
             * Node for one finance category within a date. Besides its finance types it carries
             * two separate balances.
             */
            public static class FinanceCategoryReportData implements Serializable {

                private static final long serialVersionUID = 1L;

                public FinanceCategoryReportData(int financeCategoryId, int financeCategoryNumber, String financeCategoryName) {
                    this.financeCategoryId = financeCategoryId;
                    this.financeCategoryNumber = financeCategoryNumber;
                    this.financeCategoryName = financeCategoryName;
                }

                /**
                 * Types keep insertion order and may repeat an id.
                 */
                private final List<FinanceTypeReportData> fintypeData = new ArrayList<FinanceTypeReportData>();
                private int financeCategoryId;
                private int financeCategoryNumber;
                private String financeCategoryName;
                /**
                 * The two category balances are kept apart and formatted the same way; neither is
                 * derived from the type entries.
                 */
                private double categoryBalance;
                private double categoryBalance2;

                /**
                 * Both balances of the new type are fixed at creation and can be changed later
                 * only through its setters.
                 */
                public FinanceTypeReportData addFinanceTypeReportData(int financeTypeId, int financeTypeNumber, String financeTypeName, double balance, double balance2) {
                    FinanceTypeReportData od = new FinanceTypeReportData(financeTypeId, financeTypeNumber, financeTypeName, balance, balance2);
                    fintypeData.add(od);
                    return od;
                }

                public List<FinanceTypeReportData> getFinanceTypeReportData() {
                    List<FinanceTypeReportData> list = new ArrayList<FinanceTypeReportData>();
                    list.addAll(fintypeData);
                    return list;
                }

                public int getFinanceCategoryId() {
                    return financeCategoryId;
                }

                public void setFinanceCategoryId(int financeCategoryId) {
                    this.financeCategoryId = financeCategoryId;
                }

                public int getFinanceCategoryNumber() {
                    return financeCategoryNumber;
                }

                public void setFinanceCategoryNumber(int financeCategoryNumber) {
                    this.financeCategoryNumber = financeCategoryNumber;
                }

                public String getFinanceCategoryName() {
                    return financeCategoryName;
                }

                public void setFinanceCategoryName(String financeCategoryName) {
                    this.financeCategoryName = financeCategoryName;
                }

                public void setCategoryBalance(double catBalance) {
                    this.categoryBalance = catBalance;
                }

                public double getCategoryBalance() {
                    return categoryBalance;
                }

                public void setCategoryBalance2(double catBalance) {
                    this.categoryBalance2 = catBalance;
                }

                public double getCategoryBalance2() {
                    return categoryBalance2;
                }

                /**
                 * A new DecimalFormat is built on every call, so the formatted getters share no
                 * formatter state.
                 */
                public String getCategoryBalanceFormatted() {
                    DecimalFormat df = new DecimalFormat("####0.00");
                    return df.format(categoryBalance);
                }

                public String getCategoryBalance2Formatted() {
                    DecimalFormat df = new DecimalFormat("####0.00");
                    return df.format(categoryBalance2);
                }

                /**
                 * Leaf of the tree: one finance type with two balances and no children.
                 */
                public static class FinanceTypeReportData implements Serializable {

                    private static final long serialVersionUID = 1L;

                    /**
                     * All arguments are primitives or a String, so nothing needs copying, unlike
                     * the date node.
                     */
                    public FinanceTypeReportData(int financeTypeId, int financeTypeNumber, String financeTypeName, double balance, double balance2) {
                        this.financeTypeId = financeTypeId;
                        this.financeTypeNumber = financeTypeNumber;
                        this.financeTypeName = financeTypeName;
                        this.balance = balance;
                        this.balance2 = balance2;
                    }

                    private int financeTypeId;
                    private int financeTypeNumber;
                    private String financeTypeName;
                    private double balance;
                    private double balance2;

                    public int getFinanceTypeId() {
                        return financeTypeId;
                    }

                    public void setFinanceTypeId(int financeTypeId) {
                        this.financeTypeId = financeTypeId;
                    }

                    public int getFinanceTypeNumber() {
                        return financeTypeNumber;
                    }

                    public void setFinanceTypeNumber(int financeTypeNumber) {
                        this.financeTypeNumber = financeTypeNumber;
                    }

                    public String getFinanceTypeName() {
                        return financeTypeName;
                    }

                    public void setFinanceTypeName(String financeTypeName) {
                        this.financeTypeName = financeTypeName;
                    }

                    public double getBalance() {
                        return balance;
                    }

                    /**
                     * Same two-decimal, default-locale pattern as the category and organization
                     * balances.
                     */
                    public String getBalanceFormatted() {
                        DecimalFormat df = new DecimalFormat("####0.00");
                        return df.format(balance);
                    }

                    public void setBalance(double balance) {
                        this.balance = balance;
                    }

                    public double getBalance2() {
                        return balance2;
                    }

                    /**
                     * Applies the same pattern to the second balance, independent of
                     * getBalanceFormatted.
                     */
                    public String getBalance2Formatted() {
                        DecimalFormat df = new DecimalFormat("####0.00");
                        return df.format(balance2);
                    }

                    public void setBalance2(double balance2) {
                        this.balance2 = balance2;
                    }
                }

            }
        }
    }
}
