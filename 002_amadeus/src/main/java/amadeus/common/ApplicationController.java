package amadeus.common;

import amadeus.common.dao.OrganizationDao;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.common.exceptions.AmadeusRuntimeException;
import amadeus.i18n.Language;
import amadeus.permissions.User;
import amadeus.permissions.mgr.UserManager;
import amadeus.persistency.PersistencyManagerV2;
import amadeus.persistency.PersistencySessionV2;
import amadeus.tools.AmadeusEasyLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Process-wide singleton created in the static initializer. Loading this class therefore also sets
 * the default locale and loads the Mediator class.
 */
public final class ApplicationController {

	private static ApplicationController instance;
	
	static {
	    // This runs before the instance is built, so all locale-dependent formatting from here on
	    // uses English.
	    Locale.setDefault(Locale.ENGLISH);
	    
	    //	load the Mediator class so that its static initialization runs
	    try{
	        // Any failure here, including a missing class, is swallowed, and the controller is
	        // still created.
	        Class.forName("amadeus.mediator.Mediator");
	    }
	    catch(Exception e){
	    }
	    
	    
	    // The instance is created last, after the locale and Mediator steps. Once the class is
	    // loaded, getInstance never returns null.
	    instance = new ApplicationController();
	}
	
	private ApplicationController(){
	    
	    initialize();
	}
	
	public static ApplicationController getInstance(){
	    return instance;
	}
    
    /**
     * Throwing and catching an exception is how the current call stack gets printed. Nothing
     * propagates to the caller.
     */
    public void debug(String message, boolean withStackTrace){
        System.out.println(message);
        if(withStackTrace){
            try{
                throw new AmadeusRuntimeException("debug");
            }
            catch(AmadeusRuntimeException exc){
                exc.printStackTrace();
            }
        }
    }
    
    public void debug(String message){
        debug(message, false);
    }
    
    /**
     * With parameters, the message is a MessageFormat pattern: "Org {0}" with {42} prints "Org
     * 42". Without parameters it is printed verbatim, so braces and apostrophes stay as written.
     */
    public void debug(String message, Object[] params){
        if(params == null || params.length == 0){
            debug(message);
        }
        else{
            debug(MessageFormat.format(message, params));
        }
    }
    
    public void debug(String message, Object[] params, boolean withStackTrace){
        if(params == null || params.length == 0){
            debug(message, withStackTrace);
        }
        else{
            debug(MessageFormat.format(message, params), withStackTrace);
        }
    }
	
	private Properties configuration = new Properties();
	
	/**
	 * Holds all necessary configuration values
	 * @return All configurations
	 */
	private Properties getConfiguration(){
		return configuration;
	}
	
	/**
	 * Creates the amadeus configuration with defaults.
	 * That means: configuration uri, ...
	 */	
	public void initialize(){
		// Resets the configuration to a single default entry, "appcfg" -> "./amadeus.properties".
		getConfiguration().clear();
		getConfiguration().put("appcfg", "./" + CONFIG_APPLICATION_FILE);
	}
	
	/**
	 * Replaces the whole configuration object instead of merging, so the "appcfg" default is gone
	 * unless the caller includes it.
	 */
	public void initialize(Properties configuration){
	    this.configuration = configuration;
	}
	
	private static final String MASTER_PERSISTENCE_UNIT = "amadeus";
	private static final String CONFIG_APPLICATION 		= "application";
	private static final String CONFIG_APPLICATION_FILE	= "amadeus.properties";
	
	/**
	 * This creates an application context. Note: User information must be set separately.
	 * 
	 * @param sessionData a <code>Properties</code> object containing the session parameters.
	 */
	public ApplicationContext createApplicationContext(final Properties sessionData){
	    // A null sessionData yields an empty context with no organization, session, id or
	    // language.
	    final AmadeusApplicationContext appctx = new AmadeusApplicationContext();
	    if(sessionData != null){
	        initializeApplicationContext(appctx, sessionData);
	    }
	    return appctx;
	}
	
	/**
	 * Expects an AmadeusApplicationContext; any other ApplicationContext implementation fails with
	 * ClassCastException. Only keys present in sessionData are applied, and the others keep their
	 * previous values.
	 */
	public void initializeApplicationContext(final ApplicationContext appctx, final Properties sessionData){
	    
	    if(sessionData != null && sessionData.containsKey("org_id") == true){
	        Organization organization = null;
	        if(appctx.getPersistencySession() != null){
	            // Closes any session the context already holds, so re-initialising a context does
	            // not leave the previous one open.
	            getInstance().closeApplicationContext(appctx);
	        }
	        String orgid = sessionData.getProperty("org_id");
	        
	        if(orgid != null){
		        // A non-numeric org_id throws NumberFormatException. For "42", organization 42 is
		        // read and a session is opened on its PU name.
		        int orgId = Integer.parseInt(orgid);
		        //read organization via OrganizationDao
		        organization = (Organization)OrganizationDao.getInstance().read(appctx, orgId);
		        
		        // If no organization is found, the old session has already been closed and no new
		        // one is opened.
		        if(organization != null){
		            ((AmadeusApplicationContext)appctx).setOrganization(organization);
		            //open persistency session and save it into the application context
		            ((AmadeusApplicationContext)appctx).setPersistencySession(PersistencyManagerV2.getInstance().openPersistencySession(
			           organization.getPuName()));
		        }
	        }
	    }
	    
	    //Set session id from session data
	    if(sessionData != null && sessionData.containsKey("sid") == true){
	        String sessionId =  sessionData.getProperty("sid");
	        ((AmadeusApplicationContext)appctx).setSessionId(sessionId);
	    }
	    
	    //Set language from session data
	    if(sessionData != null && sessionData.containsKey("lang") == true){
	        ((AmadeusApplicationContext)appctx).setLanguage(Language.fromString(sessionData.getProperty("lang")));
	    }
	}
	
	/**
	 * Allows the access on the master persistence Unit.
	 * @return The persistency session of the master persistency unit "amadeus" 
	 */
	public PersistencySessionV2 getMasterPersistencySession(){
	    // Each call opens a new session; pair it with closeMasterPersistencySession.
	    return PersistencyManagerV2.getInstance().openPersistencySession(MASTER_PERSISTENCE_UNIT);
	}
	
	/**
	 * This method closes the underlying persistency which has been used to read data from the
	 * master persistency unit.
	 */
	public void closeMasterPersistencySession(PersistencySessionV2 session){
	    PersistencyManagerV2.getInstance().closePersistencySession(session);
	}
	
	/**
	 * Allows the access on every persistence Unit denoted by the Parameter <code>persistencsUnitName</code>.
	 * @param persistencsUnitName The unique identification of the persistency unit you want to access
	 * @return The persistency session of the given persistency unit
	 */
	public PersistencySessionV2 getPersistencySession(final String persistencsUnitName){
	    // Each call opens a new session; pair it with closePersistencySession.
	    return PersistencyManagerV2.getInstance().openPersistencySession(persistencsUnitName);
	}
	
	/**
	 * This method closes the underlying persistency session to a specific PU.
	 */
	public void closePersistencySession(PersistencySessionV2 session){
	    PersistencyManagerV2.getInstance().closePersistencySession(session);
	}
	
	/**
	 * Looks up the user by username and checks the password. On success the user
	 * is set into the application context.
	 * @return true if user is found and the password matches, false if not
	 */
	public boolean login(final ApplicationContext appctx, final String username, final String password){
	    
	    // Null or empty passwords return false before any user lookup.
	    if(password != null && !("".equals(password))){
		    // Throws AmadeusConfigurationException if "UserManager" has no entry in
		    // amadeus.properties.
		    final UserManager umngr = (UserManager)getBusinessService(appctx, "UserManager");
		    
		    final User user = umngr.getUserForUsername(appctx, username);
		    if(user != null && passwordMatches(password, user.getPassword())){
		        ((AmadeusApplicationContext)appctx).setUser(user);
		        return true;
		    }
	    }
	    return false;
	}
	
	/**
	 * supplied is never null here because login checks it first. A user whose stored password is
	 * null never matches.
	 */
	private static boolean passwordMatches(final String supplied, final String stored){
	    if(stored == null){
	        return false;
	    }
	    return MessageDigest.isEqual(supplied.getBytes(StandardCharsets.UTF_8), stored.getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * The reference is cleared even when no session was open, so a second call closes nothing.
	 */
	public void closeApplicationContext(final ApplicationContext appctx) {
	    if(appctx.getPersistencySession() != null){
	        PersistencyManagerV2.getInstance().closePersistencySession(appctx.getPersistencySession());
	    }
	    ((AmadeusApplicationContext)appctx).setPersistencySession(null);
	}
	
	/**
	 * This method treats the parameter <code>name</code> as unique identifier. The registered
	 * classes are taken from the configuration and obtained through their static
	 * <code>getInstance()</code> method.
	 * @param name
	 * @return the configured business service
	 */
	public BusinessService getBusinessService(final ApplicationContext appctx, final String name){
	    // The application config maps a service name to a class name, e.g. "UserManager" -> the
	    // implementing class. That class's static no-argument getInstance() supplies the object.
	    final String serviceClassName = getApplicationConfig(appctx).getProperty(name);
	    if(serviceClassName != null && !"".equals(serviceClassName)){
		    try{
		        Class<?> serviceClass = Class.forName(serviceClassName);
		        if(serviceClass == null){
		            throw new AmadeusConfigurationException("getBusinessService: " + serviceClassName + " could not be loaded.");
		        }
		        Method getInstance = serviceClass.getMethod("getInstance");
		        if(getInstance == null){
		            throw new AmadeusConfigurationException("getBusinessService: " + serviceClassName + " has no method getInstance().");
		        }
		        // Static invocation needs a null target. The cast sits outside the caught
		        // exceptions, so a getInstance() returning a non-BusinessService surfaces as
		        // ClassCastException.
		        BusinessService service = (BusinessService)getInstance.invoke(null, (Object[])null);
		        return service;
		    }
		    catch(SecurityException e){
		        // Every reflective failure is rethrown as AmadeusConfigurationException, keeping
		        // the original exception as its cause.
		        throw new AmadeusConfigurationException("getBusinessService: Exception occured: " + e.getMessage(), e);
		    }
		    catch(NoSuchMethodException e){
		        throw new AmadeusConfigurationException("getBusinessService: Exception occured: " + e.getMessage(), e);
		    }
		    catch(ClassNotFoundException e){
		        throw new AmadeusConfigurationException("getBusinessService: Exception occured: " + e.getMessage(), e);
		    }
		    catch(IllegalArgumentException e){
		        throw new AmadeusConfigurationException("getBusinessService: Exception occured: " + e.getMessage(), e);
		    }
		    catch(IllegalAccessException e){
		        throw new AmadeusConfigurationException("getBusinessService: Exception occured: " + e.getMessage(), e);
		    }
		    catch(InvocationTargetException e){
		        throw new AmadeusConfigurationException("getBusinessService: Exception occured: " + e.getMessage(), e);
		    }
	    }
	    else{
	        // A missing or empty entry is treated as a configuration error and never produces a
	        // null return.
	        throw new AmadeusConfigurationException("getBusinessService: " + name + " is not configured.");
	    }
	}
	
	public EasyLogger getEasyLogger(){
	    return AmadeusEasyLogger.getInstance();
	}
	
	/**
	 * Caches loaded Properties by name: "application" holds the main config, and other entries use
	 * the name passed to getProperties.
	 */
	private final Map<String, Properties> registry = new Hashtable<String, Properties>();
	
	private Map<String, Properties> getRegistry(){
		return registry;
	}
	
	/**
	 * Loads the initial configuration Properties file and saves it into the registry.
	 * @return The amadeus main configuration properties
	 */
	private Properties getApplicationConfig(ApplicationContext appctx){
		// The config is loaded once. The result is cached and never reloaded, even when it is an
		// empty Properties after a failed load.
		if(!getRegistry().containsKey(CONFIG_APPLICATION)){
		    Properties props = new Properties();
		    FileInputStream fis = null;
		    try{
		        // First reads the resource through its URL path. A missing resource gives a
		        // NullPointerException, and a path the file system cannot open (e.g. inside a jar)
		        // gives FileNotFoundException. Both fall back to the class-loader stream.
		        fis = new FileInputStream(Thread.currentThread().getContextClassLoader().getResource(CONFIG_APPLICATION_FILE).getPath());
		        props.load(fis);
		    }
		    catch(FileNotFoundException exc){
		        try {
                    props.load(getClass().getClassLoader().getResourceAsStream(CONFIG_APPLICATION_FILE));
                }
                catch(IOException iexc) {
                    // Failures are only logged, and the caller gets whatever was loaded.
                    getEasyLogger().fatal(iexc, appctx.getOrganization());
                }
		    }
            catch(IOException exc){
                try {
                    props.load(getClass().getClassLoader().getResourceAsStream(CONFIG_APPLICATION_FILE));
                }
                catch(IOException iexc) {
                    getEasyLogger().fatal(iexc, appctx.getOrganization());
                }
            }
            catch(NullPointerException exc){
                try {
                    props.load(getClass().getClassLoader().getResourceAsStream(CONFIG_APPLICATION_FILE));
                }
                catch(IOException iexc) {
                    getEasyLogger().fatal(iexc, appctx.getOrganization());
                }
            }
		    finally{
		        if(fis != null){
		            try{
		                fis.close();
		            }
		            catch(IOException exc){
		                exc.printStackTrace();
		            }
		        }
		    }
		    // Hashtable synchronizes put and get individually, but not the check-then-load.
		    // Concurrent first calls may each load the file, and the last put wins.
		    getRegistry().put(CONFIG_APPLICATION, props);
		}
		return getRegistry().get(CONFIG_APPLICATION);
	}
	
	/**
	 * Loads the properties file configured under <code>propertiesName</code> and caches it in the registry.
	 * @param appctx
	 * @param propertiesName
	 * @return the loaded properties
	 */
	public Properties getProperties(ApplicationContext appctx, String propertiesName){
		if(
			!getRegistry().containsKey(propertiesName) ||
			getApplicationConfig(appctx).contains(propertiesName)
		){
			// The config value is a file path, opened relative to the working directory unless it
			// is absolute.
			String fileName = getApplicationConfig(appctx).getProperty(propertiesName);
			Properties props = new Properties();
			FileInputStream fis = null;
			try{
				fis = new FileInputStream(fileName);
				props.load(fis);
				fis.close();
			}
			catch(FileNotFoundException exc){
			    // Read errors are only logged, and empty or partial properties are still cached.
			    getEasyLogger().fatal(exc, appctx.getOrganization());
			}
			catch(IOException exc){
			    getEasyLogger().fatal(exc, appctx.getOrganization());
			}
			finally{
			    if(fis != null){
			        try{
			            fis.close();
			        }
			        catch(IOException exc){
			            exc.printStackTrace();
			        }
			    }
			}
			getRegistry().put(propertiesName, props);
		}
		return getRegistry().get(propertiesName);
	}
	
	/**
	 * @param propertiesFile : the properties file with its path
	 * @return the loaded properties
	 */
	public Properties getProperties(String propertiesFile) {
		Properties props = new Properties();
		InputStream is= null;
		try {
			// A leading '/' or '\\' means a file-system path; anything else is a class-path
			// resource. An empty name throws StringIndexOutOfBoundsException.
			if (propertiesFile.charAt(0) == '/' || propertiesFile.charAt(0) == '\\') {
				// absolute path
				File f = new File(propertiesFile);
				is = new FileInputStream(f);
			}
			else {
				is = getClass().getClassLoader().getResourceAsStream(propertiesFile);
			}
			if(is == null){
				// A missing class-path resource ends here with an unchecked exception.
				throw new AmadeusConfigurationException("Properties File " + propertiesFile + " not found!");
			}
			props.load(is);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return props;
	}
	
	/**
	 * True only on machines where this exact directory exists; no configuration affects it.
	 */
	public boolean isDebug(){
	    File f = new File("/amadeus/core-services/code/trunk");
	    return f.exists() && f.isDirectory();
	}
}
