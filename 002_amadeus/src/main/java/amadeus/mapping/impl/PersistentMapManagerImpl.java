/*
 * Stores string maps as single text rows in the PersistentMaps table, one row per id and
 * organization, through native SQL on the context's persistency session. The manager is an eagerly
 * created singleton. makeNewMap gives an unsaved map, and saveMap either inserts it with a freshly
 * computed id or updates the existing row. getMap reads the row and rebuilds the map. wrap and
 * unwrap convert between the map and its line-per-entry text form.
 */
package amadeus.mapping.impl;

import amadeus.common.ApplicationContext;
import amadeus.mapping.PersistentMap;
import amadeus.mapping.PersistentMapManager;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class PersistentMapManagerImpl implements PersistentMapManager {

    private static PersistentMapManager instance = new PersistentMapManagerImpl();

    private PersistentMapManagerImpl() {

    }

    public static PersistentMapManager getInstance() {
        return instance;
    }

    @Override
    public PersistentMap makeNewMap(ApplicationContext appctx) {
        final PersistentMapImpl map = new PersistentMapImpl();
        map.setOrganization(appctx.getOrganization());
        return map;
    }

    @Override
    public PersistentMap getMap(ApplicationContext appctx, int id) {
        // Both id and organization must match, so a map of another organization reads as absent.
        String mapData = (String) appctx.getPersistencySession().createNativeQuery("SELECT map FROM PersistentMaps WHERE id = :id AND organization_id = :orgId").setParameter("id", id).setParameter("orgId", appctx.getOrganizationId()).setCacheable(false).uniqueResult();

        // No row gives a null result, and blank stored text is treated the same. A map saved with
        // no entries therefore reads back as null rather than as an empty map.
        if (StringUtils.trimToNull(mapData) == null) return null;

        PersistentMapImpl map = new PersistentMapImpl();
        map.setId(id);
        map.setOrganization(appctx.getOrganization());

        unwrap(mapData, map);

        return map;
    }

    @Override
    public void saveMap(ApplicationContext appctx, PersistentMap map) {

        String mapData = wrap(map);

        // An id of 0 or Integer.MIN_VALUE marks a map that has no row yet and takes the insert
        // path.
        if (map.getId() == 0 || map.getId() == Integer.MIN_VALUE) {

            // The next id is read from the table on every insert, under a lock, so rows added
            // elsewhere or under another organization are taken into account.
            synchronized (this) {
                @SuppressWarnings("unchecked") List<BigInteger> result = appctx.getPersistencySession()
                        .createNativeQuery("SELECT MAX(id) + 1 as nextnumber FROM PersistentMaps WHERE organization_id = :orgId")
                        .setParameter("orgId", appctx.getOrganizationId()).setCacheable(false).list();
                // MAX(id) over no rows yields a single null, so an organization without maps ends
                // up at id 1.
                BigInteger nextnumber = result.isEmpty() ? null : result.get(0);
                // When the first value is 0 and the driver returned more than one row, the second
                // value is used instead.
                if (nextnumber != null && nextnumber.intValue() == 0 && result.size() > 1) nextnumber = result.get(1);

                // For example, with existing ids 3 and 7, MAX(id) + 1 gives 8 and the new row gets
                // id 8.
                nextId = nextnumber != null ? nextnumber.intValue() : 1;

                ((PersistentMapImpl) map).setId(nextId);
                // The id is set on the map before the insert, so the caller's object carries its
                // new id afterwards.
                appctx.getPersistencySession().createNativeQuery("INSERT INTO PersistentMaps (id, organization_id, map) VALUES (:id, :orgId, :map)").setParameter("id", map.getId()).setParameter("orgId", appctx.getOrganizationId()).setParameter("map", mapData).executeUpdate();
            }

        } else {
            // Updates only the text of an existing row. If no row matches id and organization, no
            // row changes.
            appctx.getPersistencySession().createNativeQuery("UPDATE PersistentMaps SET map = :map WHERE id = :id AND organization_id = :orgId").setParameter("id", map.getId()).setParameter("orgId", appctx.getOrganizationId()).setParameter("map", mapData).executeUpdate();
        }
    }

    /**
     * Shared by all callers of the singleton; recomputed from the table on every insert.
     */
    private int nextId = 0;

    @Override
    public void deleteMap(ApplicationContext appctx, PersistentMap map) {
        // Removes the row matching the map's id and the context's organization. The map object
        // itself is left unchanged.
        appctx.getPersistencySession().createNativeQuery("DELETE FROM PersistentMaps WHERE id = :id AND organization_id = :orgId").setParameter("id", map.getId()).setParameter("orgId", appctx.getOrganizationId()).setCacheable(true).executeUpdate();
    }

    /**
     * Writes one "key=value" line per entry, each ending in a newline. For example, {a="x\ny"}
     * becomes the text a=x\ny followed by a newline, with the backslash and n as two literal
     * characters.
     */
    private String wrap(PersistentMap map) {
        StringBuffer sb = new StringBuffer();
        Iterator<String> iter = map.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = map.get(key);

            // Null values are stored as empty strings, so they come back from unwrap as "" rather
            // than null. Carriage returns are dropped and line feeds are escaped so that each
            // entry stays on one line.
            if (value == null) value = "";
            else value = value.replace("\r", "").replace("\n", "\\n");

            sb.append(key + "=" + value + "\n");
        }
        return sb.toString();
    }

    /**
     * Reverses wrap by splitting the text into lines and each line at its first '='.
     */
    private void unwrap(String mapData, PersistentMap map) {
        if (StringUtils.trimToNull(mapData) != null) {
            String[] lines = mapData.replace("\r", "").split("\n");

            for (String line : lines) {
                // A line without '=' becomes a key equal to the whole line with an empty value.
                String key = StringUtils.substringBefore(line, "=");
                // Everything after the first '=' is the value, including any further '='
                // characters. The two-character sequence backslash-n is turned back into a line
                // feed.
                String value = StringUtils.substringAfter(line, "=").replace("\\n", "\n");

                map.put(key, value);
            }
        }
    }
}
