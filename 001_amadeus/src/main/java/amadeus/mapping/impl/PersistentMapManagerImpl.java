package amadeus.mapping.impl;

import amadeus.common.ApplicationContext;
import amadeus.mapping.PersistentMap;
import amadeus.mapping.PersistentMapManager;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class PersistentMapManagerImpl implements PersistentMapManager {

    private static PersistentMapManager instance = new PersistentMapManagerImpl();

    private PersistentMapManagerImpl() {
        super();
    }

    public static PersistentMapManager getInstance() {
        return instance;
    }

    @Override
    public PersistentMap makeNewMap(ApplicationContext appctx) {
        PersistentMapImpl map = new PersistentMapImpl();
        map.setOrganization(appctx.getOrganization());
        return map;
    }

    @Override
    public PersistentMap getMap(ApplicationContext appctx, int id) {
        String mapData = (String) appctx.getPersistencySession().createNativeQuery("SELECT map FROM PersistentMaps WHERE id = :id AND organization_id = :orgId")
                .setParameter("id", id).setParameter("orgId", appctx.getOrganizationId()).setCacheable(false).uniqueResult();
        // Blank or whitespace-only map data is treated the same as a missing row and yields null.
        if (StringUtils.trimToNull(mapData) == null) {
            return null;
        }

        PersistentMapImpl map = new PersistentMapImpl();
        map.setId(id);
        map.setOrganization(appctx.getOrganization());
        this.unwrap(mapData, map);
        return map;
    }

    /**
     * Working copy of the current organization's next id, loaded from and stored back to
     * nextIds; an organization's id is read from the database only while it is still 0.
     */
    private int nextId = 0;

    private final Map<Object, Integer> nextIds = new HashMap<Object, Integer>();

    @Override
    public synchronized void saveMap(ApplicationContext appctx, PersistentMap map) {
        String mapData = this.wrap(map);
        // Ids 0 and Integer.MIN_VALUE both mean the map is not stored yet; any other id updates
        // the existing row.
        if (map.getId() != 0 && map.getId() != Integer.MIN_VALUE) {
            appctx.getPersistencySession().createNativeQuery("UPDATE PersistentMaps SET map = :map WHERE id = :id AND organization_id = :orgId") //
                    .setParameter("id", map.getId()) //
                    .setParameter("orgId", appctx.getOrganizationId()) //
                    .setParameter("map", mapData) //
                    .executeUpdate();
        } else {
            // the id is read from the database once per organization, afterwards the stored id is incremented
            Object orgId = appctx.getOrganizationId();
            Integer storedId = this.nextIds.get(orgId);
            this.nextId = storedId != null ? storedId.intValue() : 0;
            if (this.nextId == 0) {
                // MAX(id) + 1 is null when the organization has no maps, which gives id 1; e.g. a
                // highest id of 12 gives 13.
                List<BigInteger> result = appctx.getPersistencySession().createNativeQuery("SELECT MAX(id) + 1 as nextnumber FROM PersistentMaps WHERE organization_id = :orgId")
                        .setParameter("orgId", appctx.getOrganizationId()).setCacheable(false).list();
                BigInteger nextnumber = result.isEmpty() ? null : result.get(0);
                // A first value of 0 is skipped in favor of the second row, if there is one.
                if (nextnumber != null && nextnumber.intValue() == 0 && result.size() > 1) {
                    nextnumber = result.get(1);
                }
                this.nextId = nextnumber != null ? nextnumber.intValue() : 1;
            } else {
                this.nextId++;
            }
            this.nextIds.put(orgId, this.nextId);
            ((PersistentMapImpl) map).setId(this.nextId);
            appctx.getPersistencySession().createNativeQuery("INSERT INTO PersistentMaps (id, organization_id, map) VALUES (:id, :orgId, :map)") //
                    .setParameter("id", map.getId()) //
                    .setParameter("orgId", appctx.getOrganizationId()) //
                    .setParameter("map", mapData) //
                    .executeUpdate();
        }
    }

    @Override
    public void deleteMap(ApplicationContext appctx, PersistentMap map) {
        appctx.getPersistencySession().createNativeQuery("DELETE FROM PersistentMaps WHERE id = :id AND organization_id = :orgId") //
                .setParameter("id", map.getId()) //
                .setParameter("orgId", appctx.getOrganizationId()).setCacheable(true).executeUpdate();
    }

    /**
     * Writes one "key=value" line per entry; carriage returns are dropped and line feeds become
     * the two characters backslash and n, so each entry stays on one line. A null value is stored
     * as an empty string.
     */
    private String wrap(PersistentMap map) {
        StringBuffer sb = new StringBuffer();
        for (Iterator<String> iter = map.keySet().iterator(); iter.hasNext();) {
            String key = iter.next();
            String value = map.get(key);
            if (value == null) {
                value = "";
            } else {
                value = value.replace("\r", "").replace("\n", "\\n");
            }
            sb.append(key + "=" + value + "\n");
        }
        return sb.toString();
    }

    /**
     * Reverses wrap: the key ends at the first "=", so keys must not contain "=" while values may.
     * A line without "=" gives that line as key and an empty value.
     */
    private void unwrap(String mapData, PersistentMap map) {
        if (StringUtils.trimToNull(mapData) == null) {
            return;
        }
        String[] lines = mapData.replace("\r", "").split("\n");
        for (String line : lines) {
            String key = StringUtils.substringBefore(line, "=");
            // Any literal backslash-n in a stored value also turns into a line feed, since wrap
            // does not escape backslashes.
            String value = StringUtils.substringAfter(line, "=").replace("\\n", "\n");
            map.put(key, value);
        }
    }

}
