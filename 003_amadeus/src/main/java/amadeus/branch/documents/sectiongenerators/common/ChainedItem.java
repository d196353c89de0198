package amadeus.branch.documents.sectiongenerators.common;

import amadeus.branch.booking.TableData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Tree node wrapping one TableData. A child is linked to a parent when its parentId equals the
 * parent's id, and both come from TableData ids. Nodes built without a reference keep parentId 0.
 */
public class ChainedItem {
	/*
	 * ------------------------------------------------
	 * fields
	 * ------------------------------------------------
	 */
	private TableData element;
	private ChainedItem parent = null;
	private long parentId = 0;
	private long id = 0;
	private int level = 0;
	/**
	 * This is a HashSet, so children are not iterated in insertion order. Callers that need an
	 * order sort the flattened result, as getTableDatas does.
	 */
	HashSet<ChainedItem> children;

	/*
	 * ------------------------------------------------
	 * constructors
	 * ------------------------------------------------
	 */

	public ChainedItem(TableData value) {
		setElement(value);
		id = value.getId();
		children = new HashSet<ChainedItem>();
	}

	private void setElement(TableData value) {
		this.element = value;
	}

	/**
	 * 
	 * @param value
	 * @param parentId
	 */
	public ChainedItem(TableData value,long parentId) {
		setElement(value);
		this.parent = null;
		this.parentId = parentId;
		this.id = value.getId();
		children = new HashSet<ChainedItem>();
	}

	/**
	 * 
	 * @param parent
	 */
	public void setParent(ChainedItem parent) {
		this.parent = parent;
		// Keeps parentId in step with the attached parent.
		this.parentId = parent.id;
	}

	/**
	 * Attaches every item of possibleChilds that references this item as a child,
	 * then continues recursively with the children.
	 */
	public void createChilds(List<ChainedItem> possibleChilds,Integer level) {
		// The top-level call passes null, so direct children get level 1. Each deeper recursion
		// adds one, for example grandchildren get level 2.
		if (level == null) {
			level = new Integer(1);
		} else {
			level++;
		}
		boolean found = false;
		for (ChainedItem possibleChild : possibleChilds) {
			// Every candidate in the whole list is scanned at each node, so building the tree
			// takes roughly nodes times candidates comparisons.
			if (possibleChild.parentId == this.id) {
				this.addChild(possibleChild, level.intValue());
				found = true;
			}
		}
		// A leaf needs no further recursion.
		if (children.size() == 0) {
			return;
		}
		Iterator<ChainedItem> iterator = getChildren();
		while (iterator.hasNext()) {

			ChainedItem aTree = iterator.next();
			aTree.createChilds(possibleChilds, level);
		}
	}

	/**
	 * If this ChainedItem has a parent returns
	 * it. Otherwise returns null.
	 */
	public ChainedItem getParent() {
		if (parent != null) {
			return parent;
		} else {
			return null;
		}
	}

	/**
	 * Ancestors are counted first to size the array, then filled nearest first. Index 0 is the
	 * direct parent and the last entry is the top node.
	 */
	public ChainedItem[] getParents() {
		int i = 0;
		ChainedItem aTree = getParent();
		while (aTree != null) {
			aTree = aTree.getParent();
			i++;
		}
		ChainedItem[] parents = new ChainedItem[i];
		i = 0;
		aTree = getParent();
		while (aTree != null) {
			parents[i++] = aTree;
			aTree = aTree.getParent();
		}

		return parents;
	}

	/**
	 * Returns the highest available parent
	 * @return
	 */
	public ChainedItem getTopNode() {
		ChainedItem aTree = getParent();
		ChainedItem anotherTree = null;
		while (aTree != null) {
			anotherTree = aTree;
			aTree = aTree.getParent();
		}

		// A node without a parent gets null, not itself.
		return anotherTree;
	}

	/**
	 * Add a child to this ChainedItem.
	 * You can't add 'this' as a child to itself,
	 * or let 'that' be a child of 'this' or of one of
	 * its children.
	 * ( e.g.
	 *        a.addChild(b);
	 *        b.addChild(a); ===> will not work.
	 *        b.addChild( ChainedItem that, where has child a) ===> will not work.
	 *
	 * @param child
	 * @param level
	 */
	public void addChild(ChainedItem child, int level) {
		// Self and descendants are refused so that no cycle can form. The refusal is only printed,
		// not thrown, and the child keeps its previous parent.
		if (this == child || this.isDistantChild(child)) {
			System.out.println("Can't addChild to this Tree because it is a child of this Tree node or this Tree node itself.");
		} else {
			child.level = level;
			// Adding the same instance twice keeps one set entry, but its level and parent are
			// still overwritten.
			children.add(child);
			child.setParent(this);
		}
	}


	public boolean isChild(ChainedItem child) {
		return children.contains(child);
	}

	/**
	 * checks if the child is this classes child or within the subtree of this classes child
	 * @param child
	 * @return boolean
	 */
	public boolean isDistantChild(ChainedItem child) {
		boolean found = false;
		Iterator<ChainedItem> iterator = getChildren();
		while (iterator.hasNext() && !found) {

			ChainedItem aTree = iterator.next();
			// Depth-first search by identity that stops at the first match.
			found = ((aTree == child)||(aTree.isDistantChild(child)));
		}
		return found;
	}

	public Iterator<ChainedItem> getChildren() {
		return children.iterator();
	}

	public TableData getElement() {
		return element;
	}

	public int getNumChildren() {
		return children.size();
	}

	/**
	 * Flattens this node and all its descendants into list and records each id's level in
	 * levelMap. Null arguments start fresh collections.
	 */
	public List<TableData> getTableDatas(List<TableData> list,Map<Long,Integer> levelMap) {
		if (list == null) {
			list = new ArrayList<TableData>();
		}
		if (levelMap == null) {
			levelMap = new HashMap<Long, Integer>();
		}
		list.add(getElement());
		levelMap.put(id, level);
		Iterator<ChainedItem> iterator = getChildren();
		while (iterator.hasNext()) {
			ChainedItem aTree = iterator.next();
			aTree.getTableDatas(list,levelMap);
		}
		// The shared list is re-sorted at every recursion step, so the final order is ascending
		// TableData id rather than tree position.
		Collections.sort(list, new ChainedItemTableData());
		return list;
	}

	private static  class ChainedItemTableData implements Comparator<TableData>,Serializable {
		private static final long serialVersionUID = 1L;

		public ChainedItemTableData() {

		}

		@Override
		public int compare(TableData o1, TableData o2) {
			// Ids are compared explicitly rather than subtracted, so large long values cannot flip
			// the sign of the result.
			if (o1.getId() > o2.getId()) {
				return 1;
			}
			if (o1.getId() < o2.getId()) {
				return -1;
			}
			return 0;
		}
	}

}
