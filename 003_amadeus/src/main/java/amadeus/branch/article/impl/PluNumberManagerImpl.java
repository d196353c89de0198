/*
 * Reads, validates, numbers and deletes PLU numbers for the organization held in the
 * ApplicationContext, using HQL, native and plain JDBC queries. New objects come from newInstance
 * with id Integer.MIN_VALUE. save then fills in the id from getNextAvailableId and, when the
 * number is 0, takes the next number from SalesArticleDao. It stores the object only if neither
 * checknubmer nor SalesArticleDao.checkNumbers raises an AmadeusConfigurationException. Alphacodes
 * and list ids are escaped or re-parsed before they go into SQL text.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.PluNumber;
import amadeus.branch.article.PluNumberManager;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.persistency.AmadeusPersistencyException;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.NoResultException;

import org.apache.commons.lang.StringUtils;
import org.hibernate.CacheMode;

public final class PluNumberManagerImpl implements PluNumberManager {

    /**
     * Eagerly created singleton; the class holds no other state.
     */
    private static PluNumberManager instance = new PluNumberManagerImpl();

    private PluNumberManagerImpl() {}

    public static PluNumberManager getInstance() {
        return instance;
    }

    @Override
    public PluNumber newInstance(ApplicationContext appctx) {
        PluNumberImpl plu = new PluNumberImpl();
        // Ties the new object to the caller's organization, which every query here filters on.
        plu.setOrganization(appctx.getOrganization());
        // Unsaved, as save and the on-save hook take it: save gives it the next free id and checks its
        // number as new.
        plu.setId(Integer.MIN_VALUE);
        return plu;
    }

    @Override
    public PluNumber read(ApplicationContext appctx, int id) {
        try {
            PluNumber obj = null;
            // Hibernate's uniqueResult returns null when no row matches, so a missing id yields
            // null; a second row with the same id and organization would make it throw instead.
            obj = (PluNumber) appctx.getPersistencySession().createQuery("from PluNumber where id = :id AND organization_id = :organizationId")
                    .setParameter("id", id).setParameter("organizationId", appctx.getOrganization().getId())
                    .setCacheable(false).setCacheMode(CacheMode.NORMAL).uniqueResult();
            return obj;
        } catch (NoResultException exc) {
            return null;
        }
    }

    @Override
    public PluNumber readNumber(ApplicationContext appctx, int number) {
        try {
            PluNumber obj = null;
            // Same lookup by PLU number; checknubmer relies on its null result to know that a
            // number is still free.
            obj = (PluNumber) appctx.getPersistencySession().createQuery("from PluNumber where number = :number AND organization_id = :organizationId")
                    .setParameter("number", number).setParameter("organizationId", appctx.getOrganization().getId())
                    .setCacheable(false).setCacheMode(CacheMode.NORMAL).uniqueResult();
            return obj;
        } catch (NoResultException exc) {
            return null;
        }
    }

    @Override
    public String[] getListFromPLUNumber(ApplicationContext appctx, int number) {
        // Liste der PLU-Listen für eine PLU-Nummer holen
        List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray("SELECT Plulists.name FROM PluNumbers "
                + " Inner Join PluLists on ( PluNumbers.list = PluLists.id )  AND (plunumbers.organization_id = plulists.organization_id) "
                + "WHERE PluNumbers.organization_id = " + appctx.getOrganizationId()
                + " AND ( PluNumbers.number = " + number + ");");
        List<String> ret = new ArrayList<>();
        // When no rows match, the method returns null rather than an empty array.
        if (result != null && result.size() > 0) {
            for (int i = 0; i < result.size(); i++) {
                String name = (String) result.get(i).get(0);
                ret.add(name);
            }
            return ret.toArray(new String[ret.size()]);
        }
        return null;
    }

    @Override
    public PluNumber[] readAll(ApplicationContext appctx) {
        List<PluNumber> list = appctx.getPersistencySession().createQuery("from PluNumber where organization_id = :organizationId")
                .setParameter("organizationId", appctx.getOrganization().getId())
                .setCacheable(false).setCacheMode(CacheMode.NORMAL).list();
        // Drops only the first entry whose id is 0 and then stops; any further rows with id 0 stay
        // in the result.
        for (int i = 0; i < list.size(); i++) {
            PluNumber obj = list.get(i);
            if (obj.getId() == 0) {
                list.remove(i);
                break;
            }
        }
        // The returned array has the runtime type PluNumberImpl[].
        return list.toArray((PluNumber[]) Array.newInstance(PluNumberImpl.class, list.size()));
    }

    @Override
    public void delete(ApplicationContext appctx, PluNumber obj) {
        try {
            // Deletes by id, so only this PLU row goes.
            appctx.getPersistencySession().createNativeQuery("DELETE FROM PluNumbers WHERE organization_id = :orgid"
                    + " AND id = :id")
                    .setParameter("orgid", appctx.getOrganizationId())
                    .setParameter("id", obj.getId())
                    .executeUpdate();
        } catch (AmadeusPersistencyException exc) {
            // Persistency failures are only printed; the caller gets no exception and cannot tell
            // whether the row was removed.
            exc.printStackTrace();
        }
    }

    /**
     * Throws AmadeusConfigurationException on the first conflict it finds. The conflicts are: a
     * new number that already exists, a non-blank alphacode used by a different number, or an
     * alphacode that parses to an integer equal to an existing PLU number. For example, alphacode
     * "123" is rejected while PLU 123 exists, even on another list.
     */
    public void checknubmer(ApplicationContext appctx, int pluNumber, String alphacode, boolean isnew) {
        if (isnew) {
            PluNumber plunumber = readNumber(appctx, pluNumber);
            if (plunumber != null) {
                throw new AmadeusConfigurationException("number exist as PluNumber " + pluNumber);
            }
        }
        if (StringUtils.trimToNull(alphacode) != null) {
            if (readAlphacode(appctx, alphacode, pluNumber) != null) {
                throw new AmadeusConfigurationException("Code exist as AlphaCode by PluNumber " + pluNumber);
            }
        }
        try {
            // A null or non-numeric alphacode makes the Integer constructor throw
            // NumberFormatException, which the catch below treats as no conflict.
            int nrcode = new Integer(alphacode);
            PluNumber plunumber = readNumber(appctx, nrcode);
            if (plunumber != null) {
                throw new AmadeusConfigurationException("Code exist as PluNumber " + plunumber.getPluList().getName());
            }
        } catch (NumberFormatException e) {
            // a non-numeric alphacode cannot collide with a PLU number
        }

    }

    @Override
    public void save(ApplicationContext appctx, PluNumber obj) {
        // An object counts as new if it still carries the newInstance marker or, as checked below,
        // has no number yet.
        boolean isNew = obj.getId() == Integer.MIN_VALUE;
        if (obj.getId() == Integer.MIN_VALUE) {
            obj.setId(getNextAvailableId(appctx));
        }
        if (obj.getNumber() == 0) {
            isNew = true;
            obj.setNumber(getNextAvailableNumber(appctx));
        }
        try {
            // For new objects the alphacode is passed as null, so only the number check runs in
            // checknubmer; checkNumbers still receives the real alphacode.
            checknubmer(appctx, obj.getNumber(), (isNew) ? null : obj.getAlphacode(), isNew);
            SalesArticleDao.getInstance().checkNumbers(appctx, obj.getNumber(), obj.getAlphacode(), null, true, true);
        } catch (AmadeusConfigurationException e) {
            // On a validation failure the method logs at debug level and returns without saving
            // and without an exception, so a caller must re-read to know whether the row exists.
            // The id and number already set on obj stay in place.
            ApplicationController.getInstance().debug("PluNumber " + obj.getNumber() + " /save: not Possible " + e.getMessage());
            return;
        }
        appctx.getPersistencySession().save(obj);
    }

    @Override
    public int getNextAvailableNumber(ApplicationContext appctx) {
        return SalesArticleDao.getInstance().getNextAvailableNumber(appctx);
    }

    @Override
    public int getNextAvailableId(ApplicationContext appctx) {
        try {
            // Finds ids whose successor is unused. For ids 1, 2, 3 and 5 the query gives 4 and 6,
            // and the ascending order picks 4. With no rows for the organization the list is empty
            // and 1 is returned. A gap below the lowest id is not found: ids 5 and 6 give 7.
            List<BigInteger> result = appctx.getPersistencySession().createNativeQuery("SELECT s1.id + 1 as nextnumber FROM PluNumbers s1"
                    + " LEFT JOIN PluNumbers s2 ON s1.id = s2.id - 1 AND s1.organization_id = s2.organization_id"
                    + " WHERE s2.id IS NULL AND s1.organization_id = :orgId ORDER BY nextnumber ASC")
                    .setParameter("orgId", appctx.getOrganizationId())
                    .setCacheable(false).list();
            BigInteger nextnumber = ((result.isEmpty()) ? null : result.get(0));
            return ((nextnumber != null) ? nextnumber.intValue() : 1);
        } catch (NoResultException exc) {
            return 1;
        }
    }

    @Override
    public int getPluNumber(ApplicationContext appctx, String code, String pluList) {
        // Returns the number of the row with this alphacode in the highest of the given list ids,
        // or 0 when nothing matches. For example, pluList "3, 7" becomes IN (3,7), and a match in
        // list 7 wins over one in list 3.
        List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number FROM PluNumbers WHERE "
                + "organization_id = " + appctx.getOrganizationId() + " AND ( alphacode = '" + escapeSql(code) + "') AND list IN (" + toIdList(pluList) + ") ORDER BY list DESC");
        if (result.size() > 0) {
            Integer number = (Integer) result.get(0).get(0);
            if (number != null) {
                return number;
            }
        }
        return 0;
    }

    private String readAlphacode(ApplicationContext appctx, String code, int number) {
        // Excluding the row's own number lets an existing PLU keep its alphacode; any hit means
        // another number already uses the code.
        List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray("SELECT alphacode FROM PluNumbers WHERE"
                + " number != " + number + " AND organization_id = " + appctx.getOrganizationId()
                + " AND ( alphacode = '" + escapeSql(code) + "') " + " ORDER BY list DESC");

        if (result.size() > 0) {
            String acode = (String) result.get(0).get(0);
            if (acode != null) {
                return acode;
            }
        }
        return null;

    }

    // Doubles single quotes so the value stays a literal inside the SQL string
    private static String escapeSql(String value) {
        return value != null ? value.replace("'", "''") : null;
    }

    // Rebuilds a comma separated list of numeric ids for use in an IN clause
    private static String toIdList(String values) {
        if (values == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String part : values.split(",")) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            // Integer.parseInt rejects any non-numeric part with NumberFormatException, so only
            // integers reach the IN clause; "3, 7" becomes "3,7".
            sb.append(Integer.parseInt(part.trim()));
        }
        return sb.toString();
    }

}
