package amadeus.biz.session;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.biz.timer.TimeRule;
import amadeus.biz.timer.TimeRuleAction;
import amadeus.biz.timer.Trigger;
import amadeus.biz.timer.TriggerType;
import amadeus.biz.timer.impl.TimeRuleManagerImpl;
import amadeus.biz.timer.impl.TriggerManagerImpl;
import amadeus.biz.timer.recurrences.DailyRecurrence;
import amadeus.biz.timer.recurrences.Recurrence;
import amadeus.biz.timer.recurrences.WeekDay;
import amadeus.biz.timer.recurrences.WeekDayCollection;
import amadeus.biz.timer.recurrences.dao.DailyRecurrenceDao;
import amadeus.biz.timer.recurrences.impl.DailyRecurrenceImpl;
import amadeus.branch.Macro;
import amadeus.branch.article.SuperStockGroup;
import amadeus.branch.dao.MacroDao;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.impl.MasterDataManagerImpl;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class WebSession
extends AbstractWebSessionHandler
implements WebSessionLocal, WebSessionRemote {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Map<String, Object>> getTimeRuleLogs() {
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		
		SimpleDateFormat date = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat(appctx));
		SimpleDateFormat time = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getTimeFormat(appctx));
		SimpleDateFormat db = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDatabaseDateTimeFormat());

		List<List<Object>> logs = appctx.getPersistencySession().executeJdbcQueryArray(
				"SELECT timerulelog.datetime, timerules.name, timerulelog.success, timerulelog.errmsg " +
				"FROM TimeRuleLog timerulelog " +
				"LEFT OUTER JOIN TimeRules timerules ON (timerulelog.organization_id = timerules.organization_id) AND (timerulelog.timerule_id = timerules.id) " +
				"WHERE timerulelog.organization_id = " + appctx.getOrganizationId() + " " + 
				"AND timerulelog.datetime > '" + db.format(new Date(System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 14))) + "' " +
				"ORDER BY timerulelog.datetime DESC;");
		if (logs != null) {
			for (List<Object> log : logs) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("datetime", date.format(new Date(((Timestamp)log.get(0)).getTime())) + " " + time.format(new Date(((Timestamp)log.get(0)).getTime())));
				map.put("timerule", log.get(1));
				map.put("success", log.get(2));
				map.put("errmsg", log.get(3));
				list.add(map);
			}
		}
		
		closeApplicationContext(appctx);
		return list;
	}
	
	/**
	 * Maps time rule to a map object
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> mapTimeRule(ApplicationContext appctx, TimeRule rule) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", rule.getName());
		map.put("id", rule.getId());
		map.put("active", rule.isActive() ? "true" : "false");

		List<Object> nextjob = (List<Object>) appctx.getPersistencySession().createNativeQuery(
				"SELECT occurrence FROM NextJobs WHERE organization_id = :orgId AND timerule_id = :ruleId")
				.setParameter("orgId", appctx.getOrganizationId())
				.setParameter("ruleId", rule.getId())
				.list();
		if (!nextjob.isEmpty()) {
			SimpleDateFormat date = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat(appctx));
			Date d = new Date(((Timestamp)nextjob.get(0)).getTime());
			map.put("nextdate", date.format(d));
			SimpleDateFormat time = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getTimeFormat(appctx));
			map.put("nexttime", time.format((Timestamp)nextjob.get(0)));
		}

		Recurrence recurrence = rule.getRecurrence(appctx);
		if (recurrence != null) {
			map.put("recurrence", recurrence.getRecurrencyType().name());
			map.put("startdate", recurrence.getStartDate());
			map.put("starttime", recurrence.getStartTime());
			map.put("enddate", recurrence.getEndDate());
			map.put("endtime", recurrence.getEndTime());
			map.put("forever", recurrence.isForever() ? "true" : "false");
			map.put("occurrences", String.valueOf(recurrence.getNumberOfOccurrences()));
			
			WeekDayCollection exc = recurrence.getWeekDayExceptions();
			map.put("mon", !exc.isWeekdaySet(WeekDay.MONDAY) ? "false" : "true");
			map.put("tue", !exc.isWeekdaySet(WeekDay.TUESDAY) ? "false" : "true");
			map.put("wed", !exc.isWeekdaySet(WeekDay.WEDNESDAY) ? "false" : "true");
			map.put("thu", !exc.isWeekdaySet(WeekDay.THURSDAY) ? "false" : "true");
			map.put("fri", !exc.isWeekdaySet(WeekDay.FRIDAY) ? "false" : "true");
			map.put("sat", !exc.isWeekdaySet(WeekDay.SATURDAY) ? "false" : "true");
			map.put("sun", !exc.isWeekdaySet(WeekDay.SUNDAY) ? "false" : "true");
			
			String[] fdexc = recurrence.getAllFixedDateExceptions();
			List<String> fd = new ArrayList<String>();
			if (fdexc != null) {
				for (String e : fdexc) {
					fd.add(e);
				}
			}
			map.put("fixeddateexc", fd);
			
			switch (recurrence.getRecurrencyType()) {
			case DAILY:
				DailyRecurrence r = (DailyRecurrence)recurrence;
				map.put("delta", String.valueOf(r.getDelta()));
				map.put("workdaysonly", r.isRecurOnWorkDays() ? "true" : "false");
				break;
			default:
				break;
			}
		}
		
		Trigger trigger = rule.getTrigger();
		String t = trigger.getTime();
		if (t != null) {
			map.put("time", t.substring(0, 2) + ":" + t.substring(2, 4) + ":" + t.substring(4));
		}
		
		List<Map<String, Object>> as = new ArrayList<Map<String,Object>>();
		List<TimeRuleAction> actions = rule.getActions();
		for (TimeRuleAction action : actions) {
			Map<String, Object> a = new HashMap<String, Object>();
			a.put("id", String.valueOf(action.getId()));
			a.put("target", action.getTarget().name());
			a.put("number", String.valueOf(action.getNumber()));
			a.put("parameter", action.getParameter());
			a.put("value", action.getValue());
			as.add(a);
		}
		map.put("actions", as);
		
		return map;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean saveTimeRules(Map<String, Object> list) {
		ApplicationContext appctx = getApplicationContext();
		appctx.getPersistencySession().beginTransaction();
		
		String csv = (String)list.get("timerules");
		System.out.println("**** " + csv);
		if (csv != null) {
			String[] lines = csv.split("\n");
			TimeRule timerule = null;
			List<Object[]> actionRows = new ArrayList<Object[]>();
			for (String line : lines) {
				String[] values = line.split(",");
				if (values.length > 1) {
					if ("rule".equals(values[0])) {
						if (timerule != null) {
							TimeRuleManagerImpl.getInstance().saveTimeRule(appctx, timerule);
							timerule = null;
						}
						int id;
						try {
							id = Integer.valueOf(values[1]);
						} catch (Exception exc) {
							id = 0;
						}
						if (id > 0) {
							timerule = TimeRuleManagerImpl.getInstance().readTimeRule(appctx, id);
						}
						if (timerule == null) {
							timerule = TimeRuleManagerImpl.getInstance().newInstance(appctx);
							
							Trigger trigger = TriggerManagerImpl.getInstance().newInstance(appctx);
							trigger.setType(TriggerType.FIXED_TIME);
							trigger.setTime(values[4].replace(":", ""));
							TriggerManagerImpl.getInstance().saveTrigger(appctx, trigger);
							
							Macro macro = (Macro)MacroDao.getInstance().newInstance(appctx);
							macro.setName(String.valueOf(System.currentTimeMillis()));
							MacroDao.getInstance().save(appctx, macro);
							
							Recurrence recurrence = null;
							if ("DAILY".equals(values[5])) {
								recurrence = (Recurrence)DailyRecurrenceDao.getInstance().newInstance(appctx);
								DailyRecurrenceDao.getInstance().save(appctx, recurrence);
							}
							
							appctx.getPersistencySession().flush();
							appctx.getPersistencySession().commitTransaction();
							appctx.getPersistencySession().beginTransaction();
							
							timerule.setTrigger(trigger);
							timerule.setMacro(macro);
							timerule.setRecurrence(recurrence);
							timerule.setName("test");
							TimeRuleManagerImpl.getInstance().saveTimeRule(appctx, timerule);
							
							appctx.getPersistencySession().flush();
							appctx.getPersistencySession().commitTransaction();
							appctx.getPersistencySession().beginTransaction();
						}
						
						timerule.setName(values[2]);
						timerule.setActive(parseBoolean(values[3]));
						String t = values[4];
						if (StringUtils.trimToNull(t) == null) {
							t = "00:00:00";
						}
						timerule.getTrigger().setTime(t.replace(":", ""));
						
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
						
						if ("DAILY".equalsIgnoreCase(values[5])) {
							DailyRecurrenceImpl rec = (DailyRecurrenceImpl)timerule.getRecurrence(appctx);
							
							String start = values[6] + " " + values[7];
							try {
								rec.setStartDate(sdf.parse(start));
							} catch (Exception exc) {
								rec.setStartDate(new Date());
							}
							
							String end = values[8] + " " + values[9];
							try {
								rec.setEndDate(sdf.parse(end));
							} catch (Exception exc) {
								rec.setEndDate(null);
							}
							
							rec.setForever(parseBoolean(values[10]));
							rec.setNumberOfOccurrences(parseInt(values[11]));
							WeekDayCollection wdc = rec.getWeekDayExceptions();
							if (parseBoolean(values[12])) {
								wdc.setWeekday(WeekDay.MONDAY);
							}
							if (parseBoolean(values[13])) {
								wdc.setWeekday(WeekDay.TUESDAY);
							}
							if (parseBoolean(values[14])) {
								wdc.setWeekday(WeekDay.WEDNESDAY);
							}
							if (parseBoolean(values[15])) {
								wdc.setWeekday(WeekDay.THURSDAY);
							}
							if (parseBoolean(values[16])) {
								wdc.setWeekday(WeekDay.FRIDAY);
							}
							if (parseBoolean(values[17])) {
								wdc.setWeekday(WeekDay.SATURDAY);
							}
							if (parseBoolean(values[18])) {
								wdc.setWeekday(WeekDay.SUNDAY);
							}
							rec.setRecurOnWorkDays(parseBoolean(values[19]));
							
							DailyRecurrenceDao.getInstance().save(appctx, rec);
							
							appctx.getPersistencySession().flush();
						}
					}
					else if ("action".equals(values[0])) {
						TimeRuleAction action = null;
						int id;
						try {
							id = Integer.valueOf(values[2]);
						} catch (Exception exc) {
							id = 0;
						}
						if (id > 0) {
							action = TimeRuleManagerImpl.getInstance().readTimeRuleAction(appctx, id);
						}
						
						TimeRuleAction.TimeRuleActionTarget target;
						try {
							target = TimeRuleAction.TimeRuleActionTarget.valueOf(values[3]);
						} catch (Exception exc) {
							target = TimeRuleAction.TimeRuleActionTarget.TERMINAL;
						}
						int number;
						try {
							number = Integer.valueOf(values[4]);
						} catch (Exception exc) {
							number = 0;
						}
						
						if (action == null) {
							actionRows.add(new Object[] { timerule.getId(), target.name(), number, values[5], values[6] });
						}
						if (action != null) {
							action.setTarget(target);
							action.setNumber(number);
							action.setParameter(values[5]);
							action.setValue(values[6]);
							TimeRuleManagerImpl.getInstance().saveTimeRuleAction(appctx, action);
							appctx.getPersistencySession().flush();
						}
					}
				}
			}
			if (timerule != null) {
				TimeRuleManagerImpl.getInstance().saveTimeRule(appctx, timerule);
			}
			for (Object[] row : actionRows) {
				appctx.getPersistencySession().createNativeQuery(
						"INSERT INTO TimeRuleActions (organization_id, timerule_id, target, number, parameter, value) " +
						"VALUES (:orgId, :ruleId, :target, :number, :parameter, :value)")
						.setParameter("orgId", appctx.getOrganizationId())
						.setParameter("ruleId", row[0])
						.setParameter("target", row[1])
						.setParameter("number", row[2])
						.setParameter("parameter", row[3])
						.setParameter("value", row[4])
						.executeUpdate();
			}
		}
		
		appctx.getPersistencySession().createNativeQuery("DELETE FROM NextJobs WHERE organization_id = :orgId")
			.setParameter("orgId", appctx.getOrganizationId())
			.executeUpdate();
		
		appctx.getPersistencySession().flush();
		appctx.getPersistencySession().commitTransaction();
		appctx.getPersistencySession().flush();
		closeApplicationContext(appctx);
		
		appctx = getApplicationContext();
		appctx.getPersistencySession().beginTransaction();

		// re-evaluate all actives timerules
		TimeRule[] rules = TimeRuleManagerImpl.getInstance().readAllTimeRules(appctx);
		if (rules != null) {
			for (TimeRule rule : rules) {
				StringBuilder macro = new StringBuilder();
				for (TimeRuleAction action : rule.getActions()) {
					StringBuilder xml = new StringBuilder();
					xml.append("<cmd><action>");
					xml.append("<target>" + action.getTarget().name() + "</target>");
					xml.append("<number>" + action.getNumber() + "</number>");
					xml.append("<set>" + action.getParameter() + "</set>");
					xml.append("<value>" + action.getValue() + "</value>");
					xml.append("</action></cmd>");
					macro.append("set xml " + Base64.encodeBytes(xml.toString().getBytes()) + ";");
				}
				rule.getMacro().setMacro(macro.toString());
				MacroDao.getInstance().save(appctx, rule.getMacro());
				appctx.getPersistencySession().flush();
				
				if (rule.isActive()) {
					Date occurrence = rule.getNextOccurrence(appctx);
					if (occurrence != null) {
						appctx.getPersistencySession().createNativeQuery(
								"INSERT INTO NextJobs (organization_id, timerule_id, occurrence) VALUES (:orgId, :ruleId, :occurrence)")
								.setParameter("orgId", appctx.getOrganizationId())
								.setParameter("ruleId", rule.getId())
								.setParameter("occurrence", occurrence)
								.executeUpdate();
						appctx.getPersistencySession().flush();
					}
				}
			}
		}
		
		appctx.getPersistencySession().commitTransaction();
		appctx.getPersistencySession().flush();
		closeApplicationContext(appctx);
		
		return true;
	}
	
	private boolean parseBoolean(String value) {
		if (value.length() == 1) {
			return "Y".equalsIgnoreCase(value);
		}
		return "true".equalsIgnoreCase(value);
	}
	
	private int parseInt(String value) {
		int v = 0;
		try {
			v = Integer.parseInt(value);
		} catch (Exception exc) {}
		return v;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, Object> getSuperStockGroup(int nbr) {
		if (!isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		SuperStockGroup obj = (SuperStockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapSuperStockGroup(obj);
		closeApplicationContext(appctx);
		return map;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Map<String, Object>> getSuperStockGroups() {
		if (!isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		SuperStockGroup[] objs = (SuperStockGroup[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readAll(appctx, null);
		for (SuperStockGroup obj : objs) {
			list.add(mapSuperStockGroup(obj));
		}
		closeApplicationContext(appctx);

		Collections.sort(list, new NameComparator());
		return list;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getSuperStockGroups(String q) {
		if (!isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches = (List<Integer>)appctx.getPersistencySession().createNativeQuery(
				"SELECT StockArticleSuperGroups.id FROM StockArticleSuperGroups WHERE " +
				"(LOWER(StockArticleSuperGroups.name) LIKE LOWER(:query)) " +
				"AND StockArticleSuperGroups.organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();
		SuperStockGroup[] objs = (SuperStockGroup[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readAll(appctx, null);
		for (SuperStockGroup obj : objs) {
			if (matches.contains(obj.getId())) {
				list.add(mapSuperStockGroup(obj));
			}
		}
		closeApplicationContext(appctx);

		Collections.sort(list, new NameComparator());
		return list;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int isSuperStockGroupNumberAvailable(int number) {
		if (!isLoggedIn()) return 0;
		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		SuperStockGroup obj = (SuperStockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readByNumber(appctx, number);
		if (obj != null || number == 0) {
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isSuperStockGroupNameAvailable(String name, int nbr) {
		if (!isLoggedIn()) return false;
		ApplicationContext appctx = getApplicationContext();
		SuperStockGroup obj = (SuperStockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readByName(appctx, name);
		closeApplicationContext(appctx);
		return obj == null || obj.getNumber() == nbr;
	}

	/**
	 * Maps a SuperStockGroup to a map object
	 */
	private Map<String, Object> mapSuperStockGroup(SuperStockGroup obj) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (obj != null) {
			map.put("number", String.valueOf(obj.getNumber()));
			map.put("name", obj.getName());
			map.put("description", obj.getDescription());
			map.put("active", obj.isActive() ? "true" : "false");
			if (obj.getImage() != null) {
				map.put("image", obj.getImage());
			}
		}
		return map;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, Object> makeNewSuperStockGroup() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("number", String.valueOf(-1));
		map.put("proposedNumber", String.valueOf(isSuperStockGroupNumberAvailable(0)));
		map.put("active", "true");
		return map;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, Object> saveSuperStockGroup(Map<String, Object> map) {
		Map<String, Object> response = null;

		int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String)map.get("oldnbr")) : -1;

		ApplicationContext appctx = getApplicationContext();
		SuperStockGroup obj;
		if (oldnbr == -1) {
			obj = (SuperStockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).newInstance(appctx);
		} else {
			obj = (SuperStockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readByNumber(appctx, oldnbr);
		}
		if (obj != null) {
			int nbr;
			try {
				nbr = Integer.valueOf((String)map.get("number"));
			} catch (NumberFormatException exc) {
				nbr = 0;
			}
			obj.setNumber(nbr);
			obj.setName((String)map.get("name"));
			obj.setDescription((String)map.get("description"));
			if (map.get("image") != null) {
				if ("-1".equals(map.get("image"))) {
					obj.setImage(null);
				} else {
					obj.setImage((String)map.get("image"));
				}
			}
			obj.setActive("true".equals(map.get("active")));

			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).save(appctx, obj);
			
			response = mapSuperStockGroup(obj);
			
			appctx.getPersistencySession().commitTransaction();
		}
		closeApplicationContext(appctx);
		return response;
	}

}
