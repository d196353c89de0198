/*
 * Provides one shared manager for course definitions and their entries, and computes menu add-on
 * prices from booked table rows. The add methods build unsaved objects with id 0. The save methods
 * turn that 0 into a per-organization id taken from in-memory counters seeded once from the
 * database, and both save methods lock the same singleton. The read methods return only active
 * rows in sort order. Menu pricing first encodes each booked reference row as a pipe-separated
 * string per article number. It then matches each string against the menu article's active course
 * entries to sum add-on and VAT amounts.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.CourseDefinition;
import amadeus.branch.article.CourseDefinitionEntry;
import amadeus.branch.article.CourseManager;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.booking.TableData;
import amadeus.common.ApplicationContext;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class CourseManagerImpl
implements CourseManager {

   /**
    * Created eagerly; the private constructor makes this the only instance, and it is the one the
    * synchronized save methods lock on.
    */
   private static CourseManager instance = new CourseManagerImpl();

   private CourseManagerImpl() {}

   public static CourseManager getInstance() {

      return instance;
   }

   @Override
	@SuppressWarnings("unchecked")
   public CourseDefinition addCourseDefinition(final ApplicationContext appctx, final SalesArticle article) {
	// Course number used when the article has no definitions yet: MAX over no rows gives NULL,
	// which the check below skips.
	int nextnumber = 1;

      // Example: existing course numbers 1, 2 and 4 give 5; gaps are not reused, and inactive rows
      // count toward the maximum too.
      final List<BigInteger> result = appctx.getPersistencySession()
	    .createNativeQuery("SELECT MAX(course_number) + 1 AS nextnumber FROM CourseDefinitions WHERE organization_id = :orgId AND salesarticle_id = :articleId", false)
	    .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
	    .setParameter("articleId",Integer.valueOf(article.getId()))
	    .list();
      if (!result.isEmpty() && result.get(0)!= null)
	nextnumber = result.get(0).intValue();

	// The returned definition is only built in memory; id 0 tells saveCourseDefinition to assign a
	// real id when it is saved.
	final CourseDefinitionImpl def = new CourseDefinitionImpl();
	def.setId(0);
	def.setOrganization(appctx.getOrganization());
	def.setArticle(article);
	def.setIncluded(1);
	def.setCourseNumber(nextnumber);
	return def;
}

   @Override
   public CourseDefinition[] getCourseDefinitions(final ApplicationContext appctx, final SalesArticle article) {

      // Only active definitions of the context's organization and the given article, ascending by
      // course number; no matches give an empty array.
      final List<CourseDefinition> list = appctx.getPersistencySession().createQuery("FROM CourseDefinition WHERE is_active = 'Y' AND organization_id = :orgId AND salesarticle_id = :articleId order by course_number ")
	    .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
	    .setParameter("articleId", Integer.valueOf(article.getId()))
	    .list();

      return list.toArray(new CourseDefinition[list.size()]);
   }

   @Override
   public boolean removeCourseDefinition(final ApplicationContext appctx, final CourseDefinition courseDefinition) {

		// Entries are removed before their definition; only active entries are returned by
		// getCourseDefinitionEntries, so inactive ones are left in place.
		final CourseDefinitionEntry[] entries = getCourseDefinitionEntries(appctx,
				courseDefinition);
		if (entries != null) {

			for (final CourseDefinitionEntry entry : entries) {
				appctx.getPersistencySession().remove(entry);
			}
		}
      appctx.getPersistencySession().remove(courseDefinition);
      // Returns true on every path that does not throw.
      return true;
   }

   /**
    * Next id per organization, shared by all callers; each is seeded once from the highest id of
    * its organization.
    */
   @SuppressWarnings("unchecked")
   private static final Map<Integer, Integer> defNextIds = new HashMap<Integer, Integer>();

   @Override
   public synchronized boolean saveCourseDefinition(final ApplicationContext appctx, final CourseDefinition courseDefinition) {

      // Id 0 marks an unsaved definition. The first such save per organization seeds the counter
      // from MAX(id) + 1, and later saves only advance the map without reading the database again.
      // Example: highest id 41 gives this definition 42 and stores 43 for the next one.
      if (courseDefinition.getId() == 0) {
	 Integer defNextId = defNextIds.get(appctx.getOrganizationId());
	 if (defNextId == null) {
	    final List<BigInteger> result = appctx.getPersistencySession()
		  .createNativeQuery("SELECT MAX(id) + 1 as nextid FROM CourseDefinitions WHERE organization_id = :orgId", false)
		  .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).list();
	    // No rows, or a NULL maximum, start the organization's ids at 1.
	    defNextId = (result == null || result.isEmpty() || result.get(0) == null) ? 1 : result.get(0).intValue();
	 }

	 ((CourseDefinitionImpl) courseDefinition).setId(defNextId);
	 // The counter advances before the save runs, so if saveOrUpdate throws, that id is not handed
	 // out again.
	 defNextIds.put(appctx.getOrganizationId(), defNextId + 1);
      }

      // Saved under the entity name CourseDefinition; definitions that already carry an id skip
      // the counter entirely.
      appctx.getPersistencySession().getSession().saveOrUpdate("CourseDefinition", courseDefinition);
      return true;
   }

   @Override
   public CourseDefinitionEntry addCourseDefinitionEntry(final ApplicationContext appctx, final CourseDefinition courseDefinition) {
      // Unsaved entry with id 0, default count 0 and not fixed; saveCourseDefinitionEntry assigns
      // its id.
      final CourseDefinitionEntryImpl entry = new CourseDefinitionEntryImpl();
      entry.setId(0);
      entry.setOrganization(appctx.getOrganization());
      entry.setCourseDefinition(courseDefinition);
      entry.setDefaultCount(0);
      entry.setFix(false);
      return entry;
   }

   @Override
   public CourseDefinitionEntry[] getCourseDefinitionEntries(final ApplicationContext appctx, final CourseDefinition courseDefinition) {

      // Only active entries of the definition within the context's organization, ascending by sort
      // number; no matches give an empty array.
      final List<CourseDefinitionEntry> list = appctx.getPersistencySession().createQuery("FROM CourseDefinitionEntry WHERE is_active = 'Y' AND organization_id = :orgId AND definition_id = :definitionId order by sort_number asc")
	    .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
	    .setParameter("definitionId", Integer.valueOf(courseDefinition.getId()))
	    .list();

      return list.toArray(new CourseDefinitionEntry[list.size()]);
   }

   @Override
   public boolean removeCourseDefinitionEntry(final ApplicationContext appctx, final CourseDefinitionEntry courseDefinitionEntry) {
      // Deletes this one entry through the underlying session; its definition is left untouched.
      appctx.getPersistencySession().getSession().delete("CourseDefinitionEntry", courseDefinitionEntry);
      return true;
   }

   /**
    * Same per-organization counter scheme as defNextIds, for entries.
    */
   @SuppressWarnings("unchecked")
   private static final Map<Integer, Integer> entryNextIds = new HashMap<Integer, Integer>();

   @Override
   public synchronized boolean saveCourseDefinitionEntry(final ApplicationContext appctx, final CourseDefinitionEntry courseDefinitionEntry) {

      // Same scheme as saveCourseDefinition, with its own counter seeded from
      // CourseDefinitionEntries; it shares the singleton lock with definition saves.
      if (courseDefinitionEntry.getId() == 0) {
	 Integer entryNextId = entryNextIds.get(appctx.getOrganizationId());
	 if (entryNextId == null) {
	    final List<BigInteger> result = appctx.getPersistencySession()
		  .createNativeQuery("SELECT MAX(id) + 1 as nextid FROM CourseDefinitionEntries WHERE organization_id = :orgId", false)
		  .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).list();
	    entryNextId = (result == null || result.isEmpty() || result.get(0) == null) ? 1 : result.get(0).intValue();
	 }

	 ((CourseDefinitionEntryImpl) courseDefinitionEntry).setId(entryNextId);
	 entryNextIds.put(appctx.getOrganizationId(), entryNextId + 1);
      }

      appctx.getPersistencySession().getSession().saveOrUpdate("CourseDefinitionEntry", courseDefinitionEntry);
      return true;
   }

   // AddOn für die Menuberechnung
	public Map<Integer, CourseEntry4Vat> getAddOnPrice4Menu(ApplicationContext appctx,
			TableData main, TableData[] refs) {
		// Keyed by article number. The main row becomes "count|0", read back only for its count.
		// Each reference becomes "count|price|type|course", e.g. count 1 and price 350 with no
		// course entry give "1|350|ARTICLE|0". A MECCODE entry appends its option number to the
		// type after a space.
		Map<Integer, List<String>> ids4Menu = new HashMap<Integer, List<String>>(); // Map<articleNumber,List<count|price|TYPE|COURSENR>>
		// Add Main Entry
		List<String> t = new ArrayList<String>();
		t.add("" + main.getCount() + "|" + 0);
		ids4Menu.put(main.getArticle().getNumber(), t);
		// Referenzen
		for (TableData menref : refs) {
			// Only rows that have an article, no captive supply finance type and a reference id
			// equal to the main row's id count as parts of this menu.
			if (menref.getArticle() != null
					&& menref.getCaptiveSupplyfinanceType() == null
					&& menref.getReferenceId() != null
					&& menref.getReferenceId().longValue() == main.getId()) {
				// Add-On Entry
				String addon = "";
				if (menref.getCoursedefEntry() == null) {
					addon = "" + "|" + CourseDefinitionEntry.CourseType.ARTICLE
							+ "|" + 0;
				} else if ((menref.getCoursedefEntry().getType() == CourseDefinitionEntry.CourseType.MECCODE)) {
					addon = "|" + menref.getCoursedefEntry().getType() + " "
							+ menref.getCoursedefEntry().getMecCodeOption().getNumber()
							+ "|"
							+ menref.getCoursedefEntry().getCourseDefinition()
									.getCourseNumber();
				} else {
					addon = "|" + menref.getCoursedefEntry().getType() + "|"
							+ menref.getCoursedefEntry().getCourseDefinition()
									.getCourseNumber();
				}

				// Rows with the same article number share one list; a reference with the main
				// article's own number joins the main list and is later ignored, since only that
				// list's first element is read.
				if (ids4Menu.containsKey(menref.getArticle().getNumber())) {
					List<String> l = ids4Menu.get(menref.getArticle()
							.getNumber());
					String m = "" + menref.getCount() + "|"
							+ menref.getCourseUnitPricePrint() + addon;
					l.add(m);
					ids4Menu.put(menref.getArticle().getNumber(), l);
				} else {
					List<String> l = new ArrayList<String>();
					String m = "" + menref.getCount() + "|"
							+ menref.getCourseUnitPricePrint() + addon;
					l.add(m);
					ids4Menu.put(menref.getArticle().getNumber(), l);
				}
			}
		}
		// Returns whatever getAddOnPrice4MenuNew yields, including null when any part fails to
		// match.
		Map<Integer, CourseEntry4Vat> ret = getAddOnPrice4MenuNew(appctx, main
				.getArticle().getNumber(), ids4Menu);

		return ret;
   }
   

   
   public List<CourseDefinitionEntry> getAllAcquireArtiles(ApplicationContext appctx,SalesArticle articllmenu,SalesArticle tobookArticle){
	   return null;
   }
  
   public Map<Integer, CourseEntry4Vat> getAddOnPrice4MenuNew(
			ApplicationContext appctx,int menuartnr,
			Map<Integer, List<String>> artnrs) {
		// An unknown menu article yields an empty map rather than null.
		Map<Integer, CourseEntry4Vat> ret = new HashMap<Integer, CourseEntry4Vat>();
		SalesArticle article = (SalesArticle) SalesArticleDao.getInstance().readByNumber(
				appctx, new Integer(menuartnr));

		if (article == null)
			return ret;
		long sumaddon = 0;
		long sumvat = 0;
		CourseDefinition[] cdefs = CourseManagerImpl.getInstance()
				.getCourseDefinitions(appctx, article);
		// The main entry must be present under menuartnr; its count divides every amount below, so
		// a count of zero makes those divisions throw ArithmeticException.
		String tmp = artnrs.get(menuartnr).get(0);
		long countmain = new Long(StringUtils.substringBefore(tmp, "|"))
				.longValue();
		// artbooked counts matched strings and artikelinmenu counts all strings; they must be
		// equal at the end.
		int artbooked = 0;
		int artikelinmenu = 0;
		for (Map.Entry<Integer, List<String>> ar : artnrs.entrySet()) {
			int artikelnumber = ar.getKey().intValue(); // Artikelnummer
			if (artikelnumber == menuartnr) // Menuitem
				continue;
			SalesArticle art2book = (SalesArticle) SalesArticleDao.getInstance().readByNumber(
					appctx, new Integer(artikelnumber));
			// One unknown article number makes the whole result null.
			if (art2book == null)
				return null;
			List<String> value = ar.getValue(); // Entries

			artikelinmenu += value.size();

			for (String b : value) {
				// Fields are count, add-on price, type text and course number; the type text
				// splits on whitespace into the type and an optional MEC code number.
				String[] infos = StringUtils.splitByWholeSeparator(b, "|");
				long count = new Long(infos[0]).longValue();
				long addonprice = new Long(infos[1]).longValue();
				String typeinfo[] = StringUtils.split(infos[2]);
				String type = typeinfo[0];
				Integer nr = typeinfo.length == 2 ? new Integer(typeinfo[1]
						.trim()) : null;
				int coursenumber = new Integer(infos[3]).intValue();
				// Option oder Passende Mecodes suchen
				courses:
				for (CourseDefinition cd : cdefs) {
					if (!cd.isActive())
						continue;
					// Course number 0, used for references without a course entry, matches any
					// active definition; otherwise only the definition with that number.
					if (coursenumber != 0 && cd.getCourseNumber() != coursenumber)
						continue;
					CourseDefinitionEntry[] entries = getCourseDefinitionEntries(
							appctx, cd);
					
					// The first matching entry wins; break courses leaves both loops, so each
					// string is booked at most once.
					for (CourseDefinitionEntry e : entries) {
						// A type containing GROUP makes the whole result null, but only once some
						// active definition has at least one entry to test.
						if (type.contains("GROUP")) {
							return null;
						} else if (type.contains("MECC")) {
							// Without a number, the entry's MEC code option must equal the
							// article's main MEC code; with a number, it must equal that number.
							if (nr == null) {
								if(e.getMecCodeOption()==null || art2book.getMainMecCode().getNumber() != e.getMecCodeOption().getNumber()){
									continue;
								}
							} else {
								if(e.getMecCodeOption()==null || e.getMecCodeOption().getNumber() != nr){
									continue; 
								}
								if(e.getMecCodeOption()!=null)
									System.out.println(e.getMecCodeOption().getNumber()+" mainmec: "+art2book.getMainMecCode().getNumber());
							}
						} else {
							// Any other type needs the entry's article option to be this exact
							// article number.
							if(e.getArticleOption()==null || e.getArticleOption().getNumber()!=artikelnumber){
								continue;
							}
						}
						// Gefunden
						long vatprice = e.getVatCalcPrice();
						// Verrechnen mit Preis wenn dies verkauft wird, also
						// nicht
						// nur als IngredienceBeinhaltet
						if (addonprice != 0l) {
							// Every branch adds the same share; only the price differs. Example:
							// entry VAT price 400, add-on 500, count 2, main count 2 gives
							// vatprice 500 and adds 500 to both sums.
							if (vatprice < addonprice) {
								vatprice = addonprice;
								// Share per menu: count 3 with countmain 2 adds one and a half
								// times the price, truncated to whole units.
								sumvat += vatprice * count / countmain;
							} else { // Nur def ist herrschend
								sumvat += vatprice * count / countmain;
							}
						} else {
							sumvat += vatprice * count / countmain;
						}
						sumaddon += addonprice * count / countmain;

						// Results are keyed by entry id; repeated matches add their counts, and
						// the VAT price from the first match is kept.
						if (ret.containsKey(e.getId())) {
							CourseEntry4Vat ent = ret.get(e.getId());
							ent.setCount((int) (ent.getCount() + count));// Hoffentlich
							// nicht
							// negative
							ret.put(e.getId(), ent);
						} else {
							CourseEntry4Vat ent = new CourseEntry4Vat(menuartnr,
									art2book.getNumber(), (int) count, 0,
									vatprice, e);
							ret.put(e.getId(), ent);
						}
						artbooked++;
						break courses;
					}
				}
			}
		}

		// Any string that matched no entry turns the whole result into null.
		if (artikelinmenu != artbooked) {
			System.out
					.println("Error.. not all Articles are valid in this Course");
			return null;
		}

		// The key 0 holds the menu total: main count, summed add-on and summed VAT, with no entry.
		CourseEntry4Vat main = new CourseEntry4Vat(menuartnr, menuartnr,
				(int) countmain, sumaddon, sumvat, null);
		ret.put(0, main);

		return ret;
	}

   /**
    * Returns the first active entry of the given type in the active definition with this course
    * number; onlyacquire limits the search to acquire entries. ARTICLE entries match on article
    * number. MECCODE entries match the tender's main MEC code number, or any MEC code in its list.
    * Other types never match, and no match returns null.
    */
   @Override
   public CourseDefinitionEntry getCourseDefinitionEntry(final ApplicationContext appctx, final SalesArticle mainartnr, final SalesArticle tender, final int coursenr, final CourseDefinitionEntry.CourseType type, final boolean onlyacquire) {

      final CourseDefinition[] cd = getCourseDefinitions(appctx, mainartnr);

      for (final CourseDefinition c : cd) {
	 if (c.isActive() && c.getCourseNumber() == coursenr) {
	    final CourseDefinitionEntry[] entries = getCourseDefinitionEntries(appctx, c);
	    for (final CourseDefinitionEntry e : entries) {
	       if(!onlyacquire || e.isAcquire()){
		   if (type == e.getCourseType() && e.isActive()) {
		       if(type==CourseDefinitionEntry.CourseType.ARTICLE){
			   if(e.getArticleOption().getNumber() == tender.getNumber()){
				   return e;
			   }
		       } else if(type==CourseDefinitionEntry.CourseType.MECCODE){
			   if(tender.getMainMecCode().getNumber() == e.getMecCodeOption().getNumber())
			       return e;
			   if(tender.getMecCodes().contains(e.getMecCodeOption()))
			       return e;
		       }
		   }
	       }
	    }
	 }
      }

      return null;
   }

}
