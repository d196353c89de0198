/*
 * Supplies the persistence layer with the entity classes of the core services: organizations,
 * master data, help texts, news, users and permissions, equipment and connection types, licensing,
 * and ACF. The single instance is built when the class is initialized. The inherited
 * AbstractClassProvider constructor then registers it with PersistencyManagerV2 at that moment. As
 * a result, initializing this class is what adds these entities to that manager.
 */
package amadeus.persistency;

import amadeus.authentication.impl.GlobalAcfConnectionImpl;
import amadeus.authentication.impl.GlobalAcfImpl;
import amadeus.authentication.impl.GlobalUserImpl;
import amadeus.common.impl.MasterDataParameterImpl;
import amadeus.common.impl.OrganizationImpl;
import amadeus.common.impl.OrganizationProxy;
import amadeus.helpsystem.impl.HelpTextImpl;
import amadeus.licensing.impl.LicenceModuleImpl;
import amadeus.news.impl.NewsImpl;
import amadeus.permissions.impl.GroupImpl;
import amadeus.permissions.impl.ObjectPermissionRuleImpl;
import amadeus.permissions.impl.ObjectPermissionSubjectImpl;
import amadeus.permissions.impl.PermissionImpl;
import amadeus.permissions.impl.ServiceActionImpl;
import amadeus.permissions.impl.ServiceActionsForRulesImpl;
import amadeus.permissions.impl.ServicePermissionRuleImpl;
import amadeus.permissions.impl.ServicePermissionSubjectImpl;
import amadeus.permissions.impl.UserImpl;
import amadeus.types.peripheralequipment.impl.PeripheralEquipmentTypeImpl;
import amadeus.types.printer.impl.PrinterTypeImpl;
import amadeus.types.strategies.impl.ConnectionStrategyImpl;
import amadeus.types.terminal.impl.TerminalTypeImpl;

import java.util.Arrays;
import java.util.List;

public final class CoreServiceClassProvider extends AbstractClassProvider {
	/**
	 * Building the instance eagerly here is what triggers registration, and the private
	 * constructor keeps it the only instance.
	 */
	private static ClassProvider instance = new CoreServiceClassProvider();

	private CoreServiceClassProvider() {
	}
	
	public static ClassProvider getInstance(){
		return instance;
	}
	
	@Override
	public List<Class> getAnnotatedClasses() {
		// A new array is built on each call, and the list keeps the order written here.
		Class[] classes = new Class[]{
			OrganizationImpl.class,
			OrganizationProxy.class, 
			MasterDataParameterImpl.class, 
			HelpTextImpl.class,
			NewsImpl.class,
			GroupImpl.class,
			UserImpl.class,
			PermissionImpl.class,
			ServicePermissionRuleImpl.class,
			ObjectPermissionRuleImpl.class,
			ServiceActionsForRulesImpl.class,
			ServiceActionImpl.class,
			ServicePermissionSubjectImpl.class,
			ObjectPermissionSubjectImpl.class,
			PeripheralEquipmentTypeImpl.class,
			PrinterTypeImpl.class,
			TerminalTypeImpl.class,
			ConnectionStrategyImpl.class,
			LicenceModuleImpl.class,
			
			// ACF
			GlobalAcfImpl.class,
			GlobalAcfConnectionImpl.class,
			GlobalUserImpl.class 
		};
		// Arrays.asList returns a fixed-size list backed by the array, so callers cannot add or
		// remove classes from it.
		return Arrays.asList(classes);
	}
}
