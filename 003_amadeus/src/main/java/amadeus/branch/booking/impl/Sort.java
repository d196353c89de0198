/*
 * Comparator that orders TableData rows by captive-supply finance type, then finance type, sort
 * order, gross category and article number, each compared by its number. The constructor indexes
 * the given rows by id, so that a row with a reference id can be compared using the row it refers
 * to. Any exception during a comparison makes the pair compare as equal instead of being thrown.
 */
package amadeus.branch.booking.impl;

import amadeus.branch.booking.TableData;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class Sort implements Comparator<TableData> {
    /**
     * Lookup of rows by id; if two rows share an id, the later one in the array is kept.
     */
    private final Map<Long, TableData> m = new HashMap<Long, TableData>();

    public Sort(TableData[] t) {
        for (TableData tableData : t) {
            m.put(tableData.getId(), tableData);
        }
    }

    @Override
    public int compare(TableData o1, TableData o2) {

        // Rows referring to another row are compared via the referenced row,
        // unless both refer to the same row.

        try {
            // A null reference id is treated as 0, meaning the row stands on its own.
            Long refId1 = o1.getReferenceId() == null ? 0 : o1.getReferenceId();
            Long refId2 = o2.getReferenceId() == null ? 0 : o2.getReferenceId();
            // Example: a row that refers to row 5, compared with an unreferenced row 9, is ranked
            // as row 5 against row 9; two rows that both refer to row 5 are compared as
            // themselves.
            if (refId1 == 0 && refId2 != 0) {
                o2 = m.get(refId2);
            } else if (refId1 != 0 && refId2 == 0) {
                o1 = m.get(refId1);
            } else if (refId1 != 0 && refId2 != 0 && refId1.longValue() != refId2.longValue()) {
                o1 = m.get(refId1);
                o2 = m.get(refId2);
            }

            // A reference to an id that was not in the constructor array gives null here, and such
            // pairs compare as equal.
            if (o1 == null || o2 == null)
                return 0;
            // first by captivesupply_financetype_id:
            int cpsp1 = (o1.getCaptiveSupplyfinanceType() == null) ? 0 : o1.getCaptiveSupplyfinanceType().getNumber();
            int cpsp2 = (o2.getCaptiveSupplyfinanceType() == null) ? 0 : o2.getCaptiveSupplyfinanceType().getNumber();
            // Each key is compared by subtracting the two numbers, so the smaller number sorts
            // first; a missing value counts as 0.
            int ret = cpsp1 - cpsp2;
            if (ret != 0)
                return ret;
            // then by financetype_id:
            int ftnr1 = o1.getFinanceType().getNumber();
            int ftnr2 = o2.getFinanceType().getNumber();
            ret = ftnr1 - ftnr2;
            if (ret != 0)
                return ret;
            // third by sortorder_id:
            int sornr1 = o1.getSortOrder() == null ? 0 : o1.getSortOrder().getNumber();
            int sornr2 = o2.getSortOrder() == null ? 0 : o2.getSortOrder().getNumber();
            ret = sornr1 - sornr2;
            if (ret != 0)
                return ret;

            // fourth by grosscategory, articlenumber
            int gross1 =
                    o1.getArticle() == null ? 0 : o1.getArticle().getDetailCategory().getCategory().getGrossCategory()
                            .getNumber();
            int gross2 =
                    (o2 == null || o2.getArticle() == null) ? 0 : o2.getArticle().getDetailCategory().getCategory()
                            .getGrossCategory().getNumber();
            if (gross1 - gross2 == 0) {
                int artnr1 = o1.getArticle() == null ? 0 : o1.getArticle().getNumber();
                int artnr2 = o2.getArticle() == null ? 0 : o2.getArticle().getNumber();
                return artnr1 - artnr2;
            }
            return gross1 - gross2;
        } catch (Exception e) {
            return 0; // RuntimeException an dieser Stelle führt zu abgebrochener Sortierung!
        }
    }
}
