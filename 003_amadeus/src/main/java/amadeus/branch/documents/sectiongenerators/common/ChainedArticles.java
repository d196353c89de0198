/*
 * Builds a tree of TableData rows linked by reference id and exposes its top-level items in order.
 * The constructor splits rows into masters and subitems, sorts the masters when sort orders are
 * used, then lets each master recursively claim matching subitems through
 * ChainedItem.createChilds. Any subitem left without a parent is appended as a top-level item.
 */
package amadeus.branch.documents.sectiongenerators.common;

import amadeus.branch.booking.TableData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Organizes the TableData in a hierarchical structure. The hierarchical
 * structure is defined in the {@link ChainedItem} class using
 * {@link TableData#getReferenceId()}. Also the list is ordered considering
 * {@link TableData#getSortOrder()}
 * 
 */
public final class ChainedArticles {
	/*
	 * -----------------------------------------
	 * fields
	 * -----------------------------------------
	 */
	private List<ChainedItem>	 listArticle = new LinkedList<ChainedItem>();
	/**
	 * Set when any row has a sort order with a nonzero number; only then are the masters sorted.
	 */
	private boolean isSortUsed = false;

	/*
	 * -----------------------------------------
	 * constructors
	 * -----------------------------------------
	 */

	public ChainedArticles(final TableData[] tabledatas) {
		if (tabledatas == null || tabledatas.length == 0) {
			return;
		}
		TableData workingdatas[] = tabledatas;
		// preperation, distribute references
		List<ChainedItem>	 subitems = new ArrayList<ChainedItem>();
		// create master objects
		boolean isfirst = true;
		for (TableData row : workingdatas) {
			if (row.getSortOrder() != null && row.getSortOrder().getNumber() != 0) {
				this.isSortUsed = true;
			}
			// A row is a master if it references nothing, or if it is a cancel row and no master
			// was added before it, since isfirst turns false after any master.
			if (row.getReferenceId() == null || (row.getFinanceType().isCancel() && isfirst)) {
				ChainedItem item = new ChainedItem(row);
				listArticle.add(item);
				isfirst = false;
			} else {// rows referencing another row become subitems
				ChainedItem item = new ChainedItem(row, row.getReferenceId());
				subitems.add(item);
			}
		}
		if (this.isSortUsed) {
			// Items without a sort order come first; the others ascend by number, so 3 sorts
			// before 5. Ties return 0, and Collections.sort is stable, so tied items keep their
			// input order.
			Collections.sort(listArticle,new Comparator<ChainedItem>() {
				@Override
				public int compare(ChainedItem o1, ChainedItem o2) {
					if ((o1.getElement() == null || o1.getElement().getSortOrder() == null) &&
							(o2.getElement() == null || o2.getElement().getSortOrder() == null)) {
						return 0;
					}
					if (o1.getElement() != null && o1.getElement().getSortOrder() != null) {
						if (o2.getElement() == null || o2.getElement().getSortOrder() == null) {
							return 1;
						}
						if (o1.getElement().getSortOrder().getNumber() > o2.getElement().getSortOrder().getNumber()) {
							return 1;
						}
					}
					if (o2.getElement() == null && o2.getElement().getSortOrder() == null) {
						return 0;
					}
					if (o1.getElement() != null && o1.getElement().getSortOrder() != null) {
						if(o1.getElement().getSortOrder().getNumber() >= o2.getElement().getSortOrder().getNumber()) {
							return 0;
						}
					}
					return -1;
				}

			});
		}
		//available master items
		//create childs
		for (ChainedItem main : listArticle) {
			// Passing null gives direct children level 1 and grandchildren level 2.
			main.createChilds(subitems, null);
		}

		//add unattached (no master article)
		for (ChainedItem citem : subitems) {
			// Subitems whose reference matches no item in any master's tree stay top-level, after
			// the sorted masters and in input order.
			if (citem.getParent() == null) {
				listArticle.add(citem);
			}
		}
	}

	public ChainedItem[] getAricles() {
		return listArticle.toArray(new ChainedItem[listArticle.size()]);
	}

    public boolean isSortUsed() {
        return isSortUsed;
    }

}
