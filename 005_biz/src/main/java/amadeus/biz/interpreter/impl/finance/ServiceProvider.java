/*
 * Contract for a financial service provider that works on accounts identified by id. It is set up
 * with an id and a peripheral device, and can then check, query and book amounts, run a session
 * command with finance details, validate configuration parameters and test its connection. Setup,
 * booking, execution and connection tests return ServiceProviderResult objects, the checks return
 * booleans, and the balance query returns a Double.
 */
package amadeus.biz.interpreter.impl.finance;

import amadeus.biz.command.Command;
import amadeus.branch.AmadeusSession;
import amadeus.branch.booking.finance.FinanceExtendedInfo;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

import java.util.Map;

/**
 * <p>Access to financial service provider.</p>
 */
public interface ServiceProvider extends BusinessService {
   

   public boolean canProcessInRealTime();
   
   public ServiceProviderResult initialize(ApplicationContext appctx, String id, PeripheralEquipmentDevice pos);


   public boolean isAmountAvailable(ApplicationContext appctx, String accountId, double balance, Map<String, Object> params);	

   public ServiceProviderResult bookAmount(ApplicationContext appctx, String accountId, double balance, Map<String, Object> params);
   
   public boolean canUndo(ApplicationContext appctx, String accountId, Map<String, Object> params);
   
   public Double getAvailableAmount(ApplicationContext appctx, String accountId, Map<String, Object> params);
   
   public ServiceProviderResult execute(ApplicationContext appctx, Command command, AmadeusSession session, FinanceExtendedInfo extendedInfo, Map<String, Object> params);

   public boolean checkParams(Map<String, Object> params, boolean createNewAccount);
   
   public ServiceProviderResult testConnection(Map<String, Object> extendedInfo);

}
