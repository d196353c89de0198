/*
 * Imports articles sent by a device as a Base64-encoded serialized XML string. Each article
 * element is read by substring search, matched to a sales article by name or created as an
 * inactive one, given a price on menu card 0 and site 0, and logged as a row in
 * SalesArticleTransfers. Device parameters, a comma-separated list of key=value pairs, supply a
 * price addition and tags for every article. For newly created articles they also supply a mec
 * code, a detail category and a weight-dependent stock article. After the loop, the receipt number
 * and login fields are copied into a "remote.method.invocation" section that is returned inside a
 * single success result.
 */
package amadeus.biz.interpreter.impl.rmi;

import amadeus.biz.command.Command;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.FinanceType;
import amadeus.branch.MenuCard;
import amadeus.branch.Site;
import amadeus.branch.article.DetailCategory;
import amadeus.branch.article.MecCode;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticlePrice;
import amadeus.branch.article.SortOrder;
import amadeus.branch.article.StockArticle;
import amadeus.branch.article.Vat;
import amadeus.branch.article.dao.DetailCategoryDao;
import amadeus.branch.article.dao.MecCodeDao;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.article.dao.SortOrderDao;
import amadeus.branch.article.dao.StockArticleDao;
import amadeus.branch.article.dao.VatDao;
import amadeus.branch.article.impl.SalesArticleImpl;
import amadeus.branch.article.tagging.Tag;
import amadeus.branch.article.tagging.dao.TagDao;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Section;
import amadeus.tools.MathImpl;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class HermesTransferHandler {

	private static HermesTransferHandler instance = new HermesTransferHandler();

	private HermesTransferHandler() {
	}

	public static HermesTransferHandler getInstance() {
		return instance;
	}

	/**
	 * Builds the JAXB section and dataset objects that carry the reply.
	 */
	private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;
	@SuppressWarnings("deprecation")
	public Result[] hermesTransfer(ApplicationContext appctx, Command command,
			PeripheralEquipmentDevice device) {
		String s = "";

		try {
			// On an IOException s becomes null and the method ends in the NullPointerException
			// below. On a ClassNotFoundException s stays the empty string, which yields no
			// articles but still a success result.
			s = (String) Base64.decodeToObject(command.getXml());
		} catch (IOException e) {
			e.printStackTrace();
			s = null;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		System.out.println("xml = " + s);
		if(s == null){
			throw new NullPointerException();
		}
		BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx,
				"BookingManager");
		// This finance type is given to new articles and written into every transfer row.
		FinanceType financeType = bm.getFinanceTypeSales(appctx);
		DataAccessObject salesarticledao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
				"SalesArticleDao");
		// Prices are read and created only for site number 0 and menu card number 0.
		Site s0 = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
				"SiteDao")).readByNumber(appctx, 0);
		MenuCard mc0 = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
				"MenuCardDao")).readByNumber(appctx, 0);
		// substringsBetween returns null when no article element exists, so it is replaced by an
		// empty array and the loop simply does not run.
		String[] xmlArticellist = StringUtils.substringsBetween(s, "<article>", "</article>");
		if (xmlArticellist == null) {
			xmlArticellist = new String[0];
		}
		for (String xmlArticel : xmlArticellist) {
			String countstr = StringUtils.substringBetween(xmlArticel,
					"<count>", "</count");
			String name = StringUtils.substringBetween(xmlArticel, "<name>", "</name>");
			// A missing or non-numeric nr leaves 0, which later means the next available article
			// number is used for a new article.
			int number = 0;
			try{
			number = Integer.valueOf(StringUtils.substringBetween(
					xmlArticel, "<nr>", "</nr>"));
			}catch (Exception e) {
			}
			String artvar = StringUtils.substringBetween(
					xmlArticel, "<artvar>", "</artvar");
			String name2 = StringUtils.trimToNull(StringUtils.substringBetween(
					xmlArticel, "<name2>", "</name2>"));
			String balancestr = StringUtils.substringBetween(
					xmlArticel, "<balance>", "</balance>");
			int tax = 0;
			// A missing tax tag gives new Integer(null), which throws NumberFormatException, so
			// tax stays 0.
			try {
				tax = new Integer(StringUtils.substringBetween(xmlArticel, "<tax>",
						"</tax>"));
			} catch (NumberFormatException ex) {
				System.out.println("Tax == 0 " + xmlArticel);
			}
			String weightstr = StringUtils.substringBetween(
					xmlArticel, "<weight>", "</weight>");

			DecimalFormat df = new DecimalFormat("######.00");
			int count = 1;
			try {

				// The "0" prefix keeps the parse from failing on a missing value: "3" becomes
				// "03", giving 3, and null becomes "0null", giving 0. Fractions are truncated, so
				// "2.50" gives a count of 2.
				Number nr = df.parse("0" + countstr);
				count = nr.intValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			long balance = 0;
			try {
				Number bnr = df.parse("0" + balancestr);
				// The decimal amount is turned by MathImpl into the long unit used for prices and
				// for the transfer row.
				balance = MathImpl.getInstance().convert(appctx, bnr.doubleValue());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Vat vat = null;
			// Takes the first VAT whose converted factor equals the parsed tax value; if none
			// matches, vat stays null.
			Vat[] vats = (Vat[]) VatDao.getInstance().readAll(appctx, null);
			for (Vat va : vats) {
				int value = (int) MathImpl.getInstance().convert(appctx, va.getFactor());
				if (value == tax) {
					vat = va;
					break;
				}
			}
			long addition = 0;
			// Any pair starting with "addition" is read. With "addition=0.5,tag=3" the addition is
			// the converted 0.5, and a later matching pair overrides an earlier one. Unparseable
			// values are ignored.
			if (StringUtils.trimToNull(device.getParameters()) != null) {
				String[] kvpairs = device.getParameters().split(",");
				for (String kvpair : kvpairs) {
					if (kvpair.startsWith("addition")) {
						try {
							double d = Double.valueOf(StringUtils.substringAfter(kvpair, "="));
							addition = MathImpl.getInstance().convert(appctx, d);
						} catch (Exception e) {
						}
					}
				}
			}

			SalesArticle article = null;
			// Articles are matched only by name; number and variant play no part in finding an
			// existing one.
			article = (SalesArticle) salesarticledao.readByName(appctx, name);
			if (article == null) {
				article = (SalesArticle) ((SalesArticleDao) ApplicationController.getInstance().getBusinessService(appctx,
						"SalesArticleDao")).newInstance(appctx);

				// The nr from the XML is used as given; 0 falls back to the DAO's next available
				// number.
				int articlenumber = (number == 0 ? salesarticledao.getNextAvailableNumber(appctx) : number);
				article.setNumber(articlenumber);
				// New articles start inactive and are given sort order 0 and the sales finance
				// type.
				article.setActive(false);
				article.setFinanceType(financeType);
				SortOrder so = (SortOrder) SortOrderDao.getInstance().readByNumber(appctx, 0);
				article.setSortOrder(so);
				article.setName(name);
				if (artvar != null) {
					article.setName1(artvar);
				}
				if (name2 != null) {
					// Both artvar and name2 are written to name1, so when both are present name2
					// wins.
					article.setName1(name2);
				}
				if (StringUtils.trimToNull(device.getParameters())
						!= null) {
					String[] kvpairs = device.getParameters().split(",");

					for (String kvpair : kvpairs) {
						// meccode and detcat pairs are looked up by number; a failed parse or
						// lookup leaves the field unset without any message.
						if (kvpair.startsWith("meccode")) {
							try{
								MecCode o = (MecCode) MecCodeDao.getInstance().readByNumber(appctx,
										Integer.valueOf(StringUtils.substringAfter(kvpair, "=")));
								article.setMainMecCode(o);
							}catch (Exception e) {
							}
						}
						if (kvpair.startsWith("detcat")) {
							try{
								DetailCategory o = (DetailCategory) DetailCategoryDao.getInstance().readByNumber(
										appctx, Integer.valueOf(StringUtils.substringAfter(kvpair, "=")));
								((SalesArticleImpl)article).setDetailCategory(o);
							}catch (Exception e) {
							}
						}
					}
				}
				((SalesArticleDao) ApplicationController.getInstance().getBusinessService(appctx,
						"SalesArticleDao")).save(appctx, article);
				// Committing, flushing and reopening the transaction stores the new article, so
				// the read by number below returns the persisted instance that the price is
				// attached to.
				appctx.getPersistencySession().commitTransaction();
				appctx.getPersistencySession().flush();
				appctx.getPersistencySession().beginTransaction();
				article = (SalesArticle) salesarticledao.readByNumber(appctx, article.getNumber());
				SalesArticlePrice price = article.addPrice(mc0, s0);
				// The stored price includes the device's addition, whereas the transfer row below
				// records balance alone.
				price.setPrice1(balance + addition);
				price.setVat1(vat);
				// The bon and VBon flags are copied from the detail category's category only when
				// a detail category was set from the parameters.
				if (article.getDetailCategory() != null) {
					price.setBon1(article.getDetailCategory().getCategory().getBon1());
					price.setBon2(article.getDetailCategory().getCategory().getBon2());
					price.setBon3(article.getDetailCategory().getCategory().getBon3());
					price.setBon4(article.getDetailCategory().getCategory().getBon4());
					price.setBon5(article.getDetailCategory().getCategory().getBon5());
					price.setVBon1(article.getDetailCategory().getCategory().getVBon1());
					price.setVBon2(article.getDetailCategory().getCategory().getVBon2());
					price.setVBon3(article.getDetailCategory().getCategory().getVBon3());
					price.setVBon4(article.getDetailCategory().getCategory().getVBon4());
					price.setVBon5(article.getDetailCategory().getCategory().getVBon5());
				}

				String[] kvpairs = StringUtils.trimToNull(device.getParameters()) != null
						? device.getParameters().split(",") : new String[0];

				for (String kvpair : kvpairs) {
					if (kvpair.startsWith("tag")) {
						try{
							Tag o = (Tag) TagDao.getInstance().readByNumber(
									appctx, Integer.valueOf(StringUtils.substringAfter(kvpair, "=")));
							// A tag is added only when it is found, has a non-zero id and is not
							// already on the price, so repeated imports do not duplicate it.
							if((o != null && o.getId() != 0) && !price.getTags().contains(o)){
								price.getTags().add(o);
							}
						}catch (Exception e) {
						}
					}
				}
				
				for (String kvpair : kvpairs) {
					// The weight string must match ".75", "1.00" or "1.50" exactly. For example,
					// "0.75" selects no stock article, and if several matching pairs exist the
					// last one wins.
					if (".75".equals(weightstr) && kvpair.startsWith("stock075")) {
						try{
							StockArticle stock = (StockArticle) StockArticleDao.getInstance().readByNumber(appctx,
									Integer.valueOf(StringUtils.substringAfter(kvpair, "=")));
							price.setStockArticle(stock);
						}catch (Exception e) {
						}
					}else if("1.00".equals(weightstr)&&kvpair.startsWith("stock100")){
						try{
							StockArticle stock = (StockArticle) StockArticleDao.getInstance().readByNumber(appctx,
									Integer.valueOf(StringUtils.substringAfter(kvpair, "=")));
							price.setStockArticle(stock);
						}catch (Exception e) {
						}
					}else if("1.50".equals(weightstr)&&kvpair.startsWith("stock150")){
						try{
							StockArticle stock = (StockArticle) StockArticleDao.getInstance().readByNumber(appctx,
									Integer.valueOf(StringUtils.substringAfter(kvpair, "=")));
							price.setStockArticle(stock);
						}catch (Exception e) {
						}
					}
				}
				appctx.getPersistencySession().save(price);
			} else {
				// For an existing article the price on menu card 0 and site 0 is reused, or
				// created if missing.
				SalesArticlePrice price = article.getPrice(mc0, s0);
				if (price == null) {
					price = article.addPrice(mc0, s0);
				}
				price.setVat1(vat);
				// Whichever branch runs, price1 ends up as balance plus addition; for example, a
				// balance of 300 and an addition of 50 give 350.
				if (price.getPrice1() != (balance+addition) || (vat != null && price.getVat1().getId() != vat.getId())) {
					price.setPrice1(balance + addition);
				}
				
				String[] kvpairs = StringUtils.trimToNull(device.getParameters()) != null
						? device.getParameters().split(",") : new String[0];

				for (String kvpair : kvpairs) {
					if (kvpair.startsWith("tag")) {
						try{
							Tag o = (Tag) TagDao.getInstance().readByNumber(
									appctx, Integer.valueOf(StringUtils.substringAfter(kvpair, "=")));
							if((o != null && o.getId() != 0) && !price.getTags().contains(o)){
								price.getTags().add(o);
							}
						}catch (Exception e) {
						}
					}
				}
				appctx.getPersistencySession().save(price);
			}
			// The source is recorded as the device's interface type name and the device number.
			String sourceSystem = device.getPeripheralEquipmentType().getSoftwareInterfaceType().name();
			String sourceId = String.valueOf(device.getNumber());
			// One transfer row is inserted per article element, with number 0, the current time,
			// the parsed count and the balance without the addition; VAT, detail category and mec
			// code are null when absent.
			appctx.getPersistencySession()
					.createNativeQuery(
							"INSERT INTO SalesArticleTransfers (organization_id, number, bookdatetime, article_id, count,  price_per_unit, vat_id, detailcategory_id, meccode_id, financetype_id, article_name, source_system, source_id) VALUES(:orgid, :number, :bookdatetime, :article_id, :count,  :price_per_unit, :vat_id, :detailcategory_id, :meccode_id, :financetype_id, :artname, :sourceSystem, :sourceId)")
					.setParameter("orgid", appctx.getOrganizationId()).setParameter("number", 0)
					.setParameter("bookdatetime", new Date()).setParameter("article_id", article.getId())
					.setParameter("count", count).setParameter("price_per_unit", balance)
					.setParameter("vat_id", vat != null ? vat.getId() : null)
					.setParameter("detailcategory_id",
					article.getDetailCategory() != null ? article.getDetailCategory().getId() : null)
					.setParameter("meccode_id",
					article.getMainMecCode() != null ? article.getMainMecCode().getId() : null)
					.setParameter("artname", name).setParameter("financetype_id", financeType.getId())
					.setParameter("sourceSystem", sourceSystem).setParameter("sourceId", sourceId).executeUpdate();
		}

		// The receipt number is everything between "=" and the next ">", including any quotes. A
		// missing anmeldung element makes xmlAnmeldung null, and the three fields read from it are
		// then null as well.
		String belegnumber = StringUtils.substringBetween(s, "<hermestransfer belegnumber=", ">");
		String xmlAnmeldung = StringUtils.substringBetween(s, "<anmeldung>", "</anmeldung>");
		String bediennr = StringUtils.substringBetween(xmlAnmeldung, "<bediennr>", "</bediennr>");
		String kasnr = StringUtils.substringBetween(xmlAnmeldung, "<kasnr>", "</kasnr>");
		String filnr = StringUtils.substringBetween(xmlAnmeldung, "<filiale>", "</filiale>");
		// The section carries one "params" dataset of Hermes type 1 holding the receipt number,
		// operator, till and branch numbers.
		Section remoteMethodInvocation = factory.createSection("remote.method.invocation");
		Dataset dataset = factory.createDataset();
		remoteMethodInvocation.getDataset().add(dataset);
		dataset.setType("params");
		dataset.setHermestype(1);
		dataset.setBelegnumber(belegnumber);
		dataset.setBediennr(bediennr);
		dataset.setKasnr(kasnr);
		dataset.setFilnr(filnr);

        // The result echoes the command's id, subject and action; its params hold the id, "okay"
        // and the section.
        SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(),
                command.getAction());
        sr.setAmadeusCode(CodeDefinition.OKAY.toString());
        sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
        sr.setParams(new Object[] { command.getId(), "okay", remoteMethodInvocation });
        return new Result[] { sr };
	}

}
