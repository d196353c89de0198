/*
 * Books payments and top-ups against locally stored vouchers and creates new ones. Amount vouchers
 * hold a start amount plus signed transactions, and their current amount is that sum. Article
 * vouchers hold article counts that recorded transactions use up; bookAmount sends them through
 * getPossibleBalace4Aricles, which matches those counts against a table's rows. Callers share
 * state through the params map: "table", "financetype" and "balance" come in, while "value",
 * "error", "transaction" and "availableamount" go out, and setInfoafterBooking needs the
 * "transaction" that bookAmount left there. Creation takes naming, code length and overdraft rules
 * from a VOUCHERLOCAL provider's parameters, then saves the voucher with a QR code.
 */
package amadeus.biz.interpreter.impl.finance.voucher.impl;

import amadeus.biz.command.Command;
import amadeus.biz.interpreter.impl.finance.ServiceProviderResult;
import amadeus.biz.interpreter.impl.finance.ServiceProviderResult.TransactionResult;
import amadeus.biz.interpreter.impl.finance.voucher.VoucherLocalSP;
import amadeus.branch.AmadeusSession;
import amadeus.branch.FinanceType;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.FinancialServiceProviderType;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticleType;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.article.impl.CourseEntry4Vat;
import amadeus.branch.article.impl.CourseManagerImpl;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.finance.FinanceExtendedInfo;
import amadeus.branch.booking.impl.CompressionManagerImpl;
import amadeus.branch.booking.impl.TableDataRefImpl;
import amadeus.branch.dao.VoucherLocalDao;
import amadeus.branch.dao.VoucherTransactionDao;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.voucher.VoucherLocal;
import amadeus.branch.voucher.VoucherTransaction;
import amadeus.branch.voucher.VoucherType;
import amadeus.branch.voucher.impl.VoucherLocalImpl;
import amadeus.branch.voucher.impl.VoucherTransactionImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.tools.MathImpl;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no instance fields, so the shared instance carries no state between calls; per-call data
 * travels through params and the DAOs.
 */
public class VoucherLocalSPImpl extends AbstractVoucher implements VoucherLocalSP {
  /**
   * Created eagerly when the class loads; getInstance hands out this same object.
   */
  private static final VoucherLocalSP instance = new VoucherLocalSPImpl();
  private static final int qr_size = 275;
  
  static final String AB = "0123456789ABCDEFGHJKLMNOPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
  /**
   * Alphabet used instead of AB when the provider's only_numbers parameter is "true".
   */
  static final String NUMERIC = "0123456789";
  /**
   * Key in the provider's params that carries a caller-supplied voucher name; while the key is
   * present, no random name is generated and no given name is checked against precode or length.
   */
  static final String EXT_VOUCHER_NUMBER = "ext";
  /**
   * One SecureRandom shared by all randomString calls.
   */
  static Random rnd = new SecureRandom();
  
  public static VoucherLocalSP getInstance() {
    return instance;
  }
  
  @Override
  public List<String> getVoucherInfo4ArikleVouchers(ApplicationContext appctx, String vouchernumber){
    VoucherLocal v=(VoucherLocal)VoucherLocalDao.getInstance().readByName(appctx, vouchernumber);
    List<String> ret=new ArrayList<String>();
    if(v==null){
      throw new AmadeusConfigurationException("Voucher ist kein ArtikelVoucher");
    }
    if(v.getVoucherType()!=VoucherType.ARTICLE){
      throw new AmadeusConfigurationException("Voucher ist kein ArtikelVoucher");
    }
    Map<Integer, Integer> articles = getAvailableArticles(appctx, v);
    for(Entry<Integer, Integer> article : articles.entrySet()){
      int artnr=article.getKey();
      int count=article.getValue();
     
      SalesArticle sa=(SalesArticle)SalesArticleDao.getInstance().readByNumber(appctx, artnr);
      ret.add(count+" x "+sa.getName());
      
    }
    return ret;
  }
  
  /**
   * Starts from the voucher's article-to-count map and subtracts each recorded transaction's count
   * from its article. An article whose count reaches zero or less is dropped, and transactions for
   * articles not on the voucher are ignored. Example: {12=3} with transactions of 2 and then 1 for
   * article 12 gives {12=1}, then an empty map. With no transactions the voucher's map is returned
   * as is.
   */
  public Map<Integer, Integer> getAvailableArticles(ApplicationContext appctx, VoucherLocal voucher) {
    VoucherTransaction[] trans=VoucherTransactionDao.getInstance().readAll4Voucher(appctx, voucher.getId());
    if((trans==null)||(trans.length==0)){
      return voucher.getArticlesWithCount();
    }
    Map<Integer, Integer> aricles4voucher=voucher.getArticlesWithCount();
    for(VoucherTransaction t : trans){
      Integer count=aricles4voucher.get(t.getArticle().getNumber());
      if(count!=null){
        count=count-t.getCount();
        if(count<=0){
          aricles4voucher.remove(t.getArticle().getNumber());
        }else{
          aricles4voucher.put(t.getArticle().getNumber(), count);
        }
      }
    }
    return aricles4voucher;
  }
  
  /**
   * Works out how much of the requested amount an article voucher can cover from the table's rows,
   * sums it in balance2book and writes it to params "value". With bookit true, each covered row is
   * also saved as a voucher transaction; with bookit false nothing is stored, which is how
   * getAvailableAmount previews the value. Non-article vouchers skip all matching and report the
   * converted zero with SUCCESS.
   */
  private ServiceProviderResult getPossibleBalace4Aricles(ApplicationContext appctx,VoucherLocal voucher,double balance,Map<String, Object> params,boolean bookit){
    TableHeader table=(TableHeader)params.get("table");
    long balance2book=0;
    FinanceType ft = (FinanceType)params.get("financetype");
    
    if(voucher.getVoucherType()==VoucherType.ARTICLE){
      if(table==null){
        params.put("value", 0);
        return new ServiceProviderResult(TransactionResult.FAILURE, "Vouchernummer "+voucher.getName()+" Keine Artikel für diesen Voucher gefunden");
      }
      Map<Integer, Integer> available = getAvailableArticles(appctx, voucher);
      if((available==null)||(available.size()==0)){
        params.put("value", 0);
        return new ServiceProviderResult(TransactionResult.FAILURE, "Vouchernummer "+voucher.getName()+" ArtikelVoucher bereits eingelöst! ");            
      }
      // den Rest zum bezahlen
      long balancelong=MathImpl.getInstance().convert(appctx, balance)*(bookit?-1:1);
      // Each ref pairs a main row with the rows referring to it; only main rows are matched
      // against the voucher counts.
      List<TableDataRefImpl> refs=CompressionManagerImpl.getInstance().getCompressedData4Articles(appctx, table.getData(appctx));
      for(TableDataRefImpl r: refs){
        TableData maind=r.getMainTableData();
        // tenders only ever holds the main row, so the inner loop below runs once per ref.
        List<TableData> tenders=new ArrayList<TableData>();
        tenders.add(0,maind);
        // keine artikel ignoieren  
        if((maind.getArticle()==null)||(maind.getArticle().getId()==0)){
          continue;
        }
        // preisnachlässe werden ignoriert
        boolean skip=false;
        // A row with any referring row that carries a captive-supply finance type counts as
        // discounted. It is skipped and "Rabatt auf <name> " is appended to params "error", so
        // several discounted rows build one message.
        if((r.getRefTableData()!=null)&&(r.getRefTableData().size()>0)){
          for (TableData d : r.getRefTableData()) {
            if (d.getCaptiveSupplyfinanceType() == null) {
              continue;
            }
            skip=true;
            String error = (String)(params.get("error")==null?"":params.get("error"));
            params.put("error", error + "Rabatt auf "+r.getMainTableData().getArticleName()+" ");
            break;
          }
        }
        if(skip){
          continue;
        }
        Map<Integer, CourseEntry4Vat> courseInfos=null;
        boolean isMenu=false;
        if((maind.getArticle()!=null)&&(maind.getArticle().getId()!=0)){
          // For a course compilation, the main row is put in front of its referring rows and the
          // course manager prices the menu; the voucher then covers the menu unit price minus the
          // add-on price per unit instead of the row balance.
          if(maind.getArticle().getType()==SalesArticleType.COURSE_COMPILATION){
            ArrayList<TableData> xy = r.getRefTableData();
            xy.add(0, maind);
            courseInfos=((CourseManagerImpl)CourseManagerImpl.getInstance()).getAddOnPrice4Menu(appctx, maind,xy.toArray(new TableData[xy.size()]));
            isMenu=true;
          }
        }
        for(TableData entry: tenders){
          Integer count=available.get(entry.getArticle().getNumber());
          long punit=0;
          if((count!=null)&&(count!=null)){
            // Voucher count equals row count: if the budget covers the row balance, the whole row
            // is taken and the article is used up.
            if(count==entry.getCount()){
              // buche nun
              if(balancelong>=entry.getBalance()){
                if(isMenu){
                  CourseEntry4Vat maininfo=courseInfos.get(entry.getArticle().getNumber());
                  punit=maininfo.getMenuunitprice()-maininfo.getAddonprice();
                  balancelong=balancelong-punit*entry.getCount();
                  balance2book=balance2book+punit*entry.getCount();
                }else{
                  balancelong=balancelong-entry.getBalance();     
                  balance2book=balance2book+entry.getBalance();     
                }
                // A failed save stops with FAILURE; transactions already saved for earlier rows
                // are not undone here.
                if(bookit){
                  // The booked amount is punit for menus and the row balance otherwise, with the
                  // row's full count.
                  if(!bookArticleTransaction(appctx, voucher, maind.getId(), maind.getTableHeader().getId(), (isMenu?punit:maind.getBalance()), ft,maind.getArticle(), (int)maind.getCount(), table)){
                    return new ServiceProviderResult(TransactionResult.FAILURE, "NOT POSSIBLE");
                  }
                }
                // Removing the article keeps a later row of the same article from matching again
                // in this pass.
                available.remove(entry.getArticle().getNumber());
              }
            }else if(count>entry.getCount()){
              if(balancelong>=entry.getBalance()){
                if(isMenu){
                  CourseEntry4Vat maininfo=courseInfos.get(entry.getArticle().getNumber());
                  punit=maininfo.getMenuunitprice()-maininfo.getAddonprice();
                  balancelong=balancelong-punit*entry.getCount();
                  balance2book=balance2book+punit*entry.getCount();                  
                }else{
                  balancelong=balancelong-entry.getBalance();
                  balance2book=balance2book+entry.getBalance();
                }
                if(bookit){
                  if(!bookArticleTransaction(appctx, voucher, maind.getId(), maind.getTableHeader().getId(), (isMenu?punit:maind.getBalance()), ft,
                      maind.getArticle(), (int)maind.getCount(), table)){
                    return new ServiceProviderResult(TransactionResult.FAILURE, "NOT POSSIBLE");
                  }
                }
                available.put(entry.getArticle().getNumber(), (int)(count-entry.getCount()));
              }
            }else{ // weniger auf dem voucher attribuiert
              if(balancelong>=entry.getPricePerUnit()*count){
                if(isMenu){
                  CourseEntry4Vat maininfo=courseInfos.get(entry.getArticle().getNumber());
                  punit=maininfo.getMenuunitprice()-maininfo.getAddonprice();
                  balancelong=balancelong-punit*count;
                  balance2book=balance2book+punit*count;                  
                }else{
                  balancelong=balancelong-entry.getPricePerUnit()*count;
                  balance2book=balance2book+entry.getPricePerUnit()*count;
                }
                if(bookit){
                  if(!bookArticleTransaction(appctx, voucher, maind.getId(), maind.getTableHeader().getId(), (isMenu?punit:(maind.getPricePerUnit()*count)), ft,maind.getArticle(), count, table)){
                    return new ServiceProviderResult(TransactionResult.FAILURE, "NOT POSSIBLE");
                  }
                }
                available.remove(entry.getArticle().getNumber());
              }
            }
          }
        }
      }
      
    }
    // SUCCESS comes back even when no row matched; the caller reads the covered amount, possibly
    // zero, from "value".
    params.put("value", MathImpl.getInstance().convert(appctx, balance2book));
    return new ServiceProviderResult(TransactionResult.SUCCESS, "OK");
  }
  
  @Override
  public boolean canProcessInRealTime() {
    return false;
  }
  
  @Override
  public ServiceProviderResult initialize(ApplicationContext appctx, String accountId, PeripheralEquipmentDevice device) {
    return new ServiceProviderResult(TransactionResult.SUCCESS, "OK");
  }
  
  @Override
  public boolean isAmountAvailable(ApplicationContext appctx, String accountId, double balance, Map<String, Object> params) {
    VoucherLocal v=(VoucherLocal)VoucherLocalDao.getInstance().readByName(appctx, accountId);
    if(v==null){
      return false;
    }
    if(v.getVoucherType()==VoucherType.ARTICLE){
      return false;      
    }
    VoucherTransaction[] trans=VoucherTransactionDao.getInstance().readAll4Voucher(appctx, v.getId());
    long balance1=v.getStart_amount();
    for(VoucherTransaction t : trans){
      balance1=balance1+t.getBalance();
    }
    double balanceFinal=MathImpl.getInstance().convert(appctx, balance1);
    
    boolean isavailable = balanceFinal>=balance;
    if(!isavailable){
      FinancialServiceProvider sprovider=v.getFinancialServiceProvider();
      Double negativeamount=0.0;
      if(sprovider.getParams().get("negative_amount")!=null){
        try{
          negativeamount=new Double(sprovider.getParams().get("negative_amount"));
        }catch(NumberFormatException e){
          negativeamount=0.0;
        }
      }
      return (balanceFinal+negativeamount)>=balance;
    }
    return true;
  }  
  
  /**
   * Simpler article booking path: each main row whose article is still on the voucher is booked at
   * its balance, or at unit price times the voucher count, while the budget lasts, with no
   * discount or menu handling; non-article vouchers fail.
   */
  private ServiceProviderResult bookArticle1(ApplicationContext appctx, String accountId, double balance, Map<String, Object> params) {
    FinanceType ft = (FinanceType)params.get("financetype");
    if((StringUtils.trimToEmpty(accountId)==null)||(ft==null)){
      return new ServiceProviderResult(TransactionResult.FAILURE, "Falscher Nummer");
    }
    VoucherLocal voucher=(VoucherLocal)VoucherLocalDao.getInstance().readByName(appctx, accountId);
    if(voucher==null){
      return new ServiceProviderResult(TransactionResult.FAILURE, "Vouchernummer "+accountId+" nicht gefunden");
    }
    if(!voucher.isActive()){
      return new ServiceProviderResult(TransactionResult.FAILURE, "Vouchernummer "+accountId+" is inaktiv");
    }
    TableHeader table=(TableHeader)params.get("table");
    if(voucher.getVoucherType()==VoucherType.ARTICLE){
      if(table==null){
        return new ServiceProviderResult(TransactionResult.FAILURE, "Vouchernummer "+accountId+" Keine Artikel für diesen Voucher gefunden");
      }
      Map<Integer, Integer> available = getAvailableArticles(appctx, voucher);
     
      if((available==null)||(available.size()==0)){
        return new ServiceProviderResult(TransactionResult.FAILURE, "Vouchernummer "+accountId+" ArtikelVoucher bereits eingelöst! ");            
      }
      // den Rest zum bezahlen
      long balancelong=MathImpl.getInstance().convert(appctx, balance)*(-1);
      List<TableDataRefImpl> refs=CompressionManagerImpl.getInstance().getCompressedData4Articles(appctx, table.getData(appctx));
      for(TableDataRefImpl r: refs){
        TableData maind=r.getMainTableData();
        // keine artikel ignoieren  
        if((maind.getArticle()==null)||(maind.getArticle().getId()==0)){
          continue;
        }
        Integer count=available.get(maind.getArticle().getNumber());
        if((count!=null)&&(count!=null)){
          if(count==maind.getCount()){
            // buche nun
            if(balancelong>=maind.getBalance()){
              balancelong=balancelong-maind.getBalance();                
              if(!bookArticleTransaction(appctx, voucher,maind.getId(),maind.getTableHeader().getId(), maind.getBalance(),ft,maind.getArticle(),(int)maind.getCount(), table)){
                return new ServiceProviderResult(TransactionResult.FAILURE, "NOT POSSIBLE");
              }
              available.remove(maind.getArticle().getNumber());
            }
          }else if(count>maind.getCount()){
            if(balancelong>=maind.getBalance()){
              balancelong=balancelong-maind.getBalance();
              if(!bookArticleTransaction(appctx, voucher, maind.getId(), maind.getTableHeader().getId(), maind.getBalance(), ft,maind.getArticle(), (int)maind.getCount(), table)){
                return new ServiceProviderResult(TransactionResult.FAILURE, "NOT POSSIBLE");
              }
              available.put(maind.getArticle().getNumber(), (int)(count-maind.getCount()));
            }
          }else{ // weniger auf dem voucher attribuiert
            if(balancelong>=maind.getPricePerUnit()*count){
              balancelong=balancelong-maind.getPricePerUnit()*count;
              if(!bookArticleTransaction(appctx, voucher, maind.getId(), maind.getTableHeader().getId(), maind.getPricePerUnit()*count, ft,maind.getArticle(), count, table)){
                return new ServiceProviderResult(TransactionResult.FAILURE, "NOT POSSIBLE");
              }
              available.remove(maind.getArticle().getNumber());
            }
          }
        }
      }
      return new ServiceProviderResult(TransactionResult.SUCCESS, "OK");
    }else{
      return new ServiceProviderResult(TransactionResult.FAILURE, "Vouchernummer "+accountId+" Kein ArtikelVoucher ");        
    }
  }
  
  /**
   * Saves one transaction for a covered row. The amount comes in positive and is stored negated,
   * the same sign bookAmount uses for payments, and the row and table ids tie it to the booking.
   * If the table has a debitor, it is copied onto the voucher, which is saved first. Any exception
   * yields false instead of propagating.
   */
  private boolean bookArticleTransaction(ApplicationContext appctx,VoucherLocal voucher,long tdId,long thid,long balance, FinanceType ft,SalesArticle sa,int count, TableHeader table){
    VoucherTransactionImpl transaction = null;
    try {
      transaction = (VoucherTransactionImpl)VoucherTransactionDao.getInstance().newInstance(appctx);
      transaction.setBalance(balance*-1);      
      transaction.setFinanceType(ft);
      transaction.setVoucher(voucher);
      transaction.setBookDateTime(new Date());
      transaction.setTabledataId(tdId);
      transaction.setTableHeaderId(thid);
      transaction.setArticle(sa);
      transaction.setCount(count);
      if((table!=null)&&(table.getDebitor()!=null)){
        transaction.getVoucher().setDebitor(table.getDebitor());
        VoucherLocalDao.getInstance().save(appctx, (VoucherLocalImpl)transaction.getVoucher());
      }
      VoucherTransactionDao.getInstance().save(appctx, transaction);
    } catch(Exception e) {
      // Detaches the failed transaction from the persistence session so it is not written along
      // with later work.
      if(transaction!=null)appctx.getPersistencySession().evict(transaction);
      return false;
    }
    return true;
  }
  
  @Override
  public ServiceProviderResult bookAmount(ApplicationContext appctx, String accountId, double balance, Map<String, Object> params) {
    boolean isCoverCharge=false;
    // Only the presence of the "covercharge" key matters, not its value.
    if(params.containsKey("covercharge"))
      isCoverCharge=true;
    
    if((balance==0)&&(!isCoverCharge)){
      return new ServiceProviderResult(TransactionResult.FAILURE, "Kein Betrag ");
    }
    // A zero cover charge drains the voucher: balance becomes the negated available amount and is
    // written back as params "balance". Example: 15.00 left gives balance -15.00.
    if(isCoverCharge&&(balance==0)){
      balance=getAvailableAmount(appctx, accountId, params)*-1;
      params.put("balance", balance);
    }
    FinanceType ft = (FinanceType)params.get("financetype");
    if((StringUtils.trimToEmpty(accountId)==null)||(ft==null)){
      return new ServiceProviderResult(TransactionResult.FAILURE, "Falscher Nummer");
    }
    VoucherLocal voucher=(VoucherLocal)VoucherLocalDao.getInstance().readByName(appctx, accountId);
    if(voucher==null){
      return new ServiceProviderResult(TransactionResult.FAILURE, "Vouchernummer "+accountId+" nicht gefunden");
    }
    if(!voucher.isActive()){
      return new ServiceProviderResult(TransactionResult.FAILURE, "Vouchernummer "+accountId+" is inaktiv");
    }
    if(voucher.getVoucherType()==VoucherType.ARTICLE){
      return getPossibleBalace4Aricles(appctx, voucher, balance,params,true);
    }
    TableHeader table=(TableHeader)params.get("table");
    // voucher verwenden?
    if(!isAmountAvailable(appctx, accountId, balance*-1,params)){
      return new ServiceProviderResult(TransactionResult.NOT_ENOUGH_DEPOSIT, "Zuwenig Guthaben");        
    }    
    // Stored with its sign, so payments lower the sum that getAvailableAmount and
    // isAmountAvailable add up.
    long longBalance = MathImpl.getInstance().convert(appctx, balance);     
    VoucherTransactionImpl transaction = null;
    try {
      transaction = (VoucherTransactionImpl)VoucherTransactionDao.getInstance().newInstance(appctx);
      transaction.setBalance(longBalance);      
      transaction.setFinanceType(ft);
      transaction.setVoucher(voucher);
      if((table!=null)&&(table.getDebitor()!=null)){
        transaction.getVoucher().setDebitor(table.getDebitor());
        VoucherLocalDao.getInstance().save(appctx, (VoucherLocalImpl)transaction.getVoucher());
      }
      transaction.setBookDateTime(new Date());
      // The unsaved transaction goes into params so setInfoafterBooking can attach the table ids
      // later.
      params.put("voucher", voucher.getQrCode());
      params.put("transaction", transaction);
      // Called before the save, so the new transaction is not yet in the sum; adding balance gives
      // the amount left after this booking. Example: 40.00 available and balance -12.50 give
      // 27.50.
      double availableamount  = getAvailableAmount(appctx, accountId,params);
      params.put("availableamount", availableamount+balance);      
      VoucherTransactionDao.getInstance().save(appctx, transaction);
    } catch(Exception e) {
      // When FAILURE comes back, params may already hold "transaction" and "availableamount" from
      // this attempt.
      if(transaction!=null)appctx.getPersistencySession().evict(transaction);
      return new ServiceProviderResult(TransactionResult.FAILURE, "NOT POSSIBLE");
    }
    return new ServiceProviderResult(TransactionResult.SUCCESS, "OK");
  }
  
  @Override
  public boolean canUndo(ApplicationContext appctx, String accountId, Map<String, Object> params) {
    return false;
  }
  
  @Override
  public Double getAvailableAmount(ApplicationContext appctx, String accountId, Map<String, Object> params) {
    VoucherLocal v=(VoucherLocal)VoucherLocalDao.getInstance().readByName(appctx, accountId);
    if(v==null){
      return null;
    }
    if(v.getVoucherType()==VoucherType.ARTICLE){
      // "balance" must be a Long; it is converted and passed as a positive budget, because bookit
      // false leaves the sign alone.
      long balance=(Long)params.get("balance");
      ServiceProviderResult ret=getPossibleBalace4Aricles(appctx, v, MathImpl.getInstance().convert(appctx, balance), params, false);
      if(!ret.isSuccess()){
        return null;
      }else{
        double value=(Double)params.get("value");
        // A zero result with no more specific error, such as a discount message, gets a generic
        // one.
        if((value<=0)&&(params.get("error")==null)){
          params.put("error", "Kein Artikel gefunden");
        }
        return value;
      }
    }
    
    VoucherTransaction[] trans=VoucherTransactionDao.getInstance().readAll4Voucher(appctx, v.getId());
    long balance=v.getStart_amount();
    for(VoucherTransaction t : trans){
      balance=balance+t.getBalance();
    }
    return  MathImpl.getInstance().convert(appctx, balance);
  }
  
  @Override
  public ServiceProviderResult execute(ApplicationContext appctx, Command command, AmadeusSession session, FinanceExtendedInfo info, Map<String, Object> params) {
    return null;
  }
  
  @Override
  public boolean checkParams(Map<String, Object> params, boolean isFunction) {
    return true;
  }
  
  @Override
  public ServiceProviderResult testConnection(Map<String, Object> params) {
    return new ServiceProviderResult(TransactionResult.SUCCESS, "Okay");    
  }
  
  @Override
  public boolean canCreateNewVoucher() {
    return true;
  }
  
  @Override
  public VoucherLocal createNewVoucherFromReplication(ApplicationContext appctx,FinancialServiceProvider fsp,VoucherLocal voucher) throws AmadeusConfigurationException {
    this.createNewVoucher(appctx, voucher.getFinancialServiceProvider(),voucher);
    return null;
  }
  
  /**
   * Fills in and saves a voucher from the provider's parameters. only_numbers and countdigit shape
   * generated names, precode is their prefix, and negative_amount caps the overdraft. A given
   * voucher is completed in place, and a null one is created new. Each rule failure throws
   * AmadeusConfigurationException before anything is saved.
   */
  private VoucherLocal createNewVoucher(ApplicationContext appctx,FinancialServiceProvider sprovider,VoucherLocal voucherget) throws AmadeusConfigurationException{
    
    // new Boolean(String) is true only for "true" in any case, so a missing parameter means
    // letters are allowed.
    boolean onlyNumbers = new Boolean(sprovider.getParams().get("only_numbers"));
    
    Double negativeamount=0.0;
    if(sprovider.getParams().get("negative_amount")!=null){
      try{
        negativeamount=new Double(sprovider.getParams().get("negative_amount"));
      }catch(NumberFormatException e){
        negativeamount=0.0;
      }
    }
    long lnegativeamount=MathImpl.getInstance().convert(appctx, negativeamount);
    
    String pre=sprovider.getParams().get("precode");
    // countdigit is required; a missing or non-numeric value throws NumberFormatException.
    int digit=new Integer(sprovider.getParams().get("countdigit"));
    VoucherLocalImpl voucher=null;
    if(voucherget==null){
      voucher=(VoucherLocalImpl)VoucherLocalDao.getInstance().newInstance(appctx);
    }else{
      voucher=(VoucherLocalImpl)voucherget;
    }
    // A voucher with no limit or 0 takes the provider's limit. One with its own limit keeps it
    // only if it is not above the provider's, so a provider limit of 0 rejects any positive limit
    // on the voucher.
    if((voucher.getNegative_amount()==null)||((voucher.getNegative_amount()!=null)&&(voucher.getNegative_amount()==0))){
      voucher.setNegative_amount(lnegativeamount);
    }else{
      if((voucher.getNegative_amount()!=null)&&(voucher.getNegative_amount()>lnegativeamount)){
        if(lnegativeamount==0){
          throw new AmadeusConfigurationException("Voucher: Darf nicht ins Minus gebucht werden ");
        }else{
          throw new AmadeusConfigurationException("Voucher: Betrag Minusbuchung ist zu hoch ! "
              + "Max. erlaubt: "+sprovider.getParams().get("negative_amount"));   
        }
      }
    }
    // A preset nonzero number must not be in use yet; number 0 skips this check.
    if((voucher.getNumber()!=0)&&(VoucherLocalDao.getInstance().readByNumber(appctx, voucher.getNumber())!=null)){
      throw new AmadeusConfigurationException("Voucher mit dieser Nummer "+voucher.getNumber()+" exestiert bereits");
    }
    // The external name is used only when the voucher has no name of its own; either way, the
    // key's presence turns off the checks and generation below.
    if((StringUtils.trimToNull(voucher.getName())==null)&&(sprovider.getParams().containsKey(EXT_VOUCHER_NUMBER))){
      voucher.setName(sprovider.getParams().get(EXT_VOUCHER_NUMBER));
      voucher.setActive(true);
    }
    if(!sprovider.getParams().containsKey(EXT_VOUCHER_NUMBER)){
      if(StringUtils.trimToNull(voucher.getName())!=null){
        ServiceProviderResult result = checkrandomString(voucher.getName(),digit, onlyNumbers, pre);
        if(!result.isSuccess()){
          logger.info(result.getMessage());          
          throw new AmadeusConfigurationException(result.getMessage());
        }        
      }else{
        // Generated names are the trimmed precode plus countdigit random characters, e.g. precode
        // "GV" and countdigit 6 give "GV" followed by six characters.
        String c = (pre==null?"":pre.trim())+randomString(digit, onlyNumbers);
        voucher.setName(c+"");
        voucher.setActive(true);
      }
    }

    // Every name, whether given, external or generated, must be unique; a generated name that
    // collides throws instead of retrying.
    if(VoucherLocalDao.getInstance().readByName(appctx, voucher.getName())!=null){
      throw new AmadeusConfigurationException("Voucher mit dieser Nummer "+voucher.getName()+" existiert bereits");          
    }

    // A QR code is generated only when none is set; a voucher still without one is rejected below.
    if(StringUtils.trimToNull(voucher.getQrCode())==null){
      voucher.setQrCode(generateQrCode(voucher.getName(),true));
      if(voucher.getQrCode()==null){
        voucher.setQrCode(generateQrCode(voucher.getName(),false));
      }
    }
    voucher.setFinancialServiceProvider(sprovider);
    if(voucher.getQrCode()==null){
      throw new AmadeusConfigurationException("Voucher konnte keinen QR-Code erzeugen "+voucher.getName());
    }
    if((voucher.getName()==null)||(voucher.getQrCode()==null)){
      return voucher;
    }
    // The save runs in its own transaction, begun and committed here.
    appctx.getPersistencySession().beginTransaction();
    VoucherLocalDao.getInstance().save(appctx, voucher);
    appctx.getPersistencySession().commitTransaction();
    return voucher;
  }
  
  @Override
  public VoucherLocal createNewVoucher(ApplicationContext appctx, FinanceType ft,String vouchernumber) throws AmadeusConfigurationException {
    if(!canCreateNewVoucher()){
      return null;
    }
    FinancialServiceProvider sprovider=null;
    if(ft.getFinancialserviceProviders()!=null){
      for(FinancialServiceProvider sp : ft.getFinancialserviceProviders()){
        if((sp.isActive())&&(sp.getType()==FinancialServiceProviderType.VOUCHERLOCAL)){
          sprovider=sp;
          break;
        }
      }      
    }
    if(sprovider==null){
      return null;
    }
    if(vouchernumber!=null){
      sprovider.getParams().put(EXT_VOUCHER_NUMBER, vouchernumber);
    }else{
      if(sprovider.getParams().containsKey(EXT_VOUCHER_NUMBER)){
        sprovider.getParams().remove(EXT_VOUCHER_NUMBER);
      }
    }
    return this.createNewVoucher(appctx, sprovider, null);
  }
  
  /**
   * Checks a given name against the provider rules: it must start with a non-blank precode, and
   * the rest must be at least len characters long (longer is allowed) and made only of digits, or
   * only of ASCII letters and digits. Example: precode "GV", len 6 and "GV12345" leave "12345",
   * five characters, so the name fails on length.
   */
  private ServiceProviderResult checkrandomString(String value,int len, boolean onlynumbers,String pre){
    if((pre!=null)&&(StringUtils.trimToNull(pre)!=null)){
      if(!StringUtils.startsWith(value, pre)){
        return new ServiceProviderResult(TransactionResult.FAILURE, "Voucher erstellen: Code muss mit "+pre+" beginnen ");
      }      
    }
    // With a null precode the whole value is checked.
    String withoutpre=StringUtils.removeStart(value, pre);
    if(withoutpre.length()<len){
      return new ServiceProviderResult(TransactionResult.FAILURE, "Voucher erstellen: Länge ungültig ("+len+")");  
    }
    if(onlynumbers){
      if(!withoutpre.matches("^[0-9]*$")){
        return new ServiceProviderResult(TransactionResult.FAILURE, "Voucher erstellen: Nur Zahlen sind im Code erlaubt");  
      }
    }else{
      if(!withoutpre.matches("^[a-zA-Z0-9]*$")){
        return new ServiceProviderResult(TransactionResult.FAILURE, "Voucher erstellen: Nur alphanumerische Zeichen sind im Code erlaubt");  
      }
    }
    return new ServiceProviderResult(TransactionResult.SUCCESS, "OK");  
    
  }
  
  /**
   * Builds len characters, each drawn on its own from NUMERIC or AB. Len 0 gives an empty string,
   * and a negative len throws from the StringBuilder constructor.
   */
  private String randomString( int len, boolean onlynumbers ) {
    StringBuilder sb = new StringBuilder( len );
    for( int i = 0; i < len; i++ ) {
      if(onlynumbers){
        sb.append( NUMERIC.charAt( rnd.nextInt(NUMERIC.length()) ) );  
      }else{
        sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
      }
    }
    return sb.toString();
  }
  
  /**
   * Encodes data with a new QrCode generator; synchronized so only one generation runs at a time
   * on the shared instance.
   */
  private synchronized String generateQrCode(String data,boolean withlogo) {  
    QrCode generator=new QrCode();
    return generator.createQrCode(data,false);
  }
  
  @Override
  public ServiceProviderResult setInfoafterBooking(ApplicationContext appctx, String accountId, Map<String, Object> params) {
    long tabledataid=(Long)params.get("dataid");
    long tableheaderid=(Long)params.get("tableid");
    VoucherTransactionImpl trans = (VoucherTransactionImpl)params.get("transaction");
    try {
      trans.setTabledataId(tabledataid);
      trans.setTableHeaderId(tableheaderid);
      VoucherTransactionDao.getInstance().save(appctx, trans);
    } catch(Exception e) {
      return new ServiceProviderResult(TransactionResult.FAILURE, "NOT POSSIBLE");
    }
    return new ServiceProviderResult(TransactionResult.SUCCESS, "Okay");        
  }



}
