/*
 * Renders the order lines of one table as an XML section string for a document. getSectionData
 * takes the line list from the params map and hands it to getRawData, which turns each line into a
 * "detail" data set holding the article, count, prices and VAT. applyFormats then keeps only the
 * data sets whose "type" value matches the key in a format's criteria XML, and serializes each
 * match. The results go between section tags named after the document section. The single shared
 * instance holds no per-call state, so reset has nothing to clear.
 */
package amadeus.branch.documents.sectiongenerators.slip.order;

import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.documents.DataSet;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.Format;
import amadeus.branch.documents.SectionGenerator;
import amadeus.branch.documents.impl.DataSetImpl;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.impl.FormatManagerImpl;
import amadeus.branch.documents.types.GestureType;
import amadeus.common.ApplicationContext;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.tools.MathImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Outputs the order lines of a table as content of a section.
 * 
 */
public final class OrderSlip implements SectionGenerator {
  /**
   * Singleton instance
   */
  private static SectionGenerator instance = new OrderSlip();
  
  /**
   * Base that the configured number of decimal places is raised to in getRawData to get the count
   * scaling factor.
   */
  private static final int BASE_TEN = 10;

  /**
   * No public constructor here.
   */
  private OrderSlip() {

  }

  /**
   * Gets the singleton instance.
   * 
   * @return the instance
   */
  public static SectionGenerator getInstance() {
    return instance;
  }

  /**
   * {@inheritDoc}
   */
  public Map<GestureType, String> getDefaultActions() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public String getSectionData(final ApplicationContext appctx,
      final Document document, final DocumentSection docsec,
      final Map<String, Object> params, final boolean applyFormats) {
    // The caller must store a TableHeader under "table" and a List of TableData under "data";
    // values of other types fail here with ClassCastException. A missing "data" entry yields null,
    // which getRawData turns into an empty array.
    TableHeader table = (TableHeader) params.get("table");
    @SuppressWarnings("unchecked")
    List<TableData> data = (List<TableData>) params.get("data");

    DataSet[] rawData = getRawData(appctx, table, data);
    Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx,
        document, docsec);
    // Only data sets that some format picks up reach the output. Their order follows the formats
    // array first and the data order second, not the order of the table lines.
    List<String> dsxml = applyFormats(rawData, formats);

    StringBuilder ret = new StringBuilder();
    ret.append("<section name=\"").append(docsec.getSection().getName())
       .append("\">");

    for (String ds : dsxml) {
      ret.append(ds);
    }

    // getDefaultActions in this class returns null, so no action elements are written here; the
    // loop only runs if that method returns a map.
    if (getDefaultActions() != null) {
      for (Map.Entry<GestureType, String> action : getDefaultActions().entrySet()) {
        ret.append("<action key=\"").append(action.getKey().name().toLowerCase())
           .append("\">").append(action.getValue()).append("</action>");
      }
    }

    ret.append("</section>");

    return ret.toString();
  }

  /**
   * Gets the data sets for the order lines.
   * 
   * @param appctx
   *          the application context.
   * @param table
   *          the table containing the order.
   * @param data
   *          the data entries associated with the table.
   * @return all relevant data for the given table(s) and order(s).
   */
  private DataSet[] getRawData(final ApplicationContext appctx,
      final TableHeader table, final List<TableData> data) {
    List<DataSet> result = new ArrayList<DataSet>();

    // Dots are stripped from the "Decimal Places" master value before parsing, and ten is raised
    // to the result; for example "2" gives 10^2 = 100. A non-numeric value throws
    // NumberFormatException.
    int factor = (int) Math.pow(BASE_TEN, Integer
        .parseInt(MasterDataManagerImpl
            .getInstance()
            .getMasterDataValue(appctx, "Decimal Places").replace(".", "")));

    if (data != null) {
      for (TableData td : data) {
        DataSet ds = new DataSetImpl("detail");
        
        ds.put("article.name", td.getArticle().getName());
        // The branch depends on whether the raw count is a whole multiple of factor. With factor
        // 100, a count of 250 leaves 50 and takes the fractional format, while 300 leaves 0 and is
        // written with %d from the converted value truncated by intValue.
        if (td.getCount() % factor != 0) {
          ds.put("article.count", String.format("%2f", MathImpl.getInstance()
              .convert(appctx, td.getCount())));
        } else {
          ds.put("article.count", String.format("%d", Double.valueOf(
              MathImpl.getInstance().convert(appctx, td.getCount()))
              .intValue()));
        }

        ds.put("article.priceperunit", String.format("%.2f", MathImpl
            .getInstance().convert(appctx, td.getPricePerUnit())));
        ds.put("article.balance", String.format("%.2f", MathImpl.getInstance()
            .convert(appctx, td.getBalance())));

        // A line without VAT gets empty strings for both the VAT name and the VAT factor instead
        // of null.
        ds.put("vat.name", td.getVat() != null ? td.getVat().getName() : "");
        // The factor is multiplied by 100 as a long before conversion, and the converted value is
        // truncated to an int for display.
        ds.put("vat.factor", td.getVat() != null ? String.format(
            "%d",
            Double.valueOf(
                MathImpl.getInstance().convert(appctx,
                    td.getVat().getFactor() * 100L)).intValue())
            : "");

        result.add(ds);
      }
    }
    return result.toArray(new DataSet[result.size()]);
  }

  /**
   * Apply the format data to the raw data
   * 
   * @param rawData
   *          the unformatted data
   * @param formats
   *          the formats
   * @return the data formatted
   */
  private List<String> applyFormats(final DataSet[] rawData,
      final Format[] formats) {
    List<String> dsXml = new ArrayList<String>();

    if (rawData != null) {
      for (Format format : formats) {
        String criteriaXml = format.getCriteriaXml();
        // The key is the text between this exact eqCriteria prefix and the next closing value tag.
        // substringBetween returns null when either marker is absent, so formats without such a
        // type criterion are skipped.
        String key = StringUtils.substringBetween(criteriaXml,
            "<eqCriteria><field>type</field><value class=\"java.lang.String\">",
            "</value>");
        if (key != null) {
          for (DataSet ds : rawData) {
            if (ds != null && ds.containsKey("type")) {
              String type = ds.get("type");
              if (type != null && type.length() != 0
                  && type.trim().equalsIgnoreCase(key.trim())) {
                // toXml runs right after setFormat so that each XML string carries this format's
                // number. A data set matched by two formats is emitted twice, and only the later
                // format number stays on the object.
                ds.setFormat(format.getNumber());
                dsXml.add(ds.toXml());
              }
            }
          }
        }
      }
    }

    return dsXml;
  }

  /**
   * {@inheritDoc}
   */
  public String getSampleData() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public void reset(final ApplicationContext appctx, final Document document,
      final DocumentSection docsec) {
    // nothing to be reset in this generator
  }

  /**
   * {@inheritDoc}
   */
  public Map<String, String> getDefaultFormat() {
    return null;
  }

}
