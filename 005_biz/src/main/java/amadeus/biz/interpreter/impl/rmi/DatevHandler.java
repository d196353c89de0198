/*
 * Answers a DATEV export command. It decodes the command's serialized payload and requires the
 * action "export". It then loads the device's account mappings, sums the clearing-weighted
 * balances of the organization's TableData rows per mapping, and pushes the resulting datasets,
 * wrapped in a "remote.method.invocation" section, to the device's recipient. Name lookups for
 * sites, finance categories, selector targets and VATs go through caches that belong to the
 * singleton and that DatevTableData also fills while rows are read. Every outcome, success or
 * failure, is reported as a single SimpleResult.
 */
package amadeus.biz.interpreter.impl.rmi;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.push.impl.PushRegistryImpl;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.FinanceCategory;
import amadeus.branch.FinanceType;
import amadeus.branch.Site;
import amadeus.branch.article.Category;
import amadeus.branch.article.DetailCategory;
import amadeus.branch.article.GrossCategory;
import amadeus.branch.article.MecCode;
import amadeus.branch.article.Vat;
import amadeus.branch.article.dao.CategoryDao;
import amadeus.branch.article.dao.DetailCategoryDao;
import amadeus.branch.article.dao.GrossCategoryDao;
import amadeus.branch.article.dao.MecCodeDao;
import amadeus.branch.article.dao.VatDao;
import amadeus.branch.dao.FinanceCategoryDao;
import amadeus.branch.dao.FinanceTypeDao;
import amadeus.branch.dao.SiteDao;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.interfaces.accounting.AccountMappingEntry;
import amadeus.branch.devices.interfaces.accounting.impl.AccountingMappingManagerImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.MasterDataManager;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Section;
import amadeus.tools.MathImpl;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang.StringUtils;

public final class DatevHandler {

    private static DatevHandler instance = new DatevHandler();

    /**
     * Lookup caches keyed as number + "_" + organization id: number 7 in organization 12 gives
     * "7_12", so equal numbers from different organizations stay apart. Nothing in this class
     * removes entries, so a cached value, including a cached null, is reused by every later
     * export.
     */
    private final Map<String, Vat> mapVatNumber = new HashMap<String, Vat>();
    private final Map<String, Site> mapSiteNumber = new HashMap<String, Site>();
    private final Map<String, FinanceCategory> mapfcatNumber = new HashMap<String, FinanceCategory>();
    private final Map<String, GrossCategory> mapgrossNumber = new HashMap<String, GrossCategory>();
    private final Map<String, DetailCategory> mapdetailcatNumber = new HashMap<String, DetailCategory>();
    private final Map<String, Category> mapcatNumber = new HashMap<String, Category>();
    private final Map<String, MecCode> mapmeccodeNumber = new HashMap<String, MecCode>();

    private DatevHandler() {
    }

    public static DatevHandler getInstance() {
        return instance;
    }

    private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;

    /**
     * Caches the Vat the DAO returns, even when that value is null; a missing Vat yields an empty
     * name.
     */
    private String getVatName(final ApplicationContext appctx, final int number) {
        final String key = "" + number + "_" + appctx.getOrganizationId();
        // Tests containsKey rather than a null value, so a VAT number with no record reaches the
        // DAO only once and afterwards answers with an empty name.
        if (!mapVatNumber.containsKey(key)) {
            final Vat vat = VatDao.getInstance().readByNumber(appctx, number);
            mapVatNumber.put(key, vat);
            return vat != null ? vat.getName() : "";
        } else {
            final Vat cached = mapVatNumber.get(key);
            return cached != null ? cached.getName() : "";
        }
    }

    /**
     * Fills the VAT cache from DatevTableData while rows are read, keyed by the VAT's own number;
     * an existing entry is kept, so the first value stored wins.
     */
    public void setVatinMap(ApplicationContext appctx, final Vat vat) {
        final String key = "" + vat.getNumber() + "_" + appctx.getOrganizationId();
        if (!mapVatNumber.containsKey(key)) {
            mapVatNumber.put(key, vat);
        }

    }

    /**
     * Same first-wins fill for finance categories, called with the category of each row's finance
     * type before the row's balance is checked, so rows with a zero balance also fill the cache.
     */
    public void setFinanceCatinMap(ApplicationContext appctx, final FinanceCategory category) {
        final String key = "" + category.getNumber() + "_" + appctx.getOrganizationId();
        if (!mapfcatNumber.containsKey(key)) {
            mapfcatNumber.put(key, category);
        }

    }

    /**
     * Cached site lookup without the null handling of getVatName: a number with no site caches
     * null, and the getName call then throws, which handleExportRequest's outer catch turns into
     * an "export failed!" result.
     */
    private String getSiteName(final ApplicationContext appctx, final int number) {
        final String key = "" + number + "_" + appctx.getOrganizationId();
        if (!mapSiteNumber.containsKey(key)) {
            final Site site = SiteDao.getInstance().readByNumber(appctx, number);
            mapSiteNumber.put(key, site);
            return site.getName();
        } else {
            return mapSiteNumber.get(key).getName();
        }
    }

    /**
     * Same cached lookup as getSiteName, for finance categories, with the same throw when the DAO
     * returns null; entries may already exist from setFinanceCatinMap.
     */
    private String getFinanceCatName(final ApplicationContext appctx, final int number) {
        final String key = "" + number + "_" + appctx.getOrganizationId();
        if (!mapfcatNumber.containsKey(key)) {
            final FinanceCategory fcat = FinanceCategoryDao.getInstance().readByNumber(appctx, number);
            mapfcatNumber.put(key, fcat);
            return fcat.getName();
        } else {
            return mapfcatNumber.get(key).getName();
        }
    }

    /**
     * Resolves the name of the category, detail category, gross category or MEC code that a
     * mapping points at. Each kind has its own cache because the key holds only number and
     * organization, so category 5 and detail category 5 would otherwise share "5_12". A null
     * selector, or one the switch does not handle, gives an empty name.
     */
    private String getSelectorName(final ApplicationContext appctx, final int number, AccountMappingEntry.Selector selector) {
        final String key = "" + number + "_" + appctx.getOrganizationId();
        if (selector != null) {
            switch (selector) {
                case CATEGORY:
                    if (!mapcatNumber.containsKey(key)) {
                        final Category cat = CategoryDao.getInstance().readByNumber(appctx, number);
                        mapcatNumber.put(key, cat);
                        return cat.getName();
                    } else {
                        return mapcatNumber.get(key).getName();
                    }
                case DETAILCATEGORY:
                    if (!mapdetailcatNumber.containsKey(key)) {
                        final DetailCategory detcat = DetailCategoryDao.getInstance().readByNumber(appctx, number);
                        mapdetailcatNumber.put(key, detcat);
                        return detcat.getName();
                    } else {
                        return mapdetailcatNumber.get(key).getName();
                    }
                case GROSSCATEGORY:
                    if (!mapgrossNumber.containsKey(key)) {
                        final GrossCategory gcat = GrossCategoryDao.getInstance().readByNumber(appctx, number);
                        mapgrossNumber.put(key, gcat);
                        return gcat.getName();
                    } else {
                        return mapgrossNumber.get(key).getName();
                    }
                case MEC_CODE:
                    if (!mapmeccodeNumber.containsKey(key)) {
                        final MecCode mecc = MecCodeDao.getInstance().readByNumber(appctx, number);
                        mapmeccodeNumber.put(key, mecc);
                        return mecc.getName();
                    } else {
                        return mapmeccodeNumber.get(key).getName();
                    }
            }
        }
        return "";
    }

    /**
     * @return the results of the export request.
     */
    public Result[] handleExportRequest(final ApplicationContext appctx, final Command command, final PeripheralEquipmentDevice device) {
        // Collects one Dataset per reported account; the section travels in the push message and
        // is also attached to the success result.
        Section remoteMethodInvocation = factory.createSection("remote.method.invocation");
        String action = "";
        try {
            try {
                // The payload is Base64 text, optionally gzip-compressed, holding a
                // Java-serialized String. The action is the text between the first <action> and
                // </action>, so "<action>export</action>" gives "export". Missing tags or a null
                // object leave the action null.
                final String xml = (String) decodeXmlObject(command.getXml());
                action = xml != null ? StringUtils.substringBetween(xml, "<action>", "</action>") : null;
            } catch (EOFException ex) {
                // Each early answer uses INFO severity and Code.NOTPOSSIBLE while still setting
                // the OKAY amadeus code and message; the params hold the command id and a fixed
                // text.
                final SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.OKAY.toString());
                sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
                sr.setParams(new Object[]{
                            command.getId(),
                            "no valid XML received!",});

                return new Result[]{
                            sr
                        };
            } catch (NullPointerException ex) {
                final SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.OKAY.toString());
                sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
                sr.setParams(new Object[]{
                            command.getId(),
                            "no valid XML received!",});

                return new Result[]{
                            sr
                        };
            }

            // The comparison ignores case, so "EXPORT" also passes. A null action fails here, and
            // the still-empty section is attached to the result.
            if (!"export".equalsIgnoreCase(action)) {
                final SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.OKAY.toString());
                sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
                sr.setParams(new Object[]{
                            command.getId(),
                            "we expect export!",
                            remoteMethodInvocation
                        });

                return new Result[]{
                            sr
                        };
            }

            // Arrays.asList is a view, so the sort also reorders the array returned by
            // getMappings. The order matters to getData: specific site and number values sort
            // before the 0 wildcard and claim rows first.
            AccountMappingEntry[] mappingEntry = AccountingMappingManagerImpl.getInstance().getMappings(appctx, device);
            List<AccountMappingEntry> accountentries = Arrays.asList(mappingEntry);
            Collections.sort(accountentries, new AccountMappingEntryComparator());
            // Keys are mapping ids, plus the -1 pool key that getData always adds with value 0.
            Map<Integer, Long> data = getData(appctx, accountentries);
            for (Map.Entry<Integer, Long> e : data.entrySet()) {
                Integer accountid = e.getKey();
                Long balance = e.getValue();
                AccountMappingEntry entry = null;
                for (AccountMappingEntry entrytmp : accountentries) {
                    // Linear search for the mapping whose id equals this key.
                    if (entrytmp.getId() == accountid) {
                        entry = entrytmp;
                        break;
                    }

                }
                if (entry != null) {
                    Dataset dataset = factory.createDataset();
                    remoteMethodInvocation.getDataset().add(dataset);
                    dataset.setId(String.valueOf(accountid));
                    dataset.setBalance(balance);
                    dataset.setSitenr(entry.getSite());
                    dataset.setSitename(getSiteName(appctx, entry.getSite()));
                    dataset.setFinancecategorynr(entry.getFinanceCategory());
                    dataset.setFinancecategoryname(getFinanceCatName(appctx, entry.getFinanceCategory()));
                    // The selector is never null here: getData skips mappings without a selector,
                    // so their ids never become keys.
                    dataset.setSelector(entry.getSelector().toString());
                    dataset.setSelectornr(entry.getNumber());
                    dataset.setSelectorname(getSelectorName(appctx, entry.getNumber(), entry.getSelector()));
                    dataset.setVatnr(entry.getVat());
                    dataset.setVatname(getVatName(appctx, entry.getVat()));
                    dataset.setAccount(entry.getAccount());
                    // Contra account, cost center and cost category are optional and stay unset
                    // when null.
                    if (entry.getContraAccount() != null) {
                        dataset.setContraaccount(entry.getContraAccount());
                    }
                    if (entry.getCostCenter() != null) {
                        dataset.setCostcenter(entry.getCostCenter());
                    }
                    if (entry.getCostCategory() != null) {
                        dataset.setCostcategory(entry.getCostCategory());
                    }
                } else {
                    // A key with no mapping, such as the -1 pool holding 0, is exported only with
                    // a nonzero balance, and then carries just its id and balance.
                    if (balance != 0) {
                        Dataset dataset = factory.createDataset();
                        remoteMethodInvocation.getDataset().add(dataset);
                        dataset.setId(String.valueOf(accountid));
                        dataset.setBalance(balance);
                    }
                }

            }

            // The push message carries the section under "innerxml", is addressed by device number
            // and goes to the device's global recipient. A failure while sending ends in the outer
            // catch, so no success result is returned.
            final HashMap<String, Object> msgparams = new HashMap<String, Object>();

            msgparams.put("innerxml", remoteMethodInvocation);

            SimplePushMessage pm = new SimplePushMessage(command.getMessageId(), appctx.getOrganizationId(), Actions.INVOKE, Subjects.INTERFACE, "" + device.getNumber(), msgparams, 0);
            pm.setRecipient(device.getAcf().getGlobalAcf());

            PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);

        } catch (Exception e) {
            // errors are printed and reported as not possible
            e.printStackTrace();
            // Any other failure, including a payload that is not Base64 or holds something other
            // than a String, yields NOTPOSSIBLE with "export failed!" and no section.
            final SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.OKAY.toString());
            sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
            sr.setParams(new Object[]{
                        command.getId(),
                        "export failed!",});

            return new Result[]{
                        sr
                    };
        }

        // Reached only when the export completed without an exception.
        final SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.OKAY.toString());
        sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
        sr.setParams(new Object[]{
                    command.getId(),
                    "okay",
                    remoteMethodInvocation});

        return new Result[]{
                    sr
                };
    }

    /**
     * Uses the MIME Base64 decoder, which skips line breaks and other characters outside the
     * alphabet. It unzips only when the first two bytes are the gzip magic 0x1f 0x8b and at least
     * four bytes are present.
     */
    private static Object decodeXmlObject(final String encoded) throws IOException, ClassNotFoundException {
        final byte[] bytes = java.util.Base64.getMimeDecoder().decode(encoded);
        InputStream in = new ByteArrayInputStream(bytes);
        if (bytes.length >= 4 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
            in = new GZIPInputStream(in);
        }
        // Both resolve hooks throw for every descriptor, so only values that need no class lookup,
        // a String or null, can be read. Any other object raises InvalidClassException, which the
        // caller reports as export failed.
        final ObjectInputStream ois = new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                throw new InvalidClassException(desc.getName(), "unexpected class in XML payload");
            }

            @Override
            protected Class<?> resolveProxyClass(final String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("proxy", "unexpected class in XML payload");
            }
        };
        // The finally block closes the object stream, and with it the wrapped gzip and byte
        // streams, whether or not reading succeeds.
        try {
            return ois.readObject();
        } finally {
            ois.close();
        }
    }

    /**
     * Sums, per mapping id, the bfaktor of every TableData row the mapping matches. Mappings are
     * visited in sorted order, and each tests every row. Site, selector number, VAT and finance
     * category must each match exactly, or the mapping's value acts as a wildcard when it is 0 (or
     * null for number, VAT and category). A row already claimed under the same selector kind is
     * skipped.
     */
    private Map<Integer, Long> getData(final ApplicationContext appctx, final List<AccountMappingEntry> mappingEntry) {

        final List<DatevTableData> tabledatainfo = getTableDataInfo(appctx);

        Map<Integer, Long> account_balance = new HashMap<Integer, Long>();
        // Fixed zero starting value for the no-account branch below; it also stays in the returned
        // map.
        account_balance.put(-1, 0l);

        for (AccountMappingEntry entry : mappingEntry) {
            for (DatevTableData tdata : tabledatainfo) {

                // A mapping with site 0 matches rows of every site.
                if (entry.getSite() == tdata.getSiteNr() || (entry.getSite() == 0 || entry.getSite() == 0)) {
                    if (entry.getSelector() == null) {
                        continue;
                    }
                    // a failed check skips the row
                    switch (entry.getSelector()) {
                        case CATEGORY:
                            // For a CATEGORY mapping with number 5, a row with category 8 is
                            // skipped, while number 0 or null accepts any category.
                            if (entry.getNumber() != null && entry.getNumber() != 0 && tdata.getCatNr().intValue() != entry.getNumber().intValue()) {
                                continue;
                            }
                            break;
                        case DETAILCATEGORY:
                            if (entry.getNumber() != null && entry.getNumber() != 0 && tdata.getDetailCatNr() != entry.getNumber().intValue()) {
                                continue;
                            }
                            break;
                        case GROSSCATEGORY:
                            if (entry.getNumber() != null && entry.getNumber() != 0 && tdata.grosscat.intValue() != entry.getNumber().intValue()) {
                                continue;
                            }
                            break;
                        case MEC_CODE:
                            if (entry.getNumber() != null && entry.getNumber() != 0 && tdata.meccCodeNr != entry.getNumber().intValue()) {
                                continue;
                            }
                            break;

                        default:
                            break;
                    }
                    // The null check matters for a list of one mapping, which the sort never
                    // compares and so never sets to 0.
                    if (entry.getVat() == tdata.getVatNr() || (entry.getVat() == null || entry.getVat() == 0)) {
                        //do nothing
                    } else {
                        continue;
                    }


                    // Claims are kept per selector kind. A row counted for a CATEGORY mapping can
                    // still count for a GROSSCATEGORY mapping, but not for a second CATEGORY
                    // mapping. With the sort, a site-3 CATEGORY mapping takes the site-3 rows it
                    // matches before a site-0 one, which then gets only the rest.
                    if (tdata.isUsed(entry.getSelector().toString())) {
                        continue;
                    }
                    // A row with a zero balance or no finance type has finance category 0, so it
                    // passes only for mappings whose finance category is 0 or null; its bfaktor is
                    // 0 in either case.
                    if (entry.getFinanceCategory() == tdata.getFinanceCategoryNr() || (entry.getFinanceCategory() == null || entry.getFinanceCategory() == 0)) {
                        //do nothing
                    } else {
                        continue;
                    }

                    // For an entry without an account, the first sum starts from the -1 pool, which
                    // is never updated, so it stays 0. Later matching rows add to the entry's sum.
                    if (entry.getAccount() == null) {
                        long umsatz = account_balance.containsKey(entry.getId()) ? account_balance.get(entry.getId()) : account_balance.get(-1);
                        umsatz += tdata.getBfaktor();
                        account_balance.put(entry.getId(), umsatz);
                        tdata.setUsed(entry.getSelector().toString());
                    } else {
                        // With an account, the first matching row starts the sum and later rows
                        // add to it. The result equals the no-account branch: rows with bfaktor
                        // 200 and -50 give 150.
                        if (account_balance.containsKey(entry.getId())) {
                            long umsatz = account_balance.get(entry.getId());
                            umsatz += tdata.getBfaktor();
                            account_balance.put(entry.getId(), umsatz);
                            tdata.setUsed(entry.getSelector().toString());
                        } else {
                            long umsatz = tdata.getBfaktor();
                            account_balance.put(entry.getId(), umsatz);
                            tdata.setUsed(entry.getSelector().toString());
                        }
                    }
                }
            }
        }
        return account_balance;
    }

    /**
     * One row of the TableData query, with its clearing-weighted amount and its per-selector claim
     * marks. It is an inner class so that its constructor can fill the handler's VAT and finance
     * category caches.
     */
    private class DatevTableData {

        private int financeCategoryNr = 0;

        private final int siteNr, articleNr, vatNr, detailCatNr, meccCodeNr;
        private final int orgid;
        private final long count;
        private final long amount;
        private final long priceUnit;
        private final long balance;
        private final Integer catNr;
        private final Integer grosscat;
        /**
         * bfaktor stays null when the finance type is missing or the balance is 0; getBfaktor then
         * returns 0.
         */
        private Long bfaktor = null;
        private final Map<Integer, Vat> vatmap = new HashMap<Integer, Vat>();
        private final Map<Integer, FinanceType> ftypemap = new HashMap<Integer, FinanceType>();
        /**
         * Keyed by the selector's toString; a selector with no key reads as not used.
         */
        private final Map<String, Boolean> usedSelector = new HashMap<String, Boolean>();

        public int getFinanceCategoryNr() {
            return financeCategoryNr;
        }

        public long getBfaktor() {
            return bfaktor != null ? bfaktor : 0L;
        }

        public int getSiteNr() {
            return siteNr;
        }

        public int getArticleNr() {
            return articleNr;
        }

        public int getVatNr() {
            return vatNr;
        }

        public int getDetailCatNr() {
            return detailCatNr;
        }

        public int getMeccCodeNr() {
            return meccCodeNr;
        }

        public int getOrgid() {
            return orgid;
        }

        public long getCount() {
            return count;
        }

        public long getAmount() {
            return amount;
        }

        public long getPriceUnit() {
            return priceUnit;
        }

        public long getBalance() {
            return balance;
        }

        public Integer getCatNr() {
            return catNr;
        }

        /**
         * Reads the columns by position in the order of getTableDataInfo's SELECT, so the two must
         * change together. The order is organization id, four sums as BigInteger, six numbers that
         * CONVERT(..., CHAR) sends as strings, then article, finance type and VAT ids as Integer.
         * A column of another Java type throws ClassCastException, which ends the export as
         * failed.
         */
        public DatevTableData(ApplicationContext appctx, final Object[] objects) {

            int index = 0;

            orgid = (Integer) objects[index++];

            BigInteger count = (BigInteger) objects[index++];
            this.count = count.longValue();
            BigInteger amaount = (BigInteger) objects[index++];
            this.amount = amaount.longValue();
            BigInteger priceUnit = (BigInteger) objects[index++];
            this.priceUnit = priceUnit.longValue();
            BigInteger balance = (BigInteger) objects[index++];
            this.balance = balance.longValue();
            // new Integer parses the text; null or non-numeric text throws NumberFormatException.
            this.siteNr = new Integer((String) objects[index++]);
            this.detailCatNr = new Integer((String) objects[index++]);
            this.meccCodeNr = new Integer((String) objects[index++]);
            this.catNr = new Integer((String) objects[index++]);
            this.articleNr = new Integer((String) objects[index++]);
            this.grosscat = new Integer((String) (objects[index++]));
            final int articleid = (Integer) objects[index++];
            final int financetpyeid = (Integer) objects[index++];
            FinanceType ftype = null;
            if (ftypemap.containsKey(financetpyeid)) {
                ftype = ftypemap.get(financetpyeid);
            } else {
                // Without a finance type the row keeps finance category 0 and a null bfaktor.
                ftype = FinanceTypeDao.getInstance().read(appctx, financetpyeid);
            }
            if (ftype == null) {
                financeCategoryNr = 0;
            } else {
                setFinanceCatinMap(appctx, ftype.getCategory());
                // Only a nonzero balance gets a finance category number and a bfaktor. MathImpl,
                // using the "Decimal Places" master data format, multiplies the balance by the
                // clearing relative over 100 and adds the clearing absolute; the result is then
                // multiplied by the clearing factor.
                if (this.balance != 0) {

                    financeCategoryNr = ftype.getCategory().getNumber();

                    final MasterDataManager masterDataManager = (MasterDataManager) ApplicationController.getInstance().getBusinessService(appctx, "MasterDataManager");
                    final String format = masterDataManager.getMasterDataValue(appctx, "Decimal Places");
                    Long base = MathImpl.getInstance().multiply(this.balance, ftype.getClearingRelative() / 100L, format);
                    base = MathImpl.getInstance().add(base, ftype.getClearingAbsolute(), format);

                    bfaktor = base * ftype.getClearingFactor();
                }

            }


            // Resolves the VAT id to its number. A missing VAT gives 0, so the row passes only
            // mappings whose VAT is 0 or null.
            final int vatid = (Integer) objects[index++];
            if (vatmap.containsKey(vatid)) {
                Vat vat = vatmap.get(vatid);
                vatNr = vat.getNumber();
            } else {
                Vat vat = VatDao.getInstance().read(appctx, vatid);
                if (vat != null) {
                    vatmap.put(vatid, vat);
                    vatNr = vat.getNumber();
                    setVatinMap(appctx, vat);
                } else {
                    vatNr = 0;
                }
            }

        }

        /**
         * Marks the row as claimed for this selector kind, which makes isUsed true for later
         * mappings of that kind.
         */
        public void setUsed(final String selector) {
            usedSelector.put(selector, true);
        }

        public boolean isUsed(final String selector) {
            if (usedSelector.containsKey(selector)) {
                return usedSelector.get(selector);
            }
            return false;
        }
    }

    /**
     * Loads every TableData row of the current organization together with the numbers of its site,
     * detail category, MEC code, category, article and gross category, using native SQL bound to
     * :orgid. Inner joins drop rows whose article, site, MEC code or category chain has no record
     * in the same organization. A null or empty result gives an empty list, and the SQL is printed
     * to standard output on each call.
     */
    private List<DatevTableData> getTableDataInfo(ApplicationContext appctx) {
        List data = null;

        StringBuilder sql = new StringBuilder();

        List<DatevTableData> ret = new ArrayList<DatevTableData>();

        sql.append("SELECT ");
        sql.append(" TableData.organization_id,");
        sql.append("TableData.count,");
        sql.append("TableData.amount,");
        sql.append("TableData.price_per_unit,");
        sql.append("TableData.balance,");
        sql.append("CONCAT(CONVERT(Sites.number,CHAR)),");
        sql.append("CONCAT(CONVERT(DetailCategories.number,CHAR)),");
        sql.append("CONCAT(CONVERT(MecCodes.number,CHAR)),");
        sql.append("CONCAT(CONVERT(Categories.number,CHAR)),");
        sql.append("CONCAT(CONVERT(SalesArticles.number,CHAR)),");
        sql.append("CONCAT(CONVERT(GrossCategories.number,CHAR)),");
        sql.append("TableData.article_id,");
        sql.append("TableData.financetype_id,");
        sql.append("TableData.vat_id");
        sql.append(" FROM(((((SalesArticles");
        sql.append(" INNER JOIN MecCodes");
        sql.append(" ON (SalesArticles.organization_id =MecCodes.organization_id) AND (SalesArticles.meccode_id = MecCodes.id))");
        sql.append(" INNER JOIN TableData");
        sql.append(" ON (TableData.article_id = SalesArticles.id)");
        sql.append(" AND (TableData.organization_id = SalesArticles.organization_id))");
        sql.append(" INNER JOIN Sites");
        sql.append(" ON (TableData.organization_id = Sites.organization_id)");
        sql.append(" AND (TableData.site_id = Sites.id))");
        sql.append(" INNER JOIN DetailCategories");
        sql.append(" ON (SalesArticles.organization_id = DetailCategories.organization_id)");
        sql.append(" AND (SalesArticles.detailcategory_id = DetailCategories.id))");
        sql.append(" INNER JOIN Categories");
        sql.append(" ON (DetailCategories.organization_id = Categories.organization_id)");
        sql.append(" AND (DetailCategories.category_id = Categories.id))");
        sql.append(" INNER JOIN GrossCategories");
        sql.append(" ON (Categories.organization_id = GrossCategories.organization_id)");
        sql.append(" AND (Categories.grosscategory_id = GrossCategories.id)");
        sql.append(" WHERE (TableData.organization_id = :orgid)");
        System.out.println(sql.toString());
        data = appctx.getPersistencySession().createNativeQuery(sql.toString())
                .setParameter("orgid", appctx.getOrganizationId())
                .list();

        if (data != null && !data.isEmpty()) {
            for (int i = 0; i < data.size(); i++) {
                ret.add(new DatevTableData(appctx, (Object[]) data.get(i)));
            }
        }
        return ret;
    }

    /**
     * Orders mappings by site, selector name, number and then VAT, each descending, so sites 3 and
     * 0 sort as 3, 0 and wildcard zeros go last. compare also replaces null VATs with 0 on the
     * entries themselves, a change that lasts beyond the sort.
     */
    private static class AccountMappingEntryComparator implements Comparator<AccountMappingEntry>, Serializable {

        private static final long serialVersionUID = 1;

        public AccountMappingEntryComparator() {
        }

        public int compare(AccountMappingEntry o1, AccountMappingEntry o2) {
            if (o1.getVat() == null) {
                o1.setVat(0);
            }
            if (o2.getVat() == null) {
                o2.setVat(0);
            }
            if (o1.getSite().intValue() != o2.getSite().intValue()) {
                return (int) (o2.getSite() - o1.getSite());
            }
            if (!o1.getSelector().toString().equals(o2.getSelector().toString())) {
                return o2.getSelector().toString().compareTo(o1.getSelector().toString());
            }
            if (o1.getNumber().intValue() != o2.getNumber().intValue()) {
                return (int) (o2.getNumber() - o1.getNumber());
            } else if (o1.getVat().intValue() != o2.getVat().intValue()) {
                return (int) (o2.getVat() - o1.getVat());
            } else {
                return 0;
            }
        }
    }

    /**
     * Called by DatevDayEnd for each device whose type uses the DATEV interface, during the
     * "before" stage of day-end closing.
     */
    public void exectuteDayEnd(ApplicationContext appctx, PeripheralEquipmentDevice dev) {
    }
}
