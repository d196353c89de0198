package amadeus.biz.session;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.comparator.TableComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.Waiter;
import amadeus.branch.article.MecCodeGroup;
import amadeus.branch.article.tagging.Tag;
import amadeus.branch.article.tagging.TagCategory;
import amadeus.branch.article.tagging.impl.TagImpl;
import amadeus.branch.dao.WaiterDao;
import amadeus.branch.documents.DocumentTemplate;
import amadeus.branch.reporting.tools.TimeSpanTool;
import amadeus.branch.reporting.tools.article.ArticleReportDataSource;
import amadeus.branch.reporting.tools.category.CategoryReportDataSource;
import amadeus.branch.reporting.tools.finance.FinanceReportDataSource;
import amadeus.branch.reporting.tools.journal.JournalReportDataSource;
import amadeus.branch.reporting.tools.opentable.OpenTableReportDataSource;
import amadeus.branch.reporting.tools.site.SiteReportDataSource;
import amadeus.branch.reporting.tools.waiter.WaiterReportDataSource;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.jaxb.model.Dataset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote{

	@Override
	public boolean deleteTagCategory(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			TagCategory obj = (TagCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readByNumber(appctx, nbr);
			if(obj == null){
				return true;
			}
			List<Integer> matches = new ArrayList<Integer>();
			if(matches.isEmpty() == false){
				return false;
			}else{
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).delete(appctx, obj);
				appctx.getPersistencySession().commitTransaction();
			}
		}finally{
			this.closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public Map<String, Object> getTag(int nbr) {
		if(this.isLoggedIn() == false)
			return null;
		ApplicationContext appctx = this.getApplicationContext();
		Tag obj = (Tag)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = this.mapTag(obj);
		this.closeApplicationContext(appctx);
		return map;
	}

	@Override
	public List<Map<String, Object>> getTags(int parent) {
		if(this.isLoggedIn() == false)
			return null;
		ApplicationContext appctx = this.getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		@SuppressWarnings("unchecked")
		Tag[] objs = (Tag[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readAll(appctx, null);;
		Map<String,Object> map;
		for(Tag obj : objs) {
			if(parent == 0 || obj.getCategory().getNumber() == parent){
				map = this.mapTag(obj);
				list.add(map);
			}
		}
		this.closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@Override
	public List<Map<String, Object>> getTags(String q, int parent) {
		if(this.isLoggedIn() == false)
			return null;
		ApplicationContext appctx = this.getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		@SuppressWarnings("unchecked")
		List <Integer> matches = new ArrayList<Integer>();
		Tag[] objs = (Tag[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readAll(appctx, null);;
		Map<String,Object> map;
		for(Tag obj : objs) {
			if(matches.contains(obj.getId()) && (parent == 0 || obj.getCategory().getNumber() == parent)){
				map = this.mapTag(obj);
				list.add(map);
			}
		}
		this.closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public int isTagNumberAvailable(int number) {
		if(this.isLoggedIn() == false)
			return 0;
		int proposedNumber = number;
		ApplicationContext appctx = this.getApplicationContext();
		Tag obj = (Tag)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readByNumber(appctx, number);
		if(obj != null || number == 0){
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).getNextAvailableNumber(appctx);
		}
		this.closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public boolean isTagNameAvailable(String name, int nbr) {
		if(this.isLoggedIn() == false)
			return false;
		ApplicationContext appctx = this.getApplicationContext();
		Tag obj = (Tag)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readByName(appctx, name);		
		this.closeApplicationContext(appctx);
		return obj == null || obj.getNumber() == nbr;
	}
	
	private Map<String, Object> mapTag(Tag obj) {
		Map<String,Object> map = new HashMap<String,Object>();
		if(obj != null){
			map.put("number", String.valueOf(obj.getNumber()));
			map.put("name", obj.getName());
			map.put("description", obj.getDescription());
			map.put("active", obj.isActive() ? "true" : "false");
			if(obj.getImage() != null){
				map.put("image", obj.getImage());
			}
			if(obj.getCategory() != null){
				map.put("tagcategory.number", String.valueOf(obj.getCategory().getNumber()));
				map.put("tagcategory.name", obj.getCategory().getName());
			}
		}
		return map;
	}

	@Override
	public Map<String, Object> makeNewTag() {
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("number", String.valueOf(-1));
		map.put("proposedNumber", String.valueOf(this.isTagNumberAvailable(0)));
		map.put("active", "true");
		return map;
	}

	@Override
	public Map<String, Object> saveTag(Map<String, Object> map) {
		Map<String,Object> obj = null;
		final int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String)map.get("oldnbr")).intValue() : -1;
		ApplicationContext appctx = this.getApplicationContext();
		Tag tagobj;
		if(oldnbr == -1){
			tagobj = (Tag)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).newInstance(appctx);
		}else{
			tagobj = (Tag)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readByNumber(appctx, oldnbr);
		}
		if(tagobj != null){
			int nbr;
			try{nbr = Integer.valueOf((String)map.get("number"));}catch(NumberFormatException exc){nbr = 0;}
			tagobj.setNumber(nbr);
			tagobj.setName((String)map.get("name"));
			tagobj.setDescription((String)map.get("description"));
			if(map.get("image") != null){
				if("-1".equals(map.get("image"))){
					tagobj.setImage(null);
				}else{
					tagobj.setImage((String)map.get("image"));
				}
			}
			tagobj.setActive("true".equals(map.get("active")));
			TagCategory cat;
			try {
				cat = (TagCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readByNumber(appctx, Integer.valueOf((String)map.get("tagcategory")));
				((TagImpl)tagobj).setCategory(cat);
			}catch(NumberFormatException exc){this.closeApplicationContext(appctx);return obj;}catch(NullPointerException exc){this.closeApplicationContext(appctx);return obj;}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).save(appctx, tagobj);
			obj = this.mapTag(tagobj);
			appctx.getPersistencySession().commitTransaction();
		}
		this.closeApplicationContext(appctx);
		return obj;
	}

	@Override
	public boolean deleteTag(int nbr) {
		ApplicationContext appctx = this.getApplicationContext();
		try {
			Tag obj = (Tag)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readByNumber(appctx, nbr);
			if(obj == null){
				return true;
			}
			List<Integer> matches = new ArrayList<Integer>();
			if(matches.isEmpty() == false){
				return false;
			}else{
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).delete(appctx, obj);
				appctx.getPersistencySession().commitTransaction();
			}
		}finally{
			this.closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public Map<String, Object> getDocumentTemplate(int nbr) {
		if(this.isLoggedIn() == false)
			return null;
		ApplicationContext appctx = this.getApplicationContext();
		DocumentTemplate obj = (DocumentTemplate)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = this.mapDocumentTemplate(obj);
		this.closeApplicationContext(appctx);
		return map;
	}

	@Override
	public List<Map<String, Object>> getDocumentTemplates() {
		if(this.isLoggedIn() == false)
			return null;
		ApplicationContext appctx = this.getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		@SuppressWarnings("unchecked")
		DocumentTemplate[] objs = (DocumentTemplate[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao")).readAll(appctx, null);;
		Map<String,Object> map;
		for(DocumentTemplate obj : objs) {
			map = this.mapDocumentTemplate(obj);
			list.add(map);
		}
		this.closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@Override
	public List<Map<String, Object>> getDocumentTemplates(String q) {
		if(this.isLoggedIn() == false)
			return null;
		ApplicationContext appctx = this.getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		@SuppressWarnings("unchecked")
		List <Integer> matches = new ArrayList<Integer>();
		DocumentTemplate[] objs = (DocumentTemplate[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao")).readAll(appctx, null);;
		Map<String,Object> map;
		for(DocumentTemplate obj : objs) {
			if(matches.contains(obj.getId())){
				map = this.mapDocumentTemplate(obj);
				list.add(map);
			}
		}
		this.closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public int isDocumentTemplateNumberAvailable(int number) {
		if(this.isLoggedIn() == false)
			return 0;
		int proposedNumber = number;
		ApplicationContext appctx = this.getApplicationContext();
		DocumentTemplate obj = (DocumentTemplate)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao")).readByNumber(appctx, number);
		if(obj != null || number == 0){
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao")).getNextAvailableNumber(appctx);
		}
		this.closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public boolean isDocumentTemplateNameAvailable(String name, int nbr) {
		if(this.isLoggedIn() == false)
			return false;
		ApplicationContext appctx = this.getApplicationContext();
		DocumentTemplate obj = (DocumentTemplate)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao")).readByName(appctx, name);		
		this.closeApplicationContext(appctx);
		return obj == null || obj.getNumber() == nbr;
	}
	
	private Map<String, Object> mapDocumentTemplate(DocumentTemplate obj) {
		Map<String,Object> map = new HashMap<String,Object>();
		if(obj != null){
			map.put("number", String.valueOf(obj.getNumber()));
			map.put("name", obj.getName());
			map.put("description", obj.getDescription());
			map.put("active", obj.isActive() ? "true" : "false");
			if(obj.getImage() != null){
				map.put("image", obj.getImage());
			}
			map.put("pagewidth", String.valueOf(obj.getPageWidth()));
			map.put("pageheight", String.valueOf(obj.getPageHeight()));
			map.put("margintop", String.valueOf(obj.getMarginTop()));
			map.put("marginbottom", String.valueOf(obj.getMarginBottom()));
			map.put("marginright", String.valueOf(obj.getMarginRight()));
			map.put("marginleft", String.valueOf(obj.getMarginLeft()));
			map.put("headerfirstpage", obj.printFirstPageHeader() ? "true" : "false");
			map.put("footerlastpage", obj.printLastPageFooter() ? "true" : "false");
		}
		return map;
	}

	@Override
	public Map<String, Object> makeNewDocumentTemplate() {
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("number", String.valueOf(-1));
		map.put("proposedNumber", String.valueOf(this.isDocumentTemplateNumberAvailable(0)));
		map.put("active", "true");
		return map;
	}

	@Override
	public Map<String, Object> saveDocumentTemplate(Map<String, Object> map) {
		Map<String,Object> obj = null;
		final int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String)map.get("oldnbr")).intValue() : -1;
		ApplicationContext appctx = this.getApplicationContext();
		DocumentTemplate tagobj;
		if(oldnbr == -1){
			tagobj = (DocumentTemplate)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao")).newInstance(appctx);
		}else{
			tagobj = (DocumentTemplate)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao")).readByNumber(appctx, oldnbr);
		}
		if(tagobj != null){
			int nbr;
			try{nbr = Integer.valueOf((String)map.get("number"));}catch(NumberFormatException exc){nbr = 0;}
			tagobj.setNumber(nbr);
			tagobj.setName((String)map.get("name"));
			tagobj.setDescription((String)map.get("description"));
			if(map.get("image") != null){
				if("-1".equals(map.get("image"))){
					tagobj.setImage(null);
				}else{
					tagobj.setImage((String)map.get("image"));
				}
			}
			tagobj.setActive("true".equals(map.get("active")));
			int pageWidth;
			try {
				pageWidth = Integer.valueOf((String)map.get("pagewidth"));
			}catch(NumberFormatException exc){pageWidth = 0;}
			tagobj.setPageWidth(pageWidth);
			int pageHeight;
			try {
				pageHeight = Integer.valueOf((String)map.get("pageheight"));
			}catch(NumberFormatException exc){pageHeight = 0;}
			tagobj.setPageHeight(pageHeight);
			int marginTop;
			try {
				marginTop = Integer.valueOf((String)map.get("margintop"));
			}catch(NumberFormatException exc){marginTop = 0;}
			tagobj.setMarginTop(marginTop);
			int marginRight;
			try {
				marginRight = Integer.valueOf((String)map.get("marginright"));
			}catch(NumberFormatException exc){marginRight = 0;}
			tagobj.setMarginRight(marginRight);
			int marginBottom;
			try {
				marginBottom = Integer.valueOf((String)map.get("marginbottom"));
			}catch(NumberFormatException exc){marginBottom = 0;}
			tagobj.setMarginBottom(marginBottom);
			int marginLeft;
			try {
				marginLeft = Integer.valueOf((String)map.get("marginleft"));
			}catch(NumberFormatException exc){marginLeft = 0;}
			tagobj.setMarginLeft(marginLeft);
			tagobj.setPrintFirstPageHeader("true".equals(map.get("headerfirstpage")));
			tagobj.setPrintLastPageFooter("true".equals(map.get("footerlastpage")));
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao")).save(appctx, tagobj);
			obj = this.mapDocumentTemplate(tagobj);
			appctx.getPersistencySession().commitTransaction();
		}
		this.closeApplicationContext(appctx);
		return obj;
	}

	@Override
	public boolean deleteDocumentTemplate(int nbr) {
		ApplicationContext appctx = this.getApplicationContext();
		try {
			DocumentTemplate obj = (DocumentTemplate)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao")).readByNumber(appctx, nbr);
			if(obj == null){
				return true;
			}
			List<Integer> matches = new ArrayList<Integer>();
			if(matches.isEmpty() == false){
				return false;
			}else{
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao")).delete(appctx, obj);
				appctx.getPersistencySession().commitTransaction();
			}
		}finally{
			this.closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public Map<String, Object> getQuickViewData(final String reportType, final String tableNumberParam, final Date dateFrom, final Date dateUntil, final String waiterString) {
		ApplicationContext appctx = this.getApplicationContext();
		final Map<String,Object> data = new HashMap<String,Object>();
		data.put("organization.number", String.valueOf(appctx.getOrganization().getNumber()));
		data.put("organization.name", appctx.getOrganization().getName());
		data.put("timespan", TimeSpanTool.getInstance().getDateString(appctx, dateFrom, dateUntil));
		Waiter waiter = null;
		if(null != waiterString){
			try {
				waiter = (Waiter)WaiterDao.getInstance().readByNumber(appctx, Integer.valueOf(waiterString).intValue());
			} catch (NumberFormatException exc){
				exc.printStackTrace();
			}
		}
		final Map<String,String> queryParams = new HashMap<String,String>();
		queryParams.put("LIMIT", "150");
		long start = System.currentTimeMillis();
		if(reportType == null || "finance".equals(reportType)){
			data.put("finance", FinanceReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null));
		}
		if(reportType == null || "waiter".equals(reportType)){
			data.put("waiter", WaiterReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null));
		}
		if(reportType == null || "category".equals(reportType)){
			data.put("category", CategoryReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null));
		}
		if(reportType == null || "opentable".equals(reportType)){
			data.put("opentable", this.gatherOpenTableReport(appctx, dateFrom, dateUntil, waiter, queryParams));
		}
		if(reportType == null || "site".equals(reportType)){
			data.put("site", SiteReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null));
		}
		if(reportType == null || "article".equals(reportType)){
			data.put("article", ArticleReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null));
		}
		if(reportType == null || "journal".equals(reportType)){
			data.put("journal", JournalReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null));
		}
		if(tableNumberParam != null){
			data.put("tableNumber", tableNumberParam);
			data.put("table", OpenTableReportDataSource.getInstance().getOpenTableData(appctx, tableNumberParam));
		}
		long stop = System.currentTimeMillis();
		System.out.println("QUICKVIEW TOTAL: "+ (stop-start)+"ms");
		this.closeApplicationContext(appctx);
		return data;
	}
	
	private List<Dataset> gatherOpenTableReport(final ApplicationContext appctx, final Date dateFrom, final Date dateUntil, final Waiter waiter, Map<String,String> queryParams){
		List<Dataset> result = OpenTableReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null);
		if(dateFrom == null){
			try {Collections.sort(result, new TableComparator());}catch(IllegalArgumentException e){}
		}
		return result;
	}

	@Override
	public Map<String, Object> getMecCodeGroup(int nbr) {
		if(this.isLoggedIn() == false)
			return null;
		ApplicationContext appctx = this.getApplicationContext();
		MecCodeGroup obj = (MecCodeGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeGroupDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = this.mapMecCodeGroup(obj);
		this.closeApplicationContext(appctx);
		return map;
	}

}
