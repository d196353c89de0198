package amadeus.biz.replication.impl;

import amadeus.biz.replication.FullReplicationManager;
import amadeus.common.ApplicationContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public final class FullReplicationManagerImpl implements FullReplicationManager {

    @Override
    public List<List<Object>> getWaiterOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        return getWaiterOverview (appctx, objects, null, null);
    }
    @Override
    public List<List<Object>> getWaiterOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<> ();
        objects.put("waiters.overview", items);

        final String rangeClause = buildRangeClause(range, "waiters");
        final String queryClause = buildQueryClause(query, "waiters");

        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT waiters.number, waiters.name, waiters.is_active FROM Waiters waiters WHERE (waiters.id <> 0) AND (waiters.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + StringUtils.trimToEmpty(queryClause) + "ORDER BY waiters.number ASC;");
        for (final List<Object> row : data) {
            final List<Object> item = new ArrayList<> ();
            items.add(item);
            item.add(String.valueOf (row.get(0)));
            item.add(StringUtils.trimToEmpty((String) row.get(1)));
            item.add(getBoolean (appctx, row, 2));
        }
        return items;
    }
    @Override
    public List<List<Object>> getWaiters(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
		return getWaiters(appctx, objects, null, null);
	}
	
	@Override
	public List<List<Object>> getWaiters(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<> ();
        objects.put("waiters", items);

        final String rangeClause = buildRangeClause(range, "waiters");
        final String queryClause = buildQueryClause(query, "waiters");

        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT waiters.number, waiters.name, waiters.is_active, waiters.description, waiters.image, waiters.master, waiters.drawer, operationsprofiles.number, waiterroles.number, naturalpersons.number, waiters.parameters FROM ((Waiters waiters LEFT OUTER JOIN NaturalPersons naturalpersons ON (waiters.person_id = naturalpersons.id) AND (waiters.organization_id = naturalpersons.organization_id)) LEFT OUTER JOIN OperationsProfiles operationsprofiles ON (waiters.profile_id = operationsprofiles.id) AND (waiters.organization_id = operationsprofiles.organization_id)) LEFT OUTER JOIN WaiterRoles waiterroles ON (waiters.waiterrole_id = waiterroles.id) AND (waiters.organization_id = waiterroles.organization_id) WHERE (waiters.id <> 0) AND (waiters.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY waiters.number ASC;");
        for (final List<Object> row : data) {
            final List<Object> item = new ArrayList<> ();
            items.add(item);
            item.add(String.valueOf (row.get(0)));
            item.add("");
            item.add(StringUtils.trimToEmpty((String) row.get(1)));
            item.add(getBoolean (appctx, row, 2));
            item.add(StringUtils.trimToEmpty((String) row.get(3)));
            item.add(StringUtils.trimToEmpty((String) row.get(4)));
            item.add(getBoolean (appctx, row, 5));
            item.add(String.valueOf (row.get(6)));
            item.add(row.get(7) != null ? String.valueOf (row.get(7)):null);
            item.add(row.get(8) != null ? String.valueOf (row.get(8)):null);
            item.add(row.get(9) != null ? String.valueOf (row.get(9)):null);
            item.add(row.get(10));
        }
		return items;
	}
	
	@Override
	public List<String> setWaiters(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
		final List<String> response = new ArrayList<> ();
		return response;
	}

    @Override
    public List<List<Object>> getNaturalPersonOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        return getNaturalPersonOverview (appctx, objects, null, null);
    }
    @Override
    public List<List<Object>> getNaturalPersonOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<> ();
        objects.put("naturalpersons.overview", items);

        final String rangeClause = buildRangeClause(range, "naturalpersons");
        final String queryClause = buildQueryClause(query, "naturalpersons");

        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT naturalpersons.number, naturalpersons.name, naturalpersons.is_active FROM NaturalPersons naturalpersons WHERE (naturalpersons.id <> 0) AND (naturalpersons.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + StringUtils.trimToEmpty(queryClause) + "ORDER BY naturalpersons.number ASC;");
        for (final List<Object> row : data) {
            final List<Object> item = new ArrayList<> ();
            items.add(item);
            item.add(String.valueOf (row.get(0)));
            item.add(StringUtils.trimToEmpty((String) row.get(1)));
            item.add(getBoolean (appctx, row, 2));
        }
        return items;
    }
    @Override
    public List<List<Object>> getNaturalPersons(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
		return getNaturalPersons(appctx, objects, null, null);
	}
	
	@Override
	public List<List<Object>> getNaturalPersons(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<> ();
        objects.put("naturalpersons", items);

        final String rangeClause = buildRangeClause(range, "naturalpersons");
        final String queryClause = buildQueryClause(query, "naturalpersons");

        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT naturalpersons.number, naturalpersons.name, naturalpersons.is_active, naturalpersons.description, naturalpersons.image, naturalpersons.first_name, naturalpersons.last_name FROM NaturalPersons naturalpersons WHERE (naturalpersons.id <> 0) AND (naturalpersons.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY naturalpersons.number ASC;");
        for (final List<Object> row : data) {
            final List<Object> item = new ArrayList<> ();
            items.add(item);
            item.add(String.valueOf (row.get(0)));
            item.add("");
            item.add(StringUtils.trimToEmpty((String) row.get(1)));
            item.add(getBoolean (appctx, row, 2));
            item.add(StringUtils.trimToEmpty((String) row.get(3)));
            item.add(StringUtils.trimToEmpty((String) row.get(4)));
            item.add(StringUtils.trimToEmpty((String) row.get(5)));
            item.add(StringUtils.trimToEmpty((String) row.get(6)));
        }
		return items;
	}
	
	@Override
	public List<String> setNaturalPersons(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
		final List<String> response = new ArrayList<> ();
		return response;
	}

    @Override
    public List<List<Object>> getAcfOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        return getAcfOverview (appctx, objects, null, null);
    }
    @Override
    public List<List<Object>> getAcfOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<> ();
        objects.put("acfs.overview", items);

        final String rangeClause = buildRangeClause(range, "acfs");
        final String queryClause = buildQueryClause(query, "acfs");

        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT acfs.number, acfs.name, acfs.is_active FROM AcfInstances acfs WHERE (acfs.id <> 0) AND (acfs.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + StringUtils.trimToEmpty(queryClause) + "ORDER BY acfs.number ASC;");
        for (final List<Object> row : data) {
            final List<Object> item = new ArrayList<> ();
            items.add(item);
            item.add(String.valueOf (row.get(0)));
            item.add(StringUtils.trimToEmpty((String) row.get(1)));
            item.add(getBoolean (appctx, row, 2));
        }
        return items;
    }
    @Override
    public List<List<Object>> getAcfs(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        return getAcfs(appctx, objects, null, null);
    }

    @Override
    public List<List<Object>> getAcfs(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<> ();
        objects.put("acfs", items);

        final String rangeClause = buildRangeClause(range, "Acfs");
        final String queryClause = buildQueryClause(query, "Acfs");

        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT acfs.number, acfs.name, acfs.is_active, acfs.description, acfs.image FROM AcfInstances acfs WHERE (acfs.id <> 0) AND (acfs.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY acfs.number ASC;");
        for (final List<Object> row : data) {
            final List<Object> item = new ArrayList<> ();
            items.add(item);
            item.add(String.valueOf (row.get(0)));
            item.add("");
            item.add(StringUtils.trimToEmpty((String) row.get(1)));
            item.add(getBoolean (appctx, row, 2));
            item.add(StringUtils.trimToEmpty((String) row.get(3)));
            item.add(StringUtils.trimToEmpty((String) row.get(4)));
        }
        return items;
    }

    @Override
    public List<String> setAcfs(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        final List<String> response = new ArrayList<> ();
        return response;
    }

    @Override
    public List<List<Object>> getPrinterTypeOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        return getPrinterTypeOverview (appctx, objects, null, null);
    }
    @Override
    public List<List<Object>> getPrinterTypeOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<> ();
        objects.put("printertypes.overview", items);

        final String rangeClause = buildRangeClause(range, "printertypes");
        final String queryClause = buildQueryClause(query, "printertypes");

        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT printertypes.number, printertypes.name, printertypes.is_active FROM amadeus.PrinterTypes printertypes WHERE (printertypes.id <> 0) " + StringUtils.trimToEmpty(rangeClause) + StringUtils.trimToEmpty(queryClause) + "ORDER BY printertypes.number ASC;");
        for (final List<Object> row : data) {
            final List<Object> item = new ArrayList<> ();
            items.add(item);
            item.add(String.valueOf (row.get(0)));
            item.add(StringUtils.trimToEmpty((String) row.get(1)));
            item.add(getBoolean (appctx, row, 2));
        }
        return items;
    }
    @Override
    public List<List<Object>> getPrinterTypes(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        return getPrinterTypes(appctx, objects, null, null);
    }

    @Override
    public List<List<Object>> getPrinterTypes(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<> ();
        objects.put("printertypes", items);

        final String rangeClause = buildRangeClause(range, "printertypes");
        final String queryClause = buildQueryClause(query, "printertypes");

        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT printertypes.number, printertypes.name, printertypes.is_active FROM amadeus.PrinterTypes printertypes WHERE (printertypes.id <> 0)" + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY printertypes.number ASC;");
        for (final List<Object> row : data) {
            final List<Object> item = new ArrayList<> ();
            items.add(item);
            item.add(String.valueOf (row.get(0)));
            item.add("");
            item.add(StringUtils.trimToEmpty((String) row.get(1)));
            item.add(getBoolean (appctx, row, 2));
        }
        return items;
    }

    @Override
    public List<String> setPrinterTypes(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        final List<String> response = new ArrayList<> ();
        return response;
    }

    @Override
    public List<List<Object>> getPrinterOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        return getPrinterOverview (appctx, objects, null, null);
    }
    @Override
    public List<List<Object>> getPrinterOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<> ();
        objects.put("printers.overview", items);

        final String rangeClause = buildRangeClause(range, "printers");
        final String queryClause = buildQueryClause(query, "printers");

        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT printers.number, printers.name, printers.is_active FROM PrinterDevices printers WHERE (printers.id <> 0) AND (printers.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + StringUtils.trimToEmpty(queryClause) + "ORDER BY printers.number ASC;");
        for (final List<Object> row : data) {
            final List<Object> item = new ArrayList<> ();
            items.add(item);
            item.add(String.valueOf (row.get(0)));
            item.add(StringUtils.trimToEmpty((String) row.get(1)));
            item.add(getBoolean (appctx, row, 2));
        }
        return items;
    }
    @Override
    public List<List<Object>> getPrinters(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        return getPrinters(appctx, objects, null, null);
    }

    @Override
    public List<List<Object>> getPrinters(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<> ();
        objects.put("printers", items);

        final String rangeClause = buildRangeClause(range, "printers");
        final String queryClause = buildQueryClause(query, "printers");

        // number, name, active, description, image, printertypes->number, acf->number, printertypes->number, acf->number
        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT printerdevices.number, printerdevices.name, printerdevices.is_active, printerdevices.description, printerdevices.image, printertypes.number, acfinstances.number, printertypes.number, acfinstances.number FROM (PrinterDevices printerdevices LEFT OUTER JOIN amadeus.PrinterTypes printertypes ON (printerdevices.printertype_id = printertypes.id)) LEFT OUTER JOIN AcfInstances acfinstances ON (printerdevices.acf_id = acfinstances.id) AND (printerdevices.organization_id = acfinstances.organization_id) WHERE (printerdevices.id <> 0) AND (printerdevices.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY printerdevices.number ASC;");
        for (final List<Object> row : data) {
            final List<Object> item = new ArrayList<> ();
            items.add(item);
            item.add(String.valueOf (row.get(0)));
            item.add("");
            item.add(StringUtils.trimToEmpty((String) row.get(1)));
            item.add(getBoolean (appctx, row, 2));
            item.add(StringUtils.trimToEmpty((String) row.get(3)));
            item.add(StringUtils.trimToEmpty((String) row.get(4)));
            item.add(String.valueOf (row.get(5)));
            item.add(String.valueOf (row.get(6)));
        }
        return items;
    }

    @Override
    public List<String> setPrinters(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        final List<String> response = new ArrayList<> ();
        return response;
    }

    @Override
    public List<List<Object>> getTerminalTypeOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        return getTerminalTypeOverview (appctx, objects, null, null);
    }
    @Override
    public List<List<Object>> getTerminalTypeOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<> ();
        objects.put("terminaltypes.overview", items);

        final String rangeClause = buildRangeClause(range, "terminaltypes");
        final String queryClause = buildQueryClause(query, "terminaltypes");

        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT terminaltypes.number, terminaltypes.name, terminaltypes.is_active, terminaltypes.device FROM amadeus.TerminalTypes terminaltypes WHERE (terminaltypes.id <> 0) " + StringUtils.trimToEmpty(rangeClause) + StringUtils.trimToEmpty(queryClause) + "ORDER BY terminaltypes.number ASC;");
        for (final List<Object> row : data) {
            final List<Object> item = new ArrayList<> ();
            items.add(item);
            item.add(String.valueOf (row.get(0)));
            item.add(StringUtils.trimToEmpty((String) row.get(1)));
            item.add(getBoolean (appctx, row, 2));
            item.add(StringUtils.trimToEmpty((String) row.get(3)));
        }
        return items;
    }

    @Override
    public List<List<Object>> getTerminalTypes(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        return getTerminalTypes(appctx, objects, null, null);
    }


    @Override
    public List<List<Object>> getTerminalTypes(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<> ();
        objects.put("terminaltypes", items);

        final String rangeClause = buildRangeClause(range, "terminaltypes");
        final String queryClause = buildQueryClause(query, "terminaltypes");

        // number, name, active, device
        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT terminaltypes.number, terminaltypes.name, terminaltypes.is_active, terminaltypes.device FROM amadeus.TerminalTypes terminaltypes WHERE (terminaltypes.id <> 0) " + StringUtils.trimToEmpty(rangeClause) + " " + StringUtils.trimToEmpty(queryClause) + " ORDER BY terminaltypes.number ASC;");
        for (final List<Object> row : data) {
            final List<Object> item = new ArrayList<> ();
            items.add(item);
            item.add(String.valueOf (row.get(0)));
            item.add("");
            item.add(StringUtils.trimToEmpty((String) row.get(1)));
            item.add(getBoolean (appctx, row, 2));
            item.add(StringUtils.trimToEmpty((String) row.get(3)));
        }

        return items;
    }

    @Override
    public List<String> setTerminalTypes(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        final List<String> response = new ArrayList<> ();
        return response;
    }

    @Override
    public List<List<Object>> getTerminalOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
        return getTerminalOverview (appctx, objects, null, null);
    }
    @Override
    public List<List<Object>> getTerminalOverview(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects, final String range, final String query) {
        final List<List<Object>> items = new ArrayList<> ();
        objects.put("terminals.overview", items);

        final String rangeClause = buildRangeClause(range, "terminals");
        final String queryClause = buildQueryClause(query, "terminals");

        final List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT terminals.number, terminals.name, terminals.is_active, terminaltypes.device FROM Terminals terminals INNER JOIN amadeus.TerminalTypes terminaltypes ON (terminals.terminaltype_id = terminaltypes.id) WHERE (terminals.id <> 0) AND (terminals.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + StringUtils.trimToEmpty(queryClause) + "ORDER BY terminals.number ASC;");
        for (final List<Object> row : data) {
            final List<Object> item = new ArrayList<> ();
            items.add(item);
            item.add(String.valueOf (row.get(0)));
            item.add(StringUtils.trimToEmpty((String) row.get(1)));
            item.add(getBoolean (appctx, row, 2));
            item.add(StringUtils.trimToEmpty((String) row.get(3)));
        }
        return items;
    }

    @Override
	public List<List<Object>> getTerminals(final ApplicationContext appctx, final Map<String, List<List<Object>>> objects) {
		return getTerminals(appctx, objects, null, null);
	}
	
	}
