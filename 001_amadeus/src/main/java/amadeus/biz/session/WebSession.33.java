package amadeus.biz.session;
import amadeus.biz.interpreter.serverdevice.ServerProvider;
import amadeus.biz.interpreter.serverdevice.ServerProviderCoordinator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.biz.timer.TimeRule;
import amadeus.biz.timer.TimeRuleAction;
import amadeus.biz.timer.Trigger;
import amadeus.biz.timer.impl.TimeRuleManagerImpl;
import amadeus.biz.timer.recurrences.DailyRecurrence;
import amadeus.biz.timer.recurrences.Recurrence;
import amadeus.biz.timer.recurrences.WeekDay;
import amadeus.biz.timer.recurrences.WeekDayCollection;
import amadeus.branch.AcfInstance;
import amadeus.branch.devices.PeripheralEquipmentCategory;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.dao.PeripheralEquipmentDeviceDao;
import amadeus.branch.devices.impl.PeripheralEquipmentDeviceImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.types.peripheralequipment.PeripheralEquipmentType;
import amadeus.types.peripheralequipment.PeripheralEquipmentTypeCategory;
import amadeus.types.peripheralequipment.PeripheralEquipmentTypeConnectionCategory;
import amadeus.types.peripheralequipment.impl.PeripheralEquipmentManagerImpl;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.SecretKey;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {


	private SecretKey key;

	//----------------------------------------------------------------------------------------------------------

	@Override
	public Map<String, Object> makeNewSoftwareInterface() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("number", String.valueOf(-1));
		// The proposed number comes from isSoftwareInterfaceNumberAvailable(0); "number" -1 marks
		// the interface as not yet saved.
		map.put("proposedNumber", String.valueOf(isSoftwareInterfaceNumberAvailable(0)));
		map.put("active", "true");
		map.put("parameters", "");
		return map;
	}

	@Override
	public boolean checkPemFile(int nbr, byte[] design) {
		boolean success = false;
		ApplicationContext appctx = getApplicationContext();
		try {
            ByteArrayInputStream is = new ByteArrayInputStream(design);

            int size = is.available();
            char[] theChars = new char[size];
            byte[] bytes = new byte[size];

            is.read(bytes,0,size);
            // each byte becomes one character (Latin-1)
            int i=0;
            while (i < size) {
                theChars[i] = (char) (bytes[i++]&0xff);
            }
            String output = new String(theChars);
			// If no device has this number, dev is null. The resulting exception is caught below
			// and the method returns false.
			PeripheralEquipmentDevice dev = (PeripheralEquipmentDevice) PeripheralEquipmentDeviceDao.getInstance().readByNumber(appctx, nbr);
			StringBuilder paramsnew = new StringBuilder();
			// Stored parameters are a comma-separated list. Any entry whose trimmed text starts
			// with "key" is replaced by the new key, and blank entries are dropped.
			String[] infos = StringUtils.split(dev.getParameters(),",");
			boolean keychanged = false;
			for(String p:infos){
				if (StringUtils.startsWith(p.trim(), "key")){
                    try {
                        paramsnew.append("key="+output+",");
                        keychanged = true;
                    }catch(NumberFormatException|NullPointerException e){
                        e.printStackTrace();
                    }
                }else{
					if(StringUtils.trimToNull(p)!=null){
						paramsnew.append(p+",");
					}
				}
			}
			// If no key entry existed, the key is appended last, without a trailing comma.
			if (!keychanged){
				paramsnew.append("key="+output);
			}
			appctx.getPersistencySession().beginTransaction();
            // Only the parameters column is changed, and only for the current organization's
            // device with this number.
            appctx.getPersistencySession().createNativeQuery("Update PeripheralEquipmentDevices set parameters = :params WHERE organization_id = :orgId AND number = :number")
                .setParameter("params", paramsnew.toString())
                .setParameter("number", nbr)
                .setParameter("orgId", appctx.getOrganizationId())
                .executeUpdate();
            appctx.getPersistencySession().commitTransaction();
            appctx.getPersistencySession().flush();
            return true;
		}catch(Exception e) {
            e.printStackTrace();
			success = false;
			return success;
		}finally {
            closeApplicationContext(appctx);
		}
	}

    @Override
	public Map<String,Object> saveSoftwareInterface(Map<String, Object> map){
		Map<String,Object> response = null;
		// A missing "oldnbr" means a new device is created; otherwise the existing device with
		// that number is loaded and may be renumbered.
		int oldnbr = (map.get("oldnbr") != null? Integer.valueOf((String)map.get("oldnbr")):-1);
		ApplicationContext appctx = getApplicationContext();
		PeripheralEquipmentDevice obj = null;
		if (oldnbr == -1) {
			obj = ((DataAccessObject<PeripheralEquipmentDevice>)(ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao"))).newInstance(appctx);
		}else {
			obj = ((DataAccessObject<PeripheralEquipmentDevice>)(ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao"))).readByNumber(appctx, oldnbr);
		}
		if (obj != null) {
			appctx.getPersistencySession().beginTransaction();
            int nbr = 0;
            try {
				// A missing or unparsable "number" falls back to 0.
				nbr = Integer.valueOf((String)map.get("number"));
			}catch(NumberFormatException exc) {
				nbr=0;
            }
			obj.setNumber(nbr);
			obj.setName((String)map.get("name"));
			obj.setDescription((String)map.get("description"));
			// A null "image" leaves the current image unchanged, while "-1" clears it.
			if (map.get("image") != null) {
				if ("-1".equals(map.get("image"))) {
					obj.setImage(null);
				}else {
					obj.setImage((String)map.get("image"));
				}
			}
			obj.setActive("true".equals(map.get("active")));
			Integer acf=0;
			try {
				// An unparsable "acf" leaves the lookup at number 0.
				acf = Integer.valueOf((String)map.get("acf"));
			}catch(NumberFormatException e) {}
			AcfInstance a = ((DataAccessObject<AcfInstance>)(ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao"))).readByNumber(appctx, acf);
			obj.setAcf(a);
			int typeNbr=0;
			try {
				typeNbr = Integer.valueOf((String)map.get("typenumber"));
				PeripheralEquipmentType type = PeripheralEquipmentManagerImpl.getInstance().readByNumber(appctx, typeNbr);
				// The type is only applied if it exists and belongs to the software-interface
				// category. Parse and lookup failures are swallowed here.
				if (type != null && type.getCategory() == PeripheralEquipmentTypeCategory.SOFTWARE_INTERFACE){
					((PeripheralEquipmentDeviceImpl)obj).setPeripheralEquipmentType(type);
				}
			}catch(Exception e) {
			}
			// Without a valid type, the method returns null. The transaction opened above is not
			// committed on this path.
			if (obj.getPeripheralEquipmentType() == null){
				return response;
			}
			String mappings = null;
			// The category is chosen from the requested type number. Several categories also take
			// the "mappings" text, which is used further down only for DATEV.
			switch(typeNbr) {
				case 3:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.HERMESCOUPON);break;
				case 4:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.HERMESTRANSFER);break;
				case 5:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.RATSKELLERRESERVATION);break;
				case 6:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.LIVEBOOKINGRESERVATION);break;
				case 7:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.DATEV);
					mappings = (String)map.get("mappings");
					break;
                case 8:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.ELPAY);
                    mappings = (String)map.get("mappings");
                    break;
				case 9:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.PROALPHA);
                    mappings = (String)map.get("mappings");
                    break;
                case 10:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.DELEGATE);
                    mappings = (String)map.get("mappings");
                    break;
                case 11:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.VELOX);
                    mappings = (String)map.get("mappings");
                    break;
                case 13:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.IMPORTEXPORT);
                    mappings = (String)map.get("mappings");
                    break;
                case 14:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.PROTEL);
                    mappings = (String)map.get("mappings");
                    break;
                case 15:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.GASTRODAT);
                    mappings = (String)map.get("mappings");
                    break;
                case 16:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.HOPE);
                    mappings = (String)map.get("mappings");
                    break;
                case 17:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.HOTLINE);
                    mappings = (String)map.get("mappings");
                    break;
                case 18:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.IDEA);
                    mappings = (String)map.get("mappings");
                    break;
                case 19:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.INSIKA);
                    mappings = (String)map.get("mappings");
                    break;
                case 20:((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.KOST);
                    mappings = (String)map.get("mappings");
					String tmp = (String)map.get("parameters");
                    String[] kostmaps = StringUtils.split(mappings,"\r\n");
                    String kostenstelle = null;
                    String t = null;
					// The KOST parameter string is built by appending to the incoming "parameters"
					// value. That value should end with a comma, or "Anzahl" runs into its last
					// entry. "Anzahl" counts all mapping lines, including lines skipped below for
					// having fewer than nine fields.
					tmp += "Anzahl=" + kostmaps.length + ",";
					for(int i=0;i<kostmaps.length;i++){
						String k = kostmaps[i];
						// The split preserves empty tokens so field positions stay fixed. For
						// example, "A,,,,,K1,,,,M" yields ten fields: site A, cost centre K1 at
						// index 5, and menu card M at index 9.
						String[] val1 = StringUtils.splitByWholeSeparatorPreserveAllTokens(k,",");
						if (val1.length>=9){
							tmp += "site_" + (i+1) + "=" + val1[0] + ",";
							tmp += "kostenstelle_" + (i+1) + "=" + val1[5] + ",";
                            if (StringUtils.trimToNull(val1[5])!=null){
                                // Non-blank cost centres are joined with ", ". For example, K1 and
                                // K2 become "K1, K2".
                                kostenstelle = (kostenstelle == null ? "" : kostenstelle + ", ") + val1[5];
                            }
							tmp += "menucard_" + (i+1) + "=" + (val1.length>9?val1[9]:"") + ",";
						}
					}
					map.put("parameters",tmp);
                    String[] params = tmp.split(",");
                    StringBuilder config = new StringBuilder();
                    config.append("<config>");
                    config.append("<ppdevice>");
                    if (kostenstelle != null){
                        config.append("<kostenstelle>");
                        config.append(StringEscapeUtils.escapeJava(kostenstelle));
                        config.append("</kostenstelle>");
                    }
					// Each "name=value" pair becomes an element named after the parameter. Only
					// the text between the first and second "=" is kept as the value. A pair
					// without "=" produces an empty element.
					for (String param:params){
						String[] input = param.split("=");
						config.append("<"+input[0]+">");
						config.append((input.length<2)?"":input[1]);
						config.append("</"+input[0]+">");
					}
                    config.append("</ppdevice>");
					config.append("</config>");
					obj.setInfrastructureConfig(config.toString());

					break;
				case 21:
					((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.BOOK);
					String ladennummer = (String)map.get("ladennummer");
					String bookurl = (String)map.get("bookurl");
					// The key is taken from the stored parameters, not from the request. This
					// carries a previously uploaded PEM key over when the rest of the parameters
					// are rewritten. A key is only found if the stored text contains both "key="
					// and the END PUBLIC KEY marker.
					String key = StringUtils.substringBetween(obj.getParameters(),"key=","-----END PUBLIC KEY-----");
					StringBuilder parmas = new StringBuilder();
					// The "parameters" value in the request is replaced for this category; only
					// ladennummer, bookurl and the preserved key are stored.
					parmas.append("ladennummer="+ladennummer+", ");
					parmas.append("bookurl="+bookurl+", ");
					if (key != null){
						parmas.append("key="+key+"-----END PUBLIC KEY-----");
					}
					map.put("parameters", parmas.toString());
					break;
				case 23:
					((PeripheralEquipmentDeviceImpl)obj).setCategory(PeripheralEquipmentCategory.BANKETT);
					String tmp1 = (String)map.get("parameters");
					break;
				default:
					break;
			}
			// For KOST and BOOK, this stores the parameters rebuilt in the switch, because those
			// cases wrote them back into the map.
			obj.setParameters((String)map.get("parameters"));
			((DataAccessObject<PeripheralEquipmentDevice>)(ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao"))).save(appctx, obj);
			// The response is built before the commit, so it reflects the object as saved in this
			// transaction.
			response = mapSoftwareInterface(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
			// DATEV mappings fully replace the interface's existing rows: all of them are deleted
			// first and then re-inserted in a separate transaction. A blank mappings text leaves
			// the existing rows untouched.
			if (obj.getCategory() == PeripheralEquipmentCategory.DATEV && StringUtils.trimToNull(mappings) != null){
				appctx.getPersistencySession().flush();
				appctx.getPersistencySession().beginTransaction();
				appctx.getPersistencySession().createNativeQuery("DELETE FROM AccountingMappings WHERE organization_id = :orgId and interface_id = :ifId")
					.setParameter("orgId", appctx.getOrganizationId())
					.setParameter("ifId", obj.getId())
					.executeUpdate();
				String[] lines = mappings.split("\r\n");
				for(String line:lines){
					String[] values = line.split(",");
					// Lines with fewer than five fields are skipped. Fields six to nine are
					// optional and stored as empty strings when absent.
					if (values != null && values.length >= 5){
						appctx.getPersistencySession().createNativeQuery("INSERT INTO AccountingMappings (organization_id, interface_id, site, financecategory, selector, number, vat, account, contra_account, cost_center, cost_category) VALUES " +
							"(:orgId, :interface, :site, :fincat, :selector, :number, :vat, :account, :contraaccount, :costcenter, :costcategory)")
							.setParameter("orgId", appctx.getOrganizationId())
							.setParameter("interface", obj.getId())
							.setParameter("site", StringUtils.trimToEmpty(values[0]))
							.setParameter("fincat", StringUtils.trimToEmpty(values[1]))
							.setParameter("selector", StringUtils.trimToEmpty(values[2]))
							.setParameter("number", StringUtils.trimToEmpty(values[3]))
							.setParameter("vat", StringUtils.trimToEmpty(values[4]))
							.setParameter("account", StringUtils.trimToEmpty((values.length>5?values[5]:"")))
							.setParameter("contraaccount", StringUtils.trimToEmpty((values.length>6?values[6]:"")))
							.setParameter("costcenter", StringUtils.trimToEmpty((values.length>7?values[7]:"")))
							.setParameter("costcategory", StringUtils.trimToEmpty((values.length>8?values[8]:"")))
							.executeUpdate();
					}
				}
				appctx.getPersistencySession().commitTransaction();
				appctx.getPersistencySession().flush();
			}
		}
		// Server-connected interfaces are notified after saving. The provider is started when the
		// device is active and stopped otherwise.
		if (obj != null && ((PeripheralEquipmentDeviceImpl)obj).getPeripheralEquipmentType().getConnectionCategory() == PeripheralEquipmentTypeConnectionCategory.SERVER) {
			appctx.getPersistencySession().flush();
			appctx.getPersistencySession().beginTransaction();
			ServerProvider sp = ServerProviderCoordinator.getInstance().getServerProvider(appctx,obj);
			sp.savedfromWebSession(appctx, obj);
			if (obj.isActive()) {
				sp.execute(appctx, obj, null);
			}else {
				sp.stop(appctx, obj);
			}
			appctx.getPersistencySession().commitTransaction();
			appctx.getPersistencySession().flush();
		}
		closeApplicationContext(appctx);
		return response;
	}

	@Override
	public boolean deleteSoftwareInterface(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			PeripheralEquipmentDevice obj = ((DataAccessObject<PeripheralEquipmentDevice>)(ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao"))).readByNumber(appctx, nbr);
			// Deleting an unknown number counts as success.
			if (obj == null) {
				return true;
			}
			List<Integer> matches = new ArrayList<Integer>();
			if (!matches.isEmpty()) {
				return false;
			}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject<PeripheralEquipmentDevice>)(ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao"))).delete(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
		}finally {
            closeApplicationContext(appctx);
		}
		return true;
	}

	//----------------------------------------------------------------------------------------------------------

    @Override
    public List<Map<String, Object>> getTimeRules() {
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		TimeRule[] rules = TimeRuleManagerImpl.getInstance().readAllTimeRules(appctx);
		if (rules != null) {
			for (TimeRule rule : rules) {
				list.add(mapTimeRule(appctx, rule));
			}
		}
        closeApplicationContext(appctx);
		return list;
	}

	//----------------------------------------------------------------------------------------------------------

    /**
     * fetch timerule logs from last two weeks
     *
     * @return    list of log entries
     */
    @Override
    public List<Map<String, Object>> getTimeRuleLogs() {
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        SimpleDateFormat date = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat(appctx));
        SimpleDateFormat time = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getTimeFormat(appctx));
        SimpleDateFormat db = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDatabaseDateTimeFormat());
		// The cutoff is now minus 1209600000 ms, which is 14 × 24 × 3600 × 1000, so only entries
		// from the last fourteen days are returned, newest first. The timestamp is formatted with
		// the database date-time pattern so the string comparison in SQL matches the column
		// format.
		List<List<Object>> logs = appctx.getPersistencySession().executeJdbcQueryArray("SELECT timerulelog.datetime, timerules.name, timerulelog.success, timerulelog.errmsg FROM TimeRuleLog timerulelog LEFT OUTER JOIN TimeRules timerules ON (timerulelog.organization_id = timerules.organization_id) AND (timerulelog.timerule_id = timerules.id) WHERE timerulelog.organization_id = " +
            appctx.getOrganizationId() + " AND timerulelog.datetime > '" + db.format(new Date(System.currentTimeMillis()-1209600000L)) + "' ORDER BY timerulelog.datetime DESC;");
		if (logs != null) {
            for (List<Object> log : logs) {
                Map<String, Object> map = new HashMap<String, Object>();
                // Date and time are formatted separately with the organization's configured
                // patterns, then joined with a space.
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

    //----------------------------------------------------------------------------------------------------------

    private Map<String, Object> mapTimeRule(ApplicationContext appctx, TimeRule rule) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", rule.getName());
		map.put("id", rule.getId());
        map.put("active", rule.isActive() ? "true" : "false");
        List<Object> nextjob = appctx.getPersistencySession().createNativeQuery("SELECT occurrence FROM NextJobs WHERE organization_id = :orgId AND timerule_id = :ruleId")
            .setParameter("orgId", appctx.getOrganizationId())
            .setParameter("ruleId", rule.getId())
            .list();
        // Only the first NextJobs row is shown as the next run. Rules without a row get no
        // "nextdate" or "nexttime" keys.
        if (!nextjob.isEmpty()){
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
			// Each weekday flag is "true" when that day is set in the recurrence's weekday
			// exceptions.
			map.put("mon", !exc.isWeekdaySet(WeekDay.MONDAY)?"false":"true");
			map.put("tue", !exc.isWeekdaySet(WeekDay.TUESDAY)?"false":"true");
            map.put("wed", !exc.isWeekdaySet(WeekDay.WEDNESDAY)?"false":"true");
            map.put("thu", !exc.isWeekdaySet(WeekDay.THURSDAY)?"false":"true");
            map.put("fri", !exc.isWeekdaySet(WeekDay.FRIDAY)?"false":"true");
            map.put("sat", !exc.isWeekdaySet(WeekDay.SATURDAY)?"false":"true");
            map.put("sun", !exc.isWeekdaySet(WeekDay.SUNDAY)?"false":"true");
            String[] fdexc = recurrence.getAllFixedDateExceptions();
            List<String> fd = new ArrayList<String>();
            if (fdexc != null){
            	for(String e:fdexc){
            		fd.add(e);
				}
			}
			map.put("fixeddateexc", fd);
			switch (recurrence.getRecurrencyType()) {
				case DAILY:
					DailyRecurrence r = (DailyRecurrence) recurrence;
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
			// The trigger time is expected as at least four digits, HHmm followed by optional
			// seconds. For example, "083000" becomes "08:30:00". A shorter string throws here.
			map.put("time", t.substring(0, 2) + ":" + t.substring(2, 4) + ":" + t.substring(4));
		}
        List<Map<String, Object>> as = new ArrayList<Map<String, Object>>();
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

}
