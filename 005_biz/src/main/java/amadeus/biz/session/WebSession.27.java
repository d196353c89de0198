package amadeus.biz.session;

import amadeus.biz.interpreter.serverdevice.BankettProfi;
import amadeus.biz.interpreter.serverdevice.GastroBook;
import amadeus.biz.interpreter.serverdevice.ServerProviderResult;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.booking.CancellationReason;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.dao.PeripheralEquipmentDeviceDao;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.VirtualDocument;
import amadeus.branch.documents.types.DocumentType;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.types.peripheralequipment.SoftwareInterfaceType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

	@Override
	public String startbankettmanuell( String _nr, String _url, String _user, String _password ) {
		ApplicationContext appctx = getApplicationContext();

		try {

			int number;
			try {
				number = new Integer( _nr.trim() );
			} catch (NumberFormatException e) {
				return "Nummer falsch";
			}

			PeripheralEquipmentDevice dev = (PeripheralEquipmentDevice) PeripheralEquipmentDeviceDao.getInstance().readByNumber( appctx, number);

			if (dev == null) {
				return "Schnittstelle nicht gefunden ( Nummer falsch ? )";
			}

			if ( dev.getPeripheralEquipmentType().getSoftwareInterfaceType() != SoftwareInterfaceType.BANKETT ) {
				return "Type muss Bankett sein !";
			}

			if ( StringUtils.trimToNull( _url ) == null || StringUtils.trimToNull( _url ) == null ) {
				return "Bankett-Url und Url muss gesetzt sein!";
			}
		
			Map<String, Object> params = new HashMap<String, Object>();
			params.put( "url", _url);
			params.put( "username", _user);
			params.put( "password", _password);
		
			ServerProviderResult ret = BankettProfi.getInstance().testConnection( appctx, dev, params );
			if ( ret != null && ret.isSuccess() ) {
				return "Update wurde durchgeführt " + ( ret.getMessage() != null ? ret.getMessage() : "" );
			}
			else {
				if ( ret != null )
					System.out.println( ret.getMessage() );
				return ret!=null&&ret.getMessage()!=null ? ret.getMessage() : "Fehler"; 
			}
		} finally {
			closeApplicationContext( appctx );
		}
	   }

	@Override
	public String testBankett( String _nr, String _url, String _user, String _password ) 
	{
		ApplicationContext appctx = getApplicationContext();

		try {
			int number;
			try {
				number = new Integer( _nr.trim() );
			} catch (NumberFormatException e) {
				return "Nummer falsch";
			}

			PeripheralEquipmentDevice dev = (PeripheralEquipmentDevice) PeripheralEquipmentDeviceDao.getInstance().readByNumber( appctx, number);

			if (dev == null) {
				return "Schnittstelle nicht gefunden ( Nummer falsch ? )";
			}

			if ( dev.getPeripheralEquipmentType().getSoftwareInterfaceType() != SoftwareInterfaceType.BANKETT ) {
				return "Type muss Bankett sein !";
			}

			if ( StringUtils.trimToNull( _url ) == null || StringUtils.trimToNull( _url ) == null ) {
				return "Bankett-Url und Url muss gesetzt sein!";
			}
		
			Map<String, Object> params = new HashMap<String, Object>();
			params.put( "url", _url);
			params.put( "username", _user);
			params.put( "password", _password);
		
			ServerProviderResult ret = BankettProfi.getInstance().testConnection( appctx, dev, params );
			if ( ret != null && ret.isSuccess() ) {
				return "Update wurde durchgeführt " + ( ret.getMessage() != null ? ret.getMessage() : "" );
			}
			else {
				if ( ret != null )
					System.out.println( ret.getMessage() );
				return ret!=null&&ret.getMessage()!=null ? ret.getMessage() : "Fehler"; 
			}
		} finally {
			closeApplicationContext( appctx );
		}
	}

	

	@Override
	public String executeManuellGastrobook( String _nr, String _url, String _laden ) {
		ApplicationContext appctx = getApplicationContext();

		try {
			int number;
			try {
				number = new Integer( _nr.trim() );
			} catch (NumberFormatException e) {
				return "Nummer falsch";
			}

			PeripheralEquipmentDevice dev = (PeripheralEquipmentDevice) PeripheralEquipmentDeviceDao.getInstance().readByNumber( appctx, number);

			if (dev == null) {
				return "Schnittstelle nicht gefunden ( Nummer falsch ? )";
			}

			if ( dev.getPeripheralEquipmentType().getSoftwareInterfaceType() != SoftwareInterfaceType.BOOK ) {
				return "Type muss GastroBook sein !";
			}

			if ( StringUtils.trimToNull( _url ) == null || StringUtils.trimToNull( _laden ) == null ) {
				return "Book-Url und Ladennummer muss gesetzt sein!";
			}
		
			Map<String, Object> params = new HashMap<String, Object>();
			params.put( "laden", _laden);
			params.put( "bookurl", _url);
		
			ServerProviderResult ret = GastroBook.getInstance().executeManuell( appctx, dev, params );
			if ( ret != null && ret.isSuccess() ) {
				return "Update wurde durchgeführt " + ( ret.getMessage() != null ? ret.getMessage() : "" );
			}
			else {
				if ( ret != null )
					System.out.println( ret.getMessage() );
				return ret!=null&&ret.getMessage()!=null ? ret.getMessage() : "Fehler"; 
			}
		} finally {
			closeApplicationContext( appctx );
		}
	}

	@Override
	public boolean deleteDocument(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			Document doc = (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, nbr);
			if(doc == null)
				return true;

			/*check if document is included in a salesarticle*/
			List<Integer> matches = new ArrayList<Integer>();
			matches = appctx.getPersistencySession().createNativeQuery("SELECT id " +
					"FROM SalesArticlePrices " +
					"WHERE organization_id = :orgId AND (bon1_id = :id OR bon2_id = :id OR bon3_id = :id OR bon4_id = :id OR bon5_id = :id OR course_bon_id = :id)")
					.setParameter("orgId",appctx.getOrganizationId())
					.setParameter("id", doc.getId())
					.list();
			if(!matches.isEmpty()){
				return false;
			}

			List<Integer> docsecs = appctx.getPersistencySession().createNativeQuery(
			        "SELECT DISTINCT(id)" +
			        " FROM DocumentSection" +
			        " WHERE organization_id = :orgId AND document_id = :docId")
			        .setParameter("orgId",appctx.getOrganizationId())
					.setParameter("docId", doc.getId())
					.list();
			StringBuffer sb = new StringBuffer();
			for(Integer docsec : docsecs)
			{
				sb.append("," + docsec);
			}

			if(sb.toString().length() > 0)
			{
				appctx.getPersistencySession().beginTransaction();
				appctx.getPersistencySession().createNativeQuery(
			        "DELETE FROM Formats" +
			        " WHERE organization_id = :orgId AND document_section_id IN (" + sb.toString().substring(1) + ")")
					.setParameter("orgId", appctx.getOrganizationId())
					.executeUpdate();
				appctx.getPersistencySession().commitTransaction();
				appctx.getPersistencySession().flush();
			}

			appctx.getPersistencySession().beginTransaction();
			appctx.getPersistencySession().createNativeQuery(
			        "DELETE FROM DocumentSection" +
			        " WHERE organization_id = :orgId AND document_id = :docId")
					.setParameter("orgId", appctx.getOrganizationId())
					.setParameter("docId", doc.getId())
					.executeUpdate();
			appctx.getPersistencySession().commitTransaction();
			appctx.getPersistencySession().flush();

			appctx.getPersistencySession().beginTransaction();
			appctx.getPersistencySession().createNativeQuery(
			        "DELETE FROM Documents" +
			        " WHERE organization_id = :orgId AND id = :docId")
					.setParameter("orgId", appctx.getOrganizationId())
					.setParameter("docId", doc.getId())
					.executeUpdate();
			appctx.getPersistencySession().commitTransaction();
			appctx.getPersistencySession().flush();
			appctx.getPersistencySession().evict(doc);
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public Map<String, Object> getVirtualDocument(int nbr)
	{

		if ( !isLoggedIn() ) {
        	return null;
		}
		   	
		ApplicationContext appctx = getApplicationContext();
	
		VirtualDocument document = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, nbr);
	
		Map<String, Object> map = this.mapVirtualDocument( document );
		
		closeApplicationContext( appctx );
	
		return map;
	}

	@Override
	public List<Map<String, Object>> getVirtualDocuments(DocumentType type)
	{
		if ( !isLoggedIn() ) {
        	return null;
		}
	
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		ApplicationContext appctx = getApplicationContext();
	
		VirtualDocument[] documents = (VirtualDocument[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readAll(appctx, null);
	
		for(VirtualDocument d : documents) {
			if(d.getDocumentType() == type){
				Map<String, Object> map = mapVirtualDocument(d);
				list.add(map);
			}
		}
	
		closeApplicationContext(appctx);
	
		return list;	
	}


	private Map<String, Object> mapVirtualDocument( VirtualDocument document )
	{
		Map<String, Object> map = new HashMap<String, Object>();
		if ( document != null ) 
		{	
			map.put("number", String.valueOf( document.getNumber() ));
			map.put("name", document.getName());
			map.put("active",document.isActive() ? "true" : "false");
			map.put("description", document.getDescription());
			if(document.getImage() != null)
			   map.put("image", document.getImage());
			map.put("type", document.getDocumentType().name());
			map.put("maplocation", document.getMappingLocation().name());

			if(document.getParams() != null)
			{
				String params = document.getParams();
				String lines[] = params.split("\r\n");
				for(String line : lines)
				{
					String values[] = line.split("=");
					if(values.length > 1)
					{
						if("report.waiter".equals(values[0]))
							map.put("reportwaiter", values[1]);
						else if("report.organization".equals(values[0]))
							map.put("reportorganization", values[1]);
					}
				}
			}
		}
		return map;   	
	}

	@Override
    public List<Map<String, Object>> getVirtualDocuments()
    {
    	if ( !isLoggedIn() ) {
        	return null;
		}
    	
    	ApplicationContext appctx = getApplicationContext();
	    	
    	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    	VirtualDocument[] vdocs = (VirtualDocument[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,"VirtualDocumentDao")).readAll(appctx, null);
    	for (VirtualDocument vdoc : vdocs)
				list.add( this.mapVirtualDocument( vdoc ) );
	
    	closeApplicationContext( appctx );
    	
    	Collections.sort(list, new NameComparator());
		return list;
    }

	@Override
	public List<Map<String, Object>> getVirtualDocuments( String q )
	{
    	if ( !isLoggedIn() ) {
        	return null;
		}
    	
		ApplicationContext appctx = getApplicationContext();
	    	
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery( 
	        	"SELECT virtualdocuments.id " + 
	        	"FROM VirtualDocuments virtualdocuments " + 
	        	"WHERE (LOWER(virtualdocuments.name) LIKE LOWER(:query)) " + 
	        	"AND virtualdocuments.organization_id=:orgId" ).setParameter( "query", q )
	        	.setParameter( "orgId", appctx.getOrganizationId() )
	        	.list();
		
		VirtualDocument[] vdocs = (VirtualDocument[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,"VirtualDocumentDao")).readAll(appctx, null);
		for (VirtualDocument vdoc : vdocs)
		{
			if (matches.contains(vdoc.getId()))
				list.add( this.mapVirtualDocument( vdoc ) );
		}	
		closeApplicationContext( appctx );
    	
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public List<Map<String, Object>> getVirtualDocuments(  DocumentType type, String q )
	{
    	if ( !isLoggedIn() ) {
        	return null;
		}
    	
		ApplicationContext appctx = getApplicationContext();
	    	
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery( 
	        	"SELECT virtualdocuments.id " + 
	        	"FROM VirtualDocuments virtualdocuments " + 
	        	"WHERE (LOWER(virtualdocuments.name) LIKE LOWER(:query)) " + 
	        	"AND virtualdocuments.organization_id=:orgId " + 
	        	"AND virtualdocuments.type = :type" ).setParameter( "query", q )
	        	.setParameter( "orgId", appctx.getOrganizationId() )
	        	.setParameter( "type", type )
	        	.list();
		
		VirtualDocument[] vdocs = (VirtualDocument[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,"VirtualDocumentDao")).readAll(appctx, null);
		for (VirtualDocument vdoc : vdocs)
		{
			if (matches.contains(vdoc.getId()))
				list.add( this.mapVirtualDocument( vdoc ) );
		}	
		closeApplicationContext( appctx );
    	
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
    public int isVirtualDocumentNumberAvailable( int nbr )
    {
    	if ( !isLoggedIn() ) { return 0; }
    	
		int proposedNumber = nbr;
		
    	ApplicationContext appctx = getApplicationContext();
		VirtualDocument vdoc = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,"VirtualDocumentDao")).readByNumber(appctx, nbr);
        
		if (vdoc != null || nbr == 0) 
		{
        	proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,"VirtualDocumentDao")).getNextAvailableNumber(appctx);
        }
           
        closeApplicationContext( appctx );
        return proposedNumber;
    }

    @Override
    public boolean isVirtualDocumentNameAvailable( String name, int nbr )
    {
    	if ( !isLoggedIn() ) { return false; }
    	
    	ApplicationContext appctx = getApplicationContext();
        List<String> matchingNames = new ArrayList<String>();
    	VirtualDocument vdoc = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,"VirtualDocumentDao")).readByName(appctx, name);

    	closeApplicationContext( appctx );
    	//last param is to allow a vdoc to be renamed to its existing name
        return vdoc == null || vdoc.getNumber()==nbr;
    }

    @Override
    public Map<String, Object> makeNewVirtualDocument()
    {
    	Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf( -1 ) );
		response.put("proposedNumber", String.valueOf( this.isVirtualDocumentNumberAvailable( 0 ) ) );
		response.put("active", "true" );
    	return response;    	
    }

    @Override
    public Map<String, Object> saveVirtualDocument( Map<String, Object> vdoc )
    {
    	Map<String, Object> response = null;
		int oldnbr = vdoc.get("oldnbr") != null ? Integer.valueOf( (String) vdoc.get("oldnbr") ) : -1;

		ApplicationContext appctx = getApplicationContext();
    	
		VirtualDocument obj = null;
		if ( oldnbr == -1 ) 
		{
			obj = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,"VirtualDocumentDao")).newInstance(appctx);
		} 
		else 
		{
			obj = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,"VirtualDocumentDao")).readByNumber(appctx, oldnbr);
		}
		if (obj != null) 
		{
	    	int nbr;
	    	try { nbr = Integer.valueOf( (String) vdoc.get("number") ); } 
	    	catch (NumberFormatException exc) { nbr = 0; }

	    	obj.setNumber( nbr );
	    	obj.setName( (String) vdoc.get("name") );
	    	obj.setDescription( (String) vdoc.get("description") );
	    	if(vdoc.get("image") != null) {
	    		if("-1".equals(vdoc.get("image")))
	    			obj.setImage( null );
	    		else
	    			obj.setImage( (String) vdoc.get("image") );
	    	}
	    	obj.setActive( "true".equals( vdoc.get("active") ) );
	    	VirtualDocument.MappingLocation ml = org.apache.commons.lang.StringUtils.trimToNull( (String) vdoc.get("maplocation") ) != null ? VirtualDocument.MappingLocation.valueOf( (String) vdoc.get("maplocation") ) : VirtualDocument.MappingLocation.PROFILE;
	    	obj.setMappingLocation( ml );
	    	DocumentType type = DocumentType.BILL;
	    	type = DocumentType.valueOf( (String) vdoc.get("doctype") );
	    	obj.setDocumentType(type);
	    	if (type == DocumentType.REPORT) {
	    		obj.setParams("report.waiter="+ StringUtils.trimToEmpty( (String)vdoc.get("reportwaiter")) +"\r\n" + "report.organization=" + StringUtils.trimToEmpty((String)vdoc.get("reportorganization")) + "\r\n");
	    	} else {
	    		obj.setParams( null );
	    	}

			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,"VirtualDocumentDao")).save(appctx, obj);
			response = this.mapVirtualDocument( obj );
			appctx.getPersistencySession().commitTransaction();
		}
		closeApplicationContext( appctx );		
		return response;
    }

    @Override
    public boolean deleteVirtualDocument(int nbr)
    {

    	ApplicationContext appctx = getApplicationContext();
		try {
			VirtualDocument vdoc = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,"VirtualDocumentDao")).readByNumber(appctx, nbr);
	
			if(vdoc == null)
				return true;
			
			/*find in SalesArticlePrice*/
			List<Integer> matches = new ArrayList<Integer>();
			matches = appctx.getPersistencySession().createNativeQuery(
			        "SELECT id " +
			        "FROM SalesArticlePrices " +
			        "WHERE organization_id = :orgId AND (vbon1_id = :id OR vbon2_id = :id OR vbon3_id = :id OR vbon4_id = :id OR vbon5_id = :id OR vcourse_bon_id = :id )")
					.setParameter("orgId",appctx.getOrganizationId())
					.setParameter("id", vdoc.getId())
					.list();
			
			if(!matches.isEmpty())
				return false;
	
			/*find in Category*/
			matches = appctx.getPersistencySession().createNativeQuery(
			        "SELECT id " + 
			        "FROM Categories " +
			        "WHERE organization_id = :orgId AND (vbon1_id = :id OR vbon2_id = :id OR vbon3_id = :id OR vbon4_id = :id OR vbon5_id = :id OR vcourse_bon_id = :id)")
					.setParameter("orgId",appctx.getOrganizationId())
			        .setParameter("id", vdoc.getId())
			        .list();
			if(!matches.isEmpty())
				return false;
			
			/*find in Category*/
			matches = appctx.getPersistencySession().createNativeQuery(
	        	"SELECT id " + 
	        	"FROM Categories " +
	        	"WHERE organization_id = :orgId AND (vbon1_id = :id OR vbon2_id = :id OR vbon3_id = :id OR vbon4_id = :id OR vbon5_id = :id)")
				.setParameter("orgId",appctx.getOrganizationId())
				.setParameter("id", vdoc.getId())
	        	.list();
			if(!matches.isEmpty())
				return false;
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,"VirtualDocumentDao")).delete(appctx, vdoc);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
    }

	@Override
	public Map<String, Object> getCancellationReason( int nbr )
	{

    	if ( !isLoggedIn() ) {
        	return null;
		}
	   	
		ApplicationContext appctx = getApplicationContext();

		CancellationReason cancellationreason = (CancellationReason) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CancellationReasonDao")).readByNumber(appctx, nbr);

		Map<String, Object> map = this.mapCancellationReason( cancellationreason );
	
		closeApplicationContext( appctx );

		return map;
	}

	@Override
    public List<Map<String, Object>> getCancellationReasons()
    {
    	
    	if ( !isLoggedIn() ) {
        	return null;
		}
	    	
    	ApplicationContext appctx = getApplicationContext();
	    	
    	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	    	
    	CancellationReason[] cancellationreasons = (CancellationReason[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,"CancellationReasonDao")).readAll(appctx, null);
    	for (CancellationReason cancellationreason : cancellationreasons)
    		list.add( this.mapCancellationReason( cancellationreason ) );

    	closeApplicationContext( appctx );

    	Collections.sort(list, new NameComparator());
		return list;
    }

}
