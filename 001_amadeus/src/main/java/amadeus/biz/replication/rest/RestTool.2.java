package amadeus.biz.replication.rest;

import amadeus.biz.replication.rest.code.Article;
import amadeus.biz.replication.rest.code.Articleprice;
import amadeus.biz.replication.rest.code.Replication;
import amadeus.common.ApplicationContext;
import amadeus.tools.MathImpl;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Turns replicated articles into position-based value lists; any consumer reads the columns by
 * index, so order and count of every add must stay fixed.
 */
public final class RestTool {

  /**
   * Wandelt die Artikel der Replikation in Zeilen von Werten um, inklusive ihrer Preisobjekte.
   *
   * @param appctx Anwendungskontext fuer die Mengenumrechnung
   * @param replication Replikationsdokument mit den Artikeln
   * @param items Liste, an die die Zeilen angehaengt werden
   */
  public void mapArticlesFromXml(ApplicationContext appctx, Replication replication, List<List<Object>> items) {
    // Each article becomes one row: fixed columns, the meccode lookup list, and, last, the list of
    // its price rows.
    for (Article o : replication.getData().getArticle()) {
      List<Object> item = new ArrayList<>();

      item.add(String.valueOf(o.getNumber()));
      item.add(String.valueOf(o.getNewnumber()));
      item.add(StringEscapeUtils.unescapeXml(o.getName()));
      item.add(o.isActive() ? "Y" : "N");
      item.add(o.getDescription());
      item.add(adaptImage(o.getImage()));
      item.add(o.getFunction());
      item.add(o.getName1());
      item.add(o.getName2());
      item.add(o.getName3());
      item.add(o.getName4());
      item.add(o.getName5());
      item.add(o.getDescription1());
      item.add(o.getDescription2());
      item.add(o.getDescription3());
      item.add(o.getDescription4());
      item.add(o.getDescription5());
      item.add(o.getDisplayname());
      item.add(o.getInstructions());
      item.add(o.isMinusprice());
      item.add(o.isLocked());
      item.add(o.isAlwaysssplit());
      item.add(o.isNegativetender());
      // A missing colour is written as "NOTSET" instead of null.
      item.add(o.getColor() == null ? "NOTSET" : o.getColor());
      item.add(o.getNumber1());
      item.add(o.getNumber2());

      if (o.getQuantitycontrol() != null) {
        item.add(o.getQuantitycontrol().isActive() ? "Y" : "N");
        item.add(MathImpl.getInstance().convert(appctx, o.getQuantitycontrol().getCurrentquantity()));
        item.add(MathImpl.getInstance().convert(appctx, o.getQuantitycontrol().getNotificationquantity()));
        item.add(o.getQuantitycontrol().isUsestandard() ? "Y" : "N");
        item.add(MathImpl.getInstance().convert(appctx, o.getQuantitycontrol().getStandardquantity()));
      } else {
        // Five nulls stand in for the five quantity control values, so meccode and the later
        // columns keep the same positions whether quantitycontrol is present or not.
        item.add(null);
        item.add(null);
        item.add(null);
        item.add(null);
        item.add(null);
      }

      item.add(o.getMeccode());
      item.add(o.getDetailcategory());
      item.add(o.getFinancetype());
      item.add(o.getSortorder());
      item.add(o.getPricelevel());
      // The list is added to the row first and filled afterwards; the column holds an empty list
      // when the article has no lookup meccodes.
      List<Integer> lookupmeccodes = new ArrayList<>();
      item.add(lookupmeccodes);
      if (o.getLookupmeccode() != null) {
        lookupmeccodes.addAll(o.getLookupmeccode());
      }

      items.add(item);

      List<List<Object>> priceObjs = new ArrayList<>();
      item.add(priceObjs);
      // The row is already in items before its price list is filled, so every article row ends
      // with a price list, even an empty one.
      if (o.getPriceobjects() == null || o.getPriceobjects().getPrice().isEmpty()) {
        // Keine Preisobjekte
        continue;
      }
      // Each price row is one fixed-layout list; the trailing comments give the index of that
      // column, so price1 is index 4 and price7 is index 10.
      for (Articleprice p : o.getPriceobjects().getPrice()) {
        List<Object> obj = new ArrayList<>();
        priceObjs.add(obj);

        obj.add(String.valueOf(p.getSite()));// 0
        obj.add(String.valueOf(p.getMenucard()));// 1
        obj.add(p.isActive() ? "Y" : "N");// 2
        // A null delete flag counts as "N"; only an explicit true gives "Y".
        obj.add(p.isDelete() != null && p.isDelete() ? "Y" : "N");// 3
        // All 20 prices plus price per unit and fixed price pass through formatDouble, so they
        // reach the row as strings with a dot separator.
        obj.add(formatDouble(p.getPrice1())); // 4
        obj.add(formatDouble(p.getPrice2()));
        obj.add(formatDouble(p.getPrice3()));
        obj.add(formatDouble(p.getPrice4()));
        obj.add(formatDouble(p.getPrice5()));
        obj.add(formatDouble(p.getPrice6()));
        obj.add(formatDouble(p.getPrice7())); // 10
        obj.add(formatDouble(p.getPrice8()));
        obj.add(formatDouble(p.getPrice9()));
        obj.add(formatDouble(p.getPrice10()));
        obj.add(formatDouble(p.getPrice11()));
        obj.add(formatDouble(p.getPrice12()));
        obj.add(formatDouble(p.getPrice13()));
        obj.add(formatDouble(p.getPrice14()));
        obj.add(formatDouble(p.getPrice15()));
        obj.add(formatDouble(p.getPrice16()));
        obj.add(formatDouble(p.getPrice17())); // 20
        obj.add(formatDouble(p.getPrice18()));
        obj.add(formatDouble(p.getPrice19()));
        obj.add(formatDouble(p.getPrice20()));
        obj.add(formatDouble(p.getPriceperunit()));
        obj.add(formatDouble(p.getFixedprice()));

        obj.add(p.getDdmapping1());
        obj.add(p.getDdmapping2());
        obj.add(p.getDdmapping3());
        obj.add(p.getDdmapping4());
        obj.add(p.getDdmapping5());
        obj.add(p.getDdmapping6());
        obj.add(p.getDdmapping7());
        obj.add(p.getDdmapping8());
        obj.add(p.getDdmapping9());
        obj.add(p.getDdmapping10());
        obj.add(p.getDdmapping11());
        obj.add(p.getDdmapping12());
        obj.add(p.getDdmapping13());
        obj.add(p.getDdmapping14());
        obj.add(p.getDdmapping15());
        obj.add(p.getDdmapping16());
        obj.add(p.getDdmapping17());
        obj.add(p.getDdmapping18());
        obj.add(p.getDdmapping19());
        obj.add(p.getDdmapping20());

        obj.add(p.isOpenprice() != null && p.isOpenprice() ? "Y" : "N");
        obj.add(p.isProvisionfree() != null && p.isProvisionfree() ? "Y" : "N");
        obj.add(p.isWeightingarticle() != null && p.isWeightingarticle() ? "Y" : "N");
        obj.add(p.isWithfax() != null && p.isWithfax() ? "Y" : "N");
        obj.add(p.isShowtenders() != null && p.isShowtenders() ? "Y" : "N");
        obj.add(p.isCancellationreason() != null && p.isCancellationreason() ? "Y" : "N");
        obj.add(p.isPrintonhold() != null && p.isPrintonhold() ? "Y" : "N");

        // String.valueOf writes a null value as the text "null", not as a null entry.
        obj.add(String.valueOf(p.getPreparationtime()));
        obj.add(String.valueOf(p.getBondelay()));
        obj.add(String.valueOf(p.getControllingtime()));
        // A missing rabattable flag counts as "Y", unlike the other optional flags above, which
        // count as "N" when missing.
        obj.add(p.isRabattable() == null ? "Y" : p.isRabattable() ? "Y" : "N");

        if (p.getDdmode() != null) {
          obj.add(p.getDdmode().getMode());
          obj.add(String.valueOf(p.getDdmode().getDrinkdispenser()));
          if (p.getDdmode().getTapster() != null) {
            obj.add(String.valueOf(p.getDdmode().getTapster()));
          } else {
            obj.add(null);
          }
        } else {
          // Without a ddmode the mode column reads "NONE" and dispenser and tapster stay null, so
          // each price row still has three columns here.
          obj.add("NONE");
          obj.add(null);
          obj.add(null);
        }

        obj.add(String.valueOf(p.getVat1()));
        obj.add(String.valueOf(p.getVat2()));
        obj.add(String.valueOf(p.getStockarticle()));

        if (p.getBons() != null) {
          obj.add(String.valueOf(p.getBons().getBon1()));
          obj.add(String.valueOf(p.getBons().getVbon1()));
          obj.add(String.valueOf(p.getBons().getBon2()));
          obj.add(String.valueOf(p.getBons().getVbon2()));
          obj.add(String.valueOf(p.getBons().getBon3()));
          obj.add(String.valueOf(p.getBons().getVbon3()));
          obj.add(String.valueOf(p.getBons().getBon4()));
          obj.add(String.valueOf(p.getBons().getVbon4()));
          obj.add(String.valueOf(p.getBons().getBon5()));
          obj.add(String.valueOf(p.getBons().getVbon5()));
          obj.add(String.valueOf(p.getBons().getCourseBon()));
          obj.add(String.valueOf(p.getBons().getVcourseBon()));
        } else {
          // Twelve nulls match the twelve bon values of the other branch, keeping tags, tenders
          // and the later lists at the same positions in every price row.
          for (int i = 0; i < 12; i++) {
            obj.add(null); // keine Bons: gleiche Anzahl Spalten leer lassen
          }
        }
        // The five id lists below are always present, empty when the source element is missing,
        // and their values are converted to strings.
        List<String> tags = new ArrayList<>();
        obj.add(tags);
        if (p.getTags() != null) {
          for (Integer tag : p.getTags().getTag()) {
            tags.add(String.valueOf(tag));
          }
        }

        List<String> tenders = new ArrayList<>();
        obj.add(tenders);
        if (p.getTenders() != null) {
          for (Integer tender : p.getTenders().getArticle()) {
            tenders.add(String.valueOf(tender));
          }
        }

        List<String> chains = new ArrayList<>();
        obj.add(chains);
        if (p.getChainarticles() != null) {
          for (Integer chain : p.getChainarticles().getArticle()) {
            chains.add(String.valueOf(chain));
          }
        }

        List<String> tendermecs = new ArrayList<>();
        obj.add(tendermecs);
        if (p.getTendermecs() != null) {
          for (Integer mec : p.getTendermecs().getMec()) {
            tendermecs.add(String.valueOf(mec));
          }
        }

        List<String> tenderexclusives = new ArrayList<>();
        obj.add(tenderexclusives);
        if (p.getTenderexclusions() != null) {
          for (Integer tender : p.getTenderexclusions().getArticle()) {
            tenderexclusives.add(String.valueOf(tender));
          }
        }

      }

    }
  }

  /**
   * gibt Preis als String aus.
   *
   * @param price Preis, darf null sein
   * @return Preis mit zwei Nachkommastellen, "0.0" bei null
   */
  private String formatDouble(Double price) {
    // A missing price yields "0.0" with one decimal, while present prices always carry two, so 0
    // gives "0.00" and null gives "0.0".
    if (price == null)
      return "0.0";
    else
      return formatDouble(price.doubleValue(), Locale.US);
  }

  /**
   * Always exactly two fraction digits, formatted for the given locale. With Locale.US, 1234.5
   * gives "1,234.50", with a grouping comma.
   */
  private String formatDouble(double dbl, Locale locale) {
    NumberFormat f = NumberFormat.getInstance(locale);
    f.setMaximumFractionDigits(2);
    f.setMinimumFractionDigits(2);
    return f.format(dbl);
  }

}
