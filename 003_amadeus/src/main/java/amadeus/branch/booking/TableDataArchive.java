/*
 * Archived booking line tied to an archived table header, by object or by id.
 */
package amadeus.branch.booking;

public interface TableDataArchive extends amadeus.branch.booking.TableDataCommon {
	TableData getTableData();

	long getTableHeaderArchiveId();

	void setTableHeaderArchiveId(long id);

	TableHeaderArchive getTableHeaderArchive();

	void setTableHeaderArchive(TableHeaderArchive th);
}
