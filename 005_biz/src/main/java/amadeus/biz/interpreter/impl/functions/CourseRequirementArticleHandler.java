/*
 * Lists the acquire (entitlement) articles that a table's course compilation articles can still
 * book, and wraps them in a Result for the interpreter. getArticles first checks the session,
 * waiter and table. Without a p1 parameter it lists each course compilation on the table that
 * still offers acquire articles; with p1 it loads that compilation and returns its update options.
 * getArticles4Acquire runs the two stages: getallAcquireArticles4Table gathers candidate articles
 * per acquire entry, then getavailableacquires subtracts what is already booked and builds
 * Datasets whose actions are "update id ... menu" commands.
 */
package amadeus.biz.interpreter.impl.functions;

import amadeus.biz.command.Command;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.article.CourseDefinition;
import amadeus.branch.article.CourseDefinitionEntry;
import amadeus.branch.article.SalesArticleType;
import amadeus.branch.article.impl.CourseManagerImpl;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.impl.CompressionManagerImpl;
import amadeus.branch.booking.impl.TableDataRefImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.FunctionBuilder;
import amadeus.jaxb.model.Action;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Section;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper Class-> returnes the Requirements for a given Course Compilation
 */
public class CourseRequirementArticleHandler {
	/**
	 * Eager singleton created at class load; the private constructor keeps it the only instance,
	 * and it holds no per-call state besides the factory reference.
	 */
	private static CourseRequirementArticleHandler instance = new CourseRequirementArticleHandler();
	
	/**
	 * private Constructor
	 * as it is a singleton
	 */
	private CourseRequirementArticleHandler(){
		
	}
	
	/**
	 * 
	 * @return the singleton Instance
	 */
	public static CourseRequirementArticleHandler getInstance(){
		return instance;
	}
	
	
	
	/**
	 * Shared factory used to build every Section, Dataset and Action returned by this handler.
	 */
	private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;
	
	/**
	 * This method returns all Articles (handled within this function) necessary
	 * for the given Course Compilation
	 * @param appctx
	 * @param command
	 * @param functNbr
	 * @return
	 */
	public Result[] getArticles(ApplicationContext appctx, Command command, String functNbr) {
        // The cast throws ClassCastException if the context holds a non-AmadeusSession object
        // under this key; a missing key is handled by the null check below.
        final AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
        Result result;
        
        // The session is checked before the waiter and table checks because both of those
        // dereference it; each failed guard returns a single FAIL result.
        if (session == null) {
            result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
            result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {
                    functNbr, "syntax" });
            return new Result[] { result };
        }

        if (session.getWaiter() == null) {
            result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
            result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {
                    functNbr, "syntax" });
            return new Result[] { result };
        }

        // A table-less session is reported as FUNCTION_NO_PERMISSION but with
        // Code.INVALID_SESSION.
        if (session.getTable() == null) {
            result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {
                    functNbr, "syntax" });
            return new Result[] { result };
        }

        if (command.getParams().get("p1") == null) {
        	// alle Kurszusammenstellungen mit verfügbaren Anspruchsartikeln auflisten
    		final Section functionListDetails = factory.createSection("function.list.details");
			// The table's rows are read from the database and grouped into refs, each with main
			// data plus referenced rows; the cast requires the manager to return an ArrayList.
			ArrayList<TableDataRefImpl> allrefs=(ArrayList<TableDataRefImpl>) CompressionManagerImpl.getInstance().getCompressedData4Articles(appctx, session.getTable().getDataFromDB(appctx));
			// Set once any compilation on the table yields a non-null option section.
			boolean ishere=false;
			for (TableDataRefImpl td:allrefs){
				// Null links are skipped, and only COURSE_COMPILATION main articles are
				// considered.
				if(td!=null && td.getMainTableData()!=null && td.getMainTableData().getArticle()!=null && td.getMainTableData().getArticle().getType()==SalesArticleType.COURSE_COMPILATION){
					// The section is built only to test availability; only whether it is null is
					// used here.
					Section articles4Acquire = getArticles4Acquire(appctx, td, td.getMainTableData().getId());
					if(articles4Acquire!=null){
						// The listed function number is functNbr, a space, then the main row id,
						// e.g. "12" and 345 give "12 345".
						FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr+" "+td.getMainTableData().getId()).functionName("Anspruch Artikel").withAction();
						ishere=true;
					}
				}
			}
    		// No compilation had bookable acquire articles left, so NOT_ALLOWED is returned.
    		if(ishere==false){
	             Result r = new SimpleResult(command.getId(),
						 		Severity.FAIL,
						 		Code.NOT_ALLOWED,
						 		command.getSubject(),
						 		command.getAction());
				 r.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NOACQUIREARTICLE.toString());
				 r.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NOACQUIREARTICLE.getLongText(appctx.getLocale()));
				 r.setParams(new Object[] { functNbr, "syntax" });
				 return new Result[] { r };
    		}else{
                // Success carries the built list section as the third parameter.
                Result result0 = new SimpleResult(command.getId(),
				 		Severity.INFO,
				 		Code.SUCCESS,
				 		command.getSubject(),
				 		command.getAction());
    	        result0.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
    	        result0.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
    			result0.setParams(new Object[] {
    					functNbr, "okay", functionListDetails });
				return new Result[] { result0 };

    		}

        }
     // Es Existiert eine Parameter
        Integer id;
		try {
			// p1 is trimmed before parsing, so " 42 " gives 42, while "abc" or "4.2" throws
			// NumberFormatException.
			id = new Integer(command.getParams().get("p1").toString().trim());
		} catch (NumberFormatException e) {
            id = null; // FAIL
		}
        // An unparsable p1 is reported the same way as a compilation that cannot be found.
        if (id == null) { // FAIL
            Result r = new SimpleResult(command.getId(),
			 		Severity.FAIL,
			 		Code.INVALID_SESSION,
			 		command.getSubject(),
			 		command.getAction());
            r.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NO_COURSE_COMPILATION.toString());
            r.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NO_COURSE_COMPILATION.getLongText(appctx.getLocale()));
            r.setParams(new Object[] { functNbr, "syntax" });
            return new Result[] { r };
        }else{
       
           // lade die entsprechende CompilationCourse
        	TableDataRefImpl coursesalesarticle = CompressionManagerImpl.getInstance().getCompleteCourse(appctx, Long.valueOf(id));
        	// No complete course exists for this id.
        	if(coursesalesarticle==null){
        		// Kein Articel gefunden -> return
        		Result r = new SimpleResult(command.getId(),
				 		Severity.FAIL,
				 		Code.INVALID_SESSION,
				 		command.getSubject(),
				 		command.getAction());
                r.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NO_COURSE_COMPILATION.toString());
                r.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NO_COURSE_COMPILATION.getLongText(appctx.getLocale()));
                r.setParams(new Object[] { functNbr, "syntax" });
                return new Result[] { r };
        	}else{
        		// The main row goes first, then its referenced rows, so they can be grouped again;
        		// only the first resulting ref is passed on.
        		List<TableData> l=new ArrayList<TableData>();
        		l.add(coursesalesarticle.getMainTableData());
        		l.addAll(coursesalesarticle.getRefTableData());
        		List<TableDataRefImpl> allrefs=CompressionManagerImpl.getInstance().getCompressedData4Articles(appctx, l.toArray(new TableData[l.size()]));
        		Section articles4Acquire = getArticles4Acquire(appctx, allrefs.get(0), id);
        		// Null means the compilation has no acquire entries or all of them are used up.
        		if(articles4Acquire==null){
        			// FAIL
            		Result r = new SimpleResult(command.getId(),
   				 		Severity.FAIL,
   				 		Code.INVALID_SESSION,
   				 		command.getSubject(),
   				 		command.getAction());
                    r.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NO_COURSE_COMPILATION.toString());
                    r.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NO_COURSE_COMPILATION.getLongText(appctx.getLocale()));
                    r.setParams(new Object[] { functNbr, "syntax" });
                    return new Result[] { r };
        		}else{
        			result = new SimpleResult(command.getId(),
         	                Severity.INFO,
         	                Code.SUCCESS,
         	                command.getSubject(),
         	                command.getAction());
                // Success carries the "update.options" section as the third parameter.
                result.setAmadeusCode(CodeDefinition.FUNC_DOCUMENTS_LISTED.toString());
                result.setAmadeusMessage(CodeDefinition.FUNC_DOCUMENTS_LISTED.getLongText(appctx.getLocale(), functNbr));
        		result.setParams(new Object[] { functNbr, "okay", articles4Acquire });
                return new Result[] { result };

        		}
        	}
        }
    }
	
	/**
	 * This method retruns all Articles within ONE Tabledatareference (all given articles for ONE Course
	 * @param appctx
	 * @param t
	 * @return
	 */
	private Map<Integer,List<TempCourseArticles>> getallAcquireArticles4Table(ApplicationContext appctx,TableDataRefImpl t){
		// Keyed by the main row id narrowed to int; only that one key is ever put, always with the
		// same list, so the map has zero or one entry.
		Map<Integer,List<TempCourseArticles>> retvalue=new HashMap<Integer, List<CourseRequirementArticleHandler.TempCourseArticles>>();
		
		// all Articels from all Refs necessary for ONE Menu Course
		List<TempCourseArticles>ret=new ArrayList<CourseRequirementArticleHandler.TempCourseArticles>();
        // Anything other than a course compilation with an article yields an empty map, which
        // getArticles4Acquire turns into null.
        if(t.getMainTableData().getArticle()!=null && t.getMainTableData().getArticle().getType()==SalesArticleType.COURSE_COMPILATION){
            	CourseDefinition[] courses = CourseManagerImpl.getInstance().getCourseDefinitions(appctx, t.getMainTableData().getArticle());
				for(CourseDefinition course:courses){
            		CourseDefinitionEntry[] cds = CourseManagerImpl.getInstance().getCourseDefinitionEntries(appctx, course);
            		for(CourseDefinitionEntry cd:cds){
            			// Only entries flagged as acquire become TempCourseArticles; other entries
            			// of the same course definition are ignored.
            			if(cd.isAcquire()){
            				// diese Komponente ist ein AnspruchsKursArtikel
            				TempCourseArticles temparticles=new TempCourseArticles(cd);
            				Map<Integer,String>articles=temparticles.aricles;
            				if(articles==null){
            					articles=new HashMap<Integer,String>();
            				}
            				// A MECCODE entry expands to every sales article of the organization
            				// matching the mec code, via the main or the linked mec code table; a
            				// number of -1 drops that filter and lists all the organization's
            				// articles.
            				if(cd.getType()==CourseDefinitionEntry.CourseType.MECCODE){
            					// alle Artikel der Organisation mit dem selben MecCode
            					List<List<Object>>result=appctx.getPersistencySession().executeJdbcQueryArray("SELECT salesarticles.number, salesarticles.name FROM ((((((SalesArticlePrices salesarticleprices JOIN Sites sites ON (salesarticleprices.organization_id = sites.organization_id) AND (salesarticleprices.site_id = sites.id)) JOIN MenuCards menucards ON (salesarticleprices.organization_id = menucards.organization_id) AND (salesarticleprices.menucard_id = menucards.id)) RIGHT OUTER JOIN SalesArticles salesarticles ON (salesarticleprices.organization_id = salesarticles.organization_id) AND (salesarticleprices.article_id = salesarticles.id)) JOIN MecCodes meccodes ON (salesarticles.organization_id = meccodes.organization_id) AND (salesarticles.meccode_id = meccodes.id)) JOIN DetailCategories detailcategories ON (salesarticles.organization_id = detailcategories.organization_id) AND (salesarticles.detailcategory_id = detailcategories.id)) LEFT OUTER JOIN MecCodes_SalesArticles meccodes_salesarticles ON (meccodes_salesarticles.organization2_id = salesarticles.organization_id) AND (meccodes_salesarticles.salesarticles_id = salesarticles.id)) LEFT OUTER JOIN MecCodes meccodes_1 ON (meccodes_salesarticles.meccodes_id = meccodes_1.id) AND (meccodes_salesarticles.organization1_id = meccodes_1.organization_id) WHERE salesarticles.organization_id = "+appctx.getOrganizationId()+((cd.getMecCodeOption().getNumber()!=-1)?" AND (meccodes.number = "+cd.getMecCodeOption().getNumber()+" OR meccodes_1.number = "+cd.getMecCodeOption().getNumber()+")":"")+";");
            					for(List<Object> row:result){
            						// Column 0 is the article number and column 1 its name; a
            						// repeated number overwrites the earlier name.
            						int number=(Integer)row.get(0);
            						String name=(String)row.get(1);
            						articles.put(number, name);
            					}
            				}else{
            					// Es geht um einen einzelnen Artikel 
            					articles.put(cd.getArticleOption().getNumber(), cd.getArticleOption().getName());
            				}
            				temparticles.aricles=articles;
            				ret.add(temparticles);
            				// Every acquire entry puts the same list under the same key again, so
            				// the map ends with one list holding all entries.
            				retvalue.put((int)t.getMainTableData().getId(),ret);
            			}
            		}
				}
            }
        return retvalue;
	}
	
	/**
	 * This Method returns all available Acquire Articles form a Tabledata Reference.
	 * 
	 * @param appctx
	 * @param t
	 * @param allarts
	 * @return
	 */
	private Section getavailableacquires(ApplicationContext appctx, TableDataRefImpl t,Map<Integer,List<TempCourseArticles>> allarts){
    	// Collects this ref's referenced rows that were booked from an acquire entry; only the key
    	// t is ever used.
    	HashMap<TableDataRefImpl, List<TableData>> booked=new HashMap<TableDataRefImpl, List<TableData>>();
		// getArticle() is not null-checked; the caller only gets here after
		// getallAcquireArticles4Table found a compilation article.
		if(t.getMainTableData().getArticle().getType()==SalesArticleType.COURSE_COMPILATION){
			for(TableData tender:t.getRefTableData()){
				if(tender.getCoursedefEntry()!=null && tender.getCoursedefEntry().isAcquire()){
					// Buchungen aus Anspruchsartikeln raus aus reftabledata-> diese prüfen wir gesondert
					List<TableData> datas = booked.get(t);
					if(datas==null){
						datas=new ArrayList<TableData>();
					}
					datas.add(tender);
					booked.put(t, datas);
				}
			}
		}
    	
		// FILTER -> gege Buchungen
		Section availableAcquires=null;
		if(allarts.containsKey((int)t.getMainTableData().getId())){
			List<TempCourseArticles> coursentries=allarts.get((int)t.getMainTableData().getId());
			// Sorting by course definition id keeps entries of the same definition next to each
			// other.
			Collections.sort(coursentries);
			// Remaining allowance per course definition id, carried across all booked rows of this
			// ref.
			Map<Integer,Long> coursmax=new HashMap<Integer, Long>();
			List<TableData> bookedtds = booked.get(t);
			if(bookedtds!=null){
				for(TableData tender:bookedtds){
					List<TempCourseArticles> toremove=new ArrayList<CourseRequirementArticleHandler.TempCourseArticles>();
					for(TempCourseArticles tempArticles:coursentries){
						// Matches the booked row to its own course definition entry; the break
						// below stops after the first match.
						if(tempArticles.entry.getId()==tender.getCoursedefEntry().getId()){
							switch (tempArticles.entry.getCourseDefinition().getMaxCount()) {
							// Max count 0: only the booked entry stops offering articles, by
							// nulling its map; other entries of the same definition stay.
							case 0: // unlimited einträge -> removedas Array
								tempArticles.aricles=null;
								break;
							case 1: // nur 1 einträge 
								// Max count 1: the booked entry and every entry of the same course
								// definition are queued for removal.
								tempArticles.aricles=null;
								// die Gesammten Zeilen von dieser Course Definition finden
								for(TempCourseArticles other:coursentries){
									if(other.entry.getCourseDefinition().getId()==tempArticles.entry.getCourseDefinition().getId()){
										toremove.add(other);
									}
								}
								break;
							default: // eine Anzahl von Einträgen
								// Allowance is max count times the main row count, e.g. 2 × 3 = 6;
								// a booking of 4 stores 2, and a later booking of 2 reaches 0 and
								// removes all entries of that definition.
								int count=(int)(tempArticles.entry.getCourseDefinition().getMaxCount()*t.getMainTableData().getCount());
								if(coursmax.containsKey(tempArticles.entry.getCourseDefinition().getId())){
									Long countbooked=coursmax.get(tempArticles.entry.getCourseDefinition().getId());
									if(countbooked-tender.getCount()<=0){
										// remove all from Array
										for(TempCourseArticles other:coursentries){
											if(other.entry.getCourseDefinition().getId()==tempArticles.entry.getCourseDefinition().getId()){
												toremove.add(other);
											}
										}
									}else{
										coursmax.put(tempArticles.entry.getCourseDefinition().getId(), countbooked-tender.getCount());
									}
								}else{
									// first entry
									if(count-tender.getCount()<=0){
										// remove all from Array
										for(TempCourseArticles other:coursentries){
											if(other.entry.getCourseDefinition().getId()==tempArticles.entry.getCourseDefinition().getId()){
												toremove.add(other);
											}
										}
									}else{
										coursmax.put(tempArticles.entry.getCourseDefinition().getId(), count-tender.getCount());
									}
								}
								break;
							}
							break; // for loop, da in der ArrayList nur eine pro RefTabdledaten vorhanden ist 
						}
					} // all CourseEntries for this Table Reference
					// Removal is done after the inner loop because removing from coursentries
					// while iterating it would throw ConcurrentModificationException.
					coursentries.removeAll(toremove);
				}
			}
			for(TempCourseArticles other:coursentries ){
				Long bookedmax=coursmax.get(other.entry.getCourseDefinition().getId());
				// The shown quantity is 1 for unlimited definitions, the remaining allowance when
				// bookings exist, otherwise max count times the main count, e.g. 2 × 3 = 6.
				int count=1;
				int maxcount=other.entry.getCourseDefinition().getMaxCount();
				if(bookedmax!=null && maxcount>0){
					count=bookedmax.intValue();
				}else{
					if(maxcount>0)
						count=(int) (maxcount*t.getMainTableData().getCount());
				}
				Map<Integer, String> articles = other.aricles; // filter for booked articles

				// Entries nulled by an unlimited booking contribute nothing.
				if(articles==null)
					continue;
				
				for (Map.Entry<Integer, String> articleEntry : articles.entrySet()) {
					// Remaining allowance of zero or less hides every article of this entry.
					if(bookedmax!=null && bookedmax<=0)
						continue; //  diesen Artikel NICHT anzeigen, da maximal ereicht

					final Dataset dataset = factory.createDataset();
					// The section is created lazily, so the method returns null when no article is
					// left to offer.
					if(null==availableAcquires){
						availableAcquires=factory.createSection();
					}
					availableAcquires.getDataset().add(dataset);
					
					dataset.setNumber(articleEntry.getKey());
					// Display name is the quantity and article name, e.g. "6 * Soup".
					dataset.setVarName(count+" * "+ articleEntry.getValue());
					final Action action = factory.createAction();
					dataset.setAction(action);
					
					// For main id 345, count 3 and article 17 this gives: update id 345 menu
					// "|3*17 PRICE 0.0 TYPE <course type> COURSE <course number>".
					action.setAction("update id "+t.getMainTableData().getId()+" menu \""+ "|"+t.getMainTableData().getCount()+"*"+articleEntry.getKey()+" PRICE 0.0 TYPE "+other.entry.getCourseType().toString()+" COURSE "+other.entry.getCourseDefinition().getCourseNumber()+"\"");
				}
				
			}
		}
		return availableAcquires;
	}
	
	
	/**
	 * 
	 * @param appctx
	 * @param ref
	 * @param id
	 * @return
	 */
	public Section getArticles4Acquire(ApplicationContext appctx,TableDataRefImpl ref, long id){

		// Stage one: candidate articles per acquire entry; an empty map means nothing is on offer.
		Map<Integer,List<TempCourseArticles>> allarts=getallAcquireArticles4Table(appctx, ref);
    	if(allarts==null || allarts.size()==0)
    		return null;
    	
		// Stage two: subtracts existing acquire bookings; null means everything is used up.
		Section availables = getavailableacquires(appctx, ref, allarts);
		if(null==availables)
			return null;

		// Copies the datasets into a new section named "update.options", the name the interpreter
		// receives.
		final Section updateOptions = factory.createSection("update.options");
		updateOptions.getDataset().addAll(availables.getDataset());
		
		return updateOptions;
	}
	
	
	
	/**
	 * Pairs one acquire course definition entry with its candidate articles, keyed by article
	 * number; ordering is by course definition id, ascending.
	 */
	protected class TempCourseArticles implements Comparable<TempCourseArticles> {

		CourseDefinitionEntry entry;
		/**
		 * Set to null once an unlimited entry has been booked; getavailableacquires then skips it.
		 */
		Map<Integer,String> aricles;
		
		public TempCourseArticles(CourseDefinitionEntry cd) {
			entry=cd;
			aricles=new HashMap<Integer, String>();
		}

		@Override
		public int compareTo(TempCourseArticles o) {
			// Subtracting the ids gives ascending order by course definition id.
			return entry.getCourseDefinition().getId()-o.entry.getCourseDefinition().getId();
		}
		
		
	}
	
}
