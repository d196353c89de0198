/*
 * Singleton that serves master data values per organization and the application's fixed date, time
 * and number formats. Values sit in a static two-level cache (organization id, then parameter
 * name); a miss reads the parameter through MasterDataParameterDao, and a write saves and flushes
 * before updating the cache. The code shown only adds or overwrites cache entries, so a value
 * changed outside setMasterDataValue is not seen by later reads from the cache.
 */
package amadeus.common.impl;

import amadeus.common.ApplicationContext;
import amadeus.common.MasterDataManager;
import amadeus.common.MasterDataParameter;
import amadeus.common.dao.MasterDataParameterDao;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * <pre>
 * &lt;b&gt;File:&lt;/b&gt;          MasterDataManagerImpl.java
 * &lt;b&gt;Description:&lt;/b&gt;   Provides master data values per organization, cached after
 *                    the first read, and the application's formats.
 * </pre>
 */
public final class MasterDataManagerImpl implements MasterDataManager {

  private static MasterDataManager instance = new MasterDataManagerImpl();

  private MasterDataManagerImpl() {
  }

  public static MasterDataManager getInstance() {
    return instance;
  }

  /**
   * Both levels are synchronized maps; the explicit lock below is still needed so that checking
   * for and creating an organization's inner map happen as one step.
   */
  private static Map<Integer, Map<String, String>> cache = Collections.synchronizedMap(new HashMap<Integer, Map<String, String>>());

  @Override
  public String getMasterDataValue(ApplicationContext appctx, String name) {
    // Without this lock two threads could each put a fresh inner map for the same organization,
    // and values cached in the first map would be lost.
    synchronized (cache) {
      if (!cache.containsKey(appctx.getOrganizationId())) {
        cache.put(appctx.getOrganizationId(), Collections.synchronizedMap(new HashMap<String, String>()));
      }
    }
    // This check runs outside the lock, so two threads may both query the DAO for the same name;
    // each stores what it read.
    if (!cache.get(appctx.getOrganizationId()).containsKey(name)) {
      // Without an organization, or when the parameter is absent, nothing is cached and null is
      // returned, so a missing name is queried again on every call.
      if (appctx.getOrganization() != null) {
        MasterDataParameter param = (MasterDataParameter) MasterDataParameterDao.getInstance().readByName(appctx, name);
        if (param != null) {
          cache.get(appctx.getOrganizationId()).put(name, param.getValue());
        }
      }
    }
    return cache.get(appctx.getOrganizationId()).get(name);
  }

  @Override
  public String[] getBewirtungstext(ApplicationContext appctx) {
    final String value = getMasterDataValue(appctx, "Bewirtungstext");
    if (value != null && !value.isEmpty()) {
      // The separator string is a set of characters, so the value splits on either CR or LF and
      // empty pieces are dropped: "A\r\n\r\nB" gives ["A", "B"].
      final String[] ret = StringUtils.split(value, "\r\n");
      return ret;
    }
    return null;
  }

  @Override
  public Boolean getINSIKAactive(ApplicationContext appctx) {
    // Boolean.valueOf is true only for "true" in any case; "yes" or "1" yield false, as does an
    // absent value.
    String insikaActiveString = getMasterDataValue(appctx, "INSIKA active");
    if (insikaActiveString != null) {
      return Boolean.valueOf(insikaActiveString);
    }
    return false;
  }

  @Override
  public Boolean getRKSVactive(ApplicationContext appctx) {
    String rksvActiveString = getMasterDataValue(appctx, "RKSV active");
    if (rksvActiveString != null) {
      return Boolean.valueOf(rksvActiveString);
    }
    return false;
  }

  @Override
  public void setMasterDataValue(ApplicationContext appctx, String name, String value) {
    // Reads or creates the parameter, then saves and flushes; if either fails, the cache keeps its
    // old value.
    MasterDataParameter param = (MasterDataParameter) MasterDataParameterDao.getInstance().readByName(appctx, name);
    if (param == null) {
      param = (MasterDataParameter) MasterDataParameterDao.getInstance().newInstance(appctx);
      param.setName(name);
    }
    ((MasterDataParameterImpl) param).setValue(value);
    MasterDataParameterDao.getInstance().save(appctx, param);
    appctx.getPersistencySession().flush();
    synchronized (cache) {
      if (!cache.containsKey(appctx.getOrganizationId())) {
        cache.put(appctx.getOrganizationId(), Collections.synchronizedMap(new HashMap<String, String>()));
      }
    }
    // The value is cached as given; a null is stored under the name, so later reads return null
    // without querying the DAO.
    cache.get(appctx.getOrganizationId()).put(name, value);
  }

  /**
   * Returns the date pattern for the given application context, or the
   * default date pattern if no context is given.
   *
   * @return The date pattern.
   */
  @Override
  public String getDateFormat(ApplicationContext appctx) {
    // The context does not change the result; both branches give the same pattern.
    if (appctx == null) {
      return getDateFormat();
    } else {
      return "dd.MM.yyyy";
    }
  }

  /**
   * Returns the default date pattern of the application.
   *
   * @return The default date pattern of the application.
   */
  @Override
  public String getDateFormat() {
    return "dd.MM.yyyy";
  }

  @Override
  public String getTimeFormat(ApplicationContext appctx) {
    if (appctx == null) {
      return getTimeFormat();
    } else {
      return "HH:mm:ss";
    }

  }

  @Override
  public String getTimeFormat() {
    return "HH:mm:ss";
  }

  /**
   * Returns the default database date-time pattern.
   *
   * @return The default database date-time pattern.
   */
  @Override
  public String getDatabaseDateTimeFormat() {
    return "yyyy-MM-dd HH:mm:ss";
  }

  @Override
  public DecimalFormat getFloatingPoint(ApplicationContext appctx) {
    if (appctx == null) {
      // A new instance is built on each call, so callers never share a DecimalFormat, which is not
      // thread-safe. Comma decimals, dot grouping, two places, HALF_UP: 1234.5 gives "1.234,50"
      // and 0.125 gives "0,13".
      DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.GERMAN);
      otherSymbols.setDecimalSeparator(',');
      otherSymbols.setGroupingSeparator('.');
      final DecimalFormat df = new DecimalFormat("###,##0.00", otherSymbols);
      df.setRoundingMode(RoundingMode.HALF_UP);
      return df;
    } else {
      DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.GERMAN);
      otherSymbols.setDecimalSeparator(',');
      otherSymbols.setGroupingSeparator('.');
      final DecimalFormat df = new DecimalFormat("###,##0.00", otherSymbols);
      df.setRoundingMode(RoundingMode.HALF_UP);
      return df;
    }

  }

  @Override
  public DecimalFormat getFloatingPointOne(ApplicationContext appctx) {
    if (appctx == null) {
      DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.GERMAN);
      otherSymbols.setDecimalSeparator(',');
      otherSymbols.setGroupingSeparator('.');
      // Same symbols with one decimal place: 2.25 rounds HALF_UP to "2,3", and 12345 prints as
      // "12.345,0".
      final DecimalFormat df = new DecimalFormat("###,##0.0", otherSymbols);
      df.setRoundingMode(RoundingMode.HALF_UP);
      return df;
    } else {
      DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.GERMAN);
      otherSymbols.setDecimalSeparator(',');
      otherSymbols.setGroupingSeparator('.');
      final DecimalFormat df = new DecimalFormat("###,##0.0", otherSymbols);
      df.setRoundingMode(RoundingMode.HALF_UP);
      return df;
    }

  }

}
