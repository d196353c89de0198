package amadeus.biz.replication.rest;

import amadeus.biz.push.impl.Base64;
import amadeus.biz.replication.ImageTool;
import amadeus.biz.replication.rest.code.Article;
import amadeus.biz.replication.rest.code.Articleprice;
import amadeus.biz.replication.rest.code.Data;
import amadeus.biz.replication.rest.code.ObjectFactory;
import amadeus.common.ApplicationContext;
import amadeus.tools.MathImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public final class RestTool {

  private final ObjectFactory factory = new ObjectFactory();

  /**
   * A null cell gives 0. A non-null cell must already be an Integer, or the cast throws
   * ClassCastException.
   */
  public int getInt(List<Object> item, int nbr) {
    return item.get(nbr) != null ? ((Integer) item.get(nbr)).intValue() : 0;
  }

  /**
   * A null cell gives 0. A non-null cell must already be a Long, or the cast throws
   * ClassCastException.
   */
  public long getLong(List<Object> item, int nbr) {
    return item.get(nbr) != null ? ((Long) item.get(nbr)).longValue() : 0L;
  }

  @SuppressWarnings("unchecked")
  private void mapArticlesToXml(ApplicationContext appctx, List<List<Object>> items, Data data) {

    for (List<Object> item : items) {
      Article elem = factory.createArticle();
      data.getArticle().add(elem);
      // Columns 0, 26, 27 and 28 must hold numeric Strings. A null or non-numeric cell aborts
      // mapping of the whole list, and column 1 is never read.
      elem.setNumber(Integer.valueOf((String)item.get(0)));
      // Names and descriptions are XML-escaped before they are set. Function, color and the number
      // fields are stored without escaping.
      elem.setName(StringEscapeUtils.escapeXml((String)item.get(2)));
      // Flags are true only for exactly "Y". Null, "y" and every other value read as false.
      elem.setActive("Y".equals(item.get(3)));
      elem.setDescription(StringEscapeUtils.escapeXml((String)item.get(4)));
      elem.setImage(StringEscapeUtils.escapeXml((String)item.get(5)));
      elem.setFunction(((String)item.get(6)));

      // Optional texts are set only when they contain something besides whitespace, so blank
      // columns produce no element rather than an empty one.
      if (StringUtils.trimToNull((String)item.get(7)) != null)
        elem.setName1(StringEscapeUtils.escapeXml((String)item.get(7)));
      if (StringUtils.trimToNull((String)item.get(8)) != null)
        elem.setName2(StringEscapeUtils.escapeXml((String)item.get(8)));
      if (StringUtils.trimToNull((String)item.get(9)) != null)
        elem.setName3(StringEscapeUtils.escapeXml((String)item.get(9)));
      if (StringUtils.trimToNull((String)item.get(10)) != null)
        elem.setName4(StringEscapeUtils.escapeXml((String)item.get(10)));
      if (StringUtils.trimToNull((String)item.get(11)) != null)
        elem.setName5(StringEscapeUtils.escapeXml((String)item.get(11)));
      if (StringUtils.trimToNull((String)item.get(12)) != null)
        elem.setDescription1(StringEscapeUtils.escapeXml((String)item.get(12)));
      if (StringUtils.trimToNull((String)item.get(13)) != null)
        elem.setDescription2(StringEscapeUtils.escapeXml((String)item.get(13)));
      if (StringUtils.trimToNull((String)item.get(14)) != null)
        elem.setDescription3(StringEscapeUtils.escapeXml((String)item.get(14)));
      if (StringUtils.trimToNull((String)item.get(15)) != null)
        elem.setDescription4(StringEscapeUtils.escapeXml((String)item.get(15)));
      if (StringUtils.trimToNull((String)item.get(16)) != null)
        elem.setDescription5(StringEscapeUtils.escapeXml((String)item.get(16)));
      if (StringUtils.trimToNull((String)item.get(17)) != null)
        elem.setDisplayname(StringEscapeUtils.escapeXml((String)item.get(17)));
      if (StringUtils.trimToNull((String)item.get(18)) != null)
        elem.setInstructions(StringEscapeUtils.escapeXml((String)item.get(18)));

      elem.setMinusprice("Y".equals(item.get(19)));
      elem.setLocked("Y".equals(item.get(20)));

      // Quantity control is attached only when column 21 is "Y", so the active flag set on it is
      // always true; without the "Y" the article carries no quantitycontrol element at all.
      if ("Y".equals(item.get(21))) {
        Article.Quantitycontrol qc = factory.createArticleQuantitycontrol();
        elem.setQuantitycontrol(qc);
        qc.setActive("Y".equals(item.get(21)));
        // Raw Long quantities are converted through MathImpl with the context before they are
        // stored. Null handling is left to convert.
        qc.setCurrentquantity(MathImpl.getInstance().convert(appctx, (Long)item.get(22)));
        qc.setNotificationquantity(MathImpl.getInstance().convert(appctx, (Long)item.get(23)));
        qc.setUsestandard("Y".equals(item.get(24)));
        qc.setStandardquantity(MathImpl.getInstance().convert(appctx, (Long)item.get(25)));
      }

      elem.setMeccode(Integer.valueOf((String)item.get(26)));
      elem.setDetailcategory(Integer.valueOf((String)item.get(27)));
      elem.setFinancetype(Integer.valueOf((String)item.get(28)));

      // Blank or whitespace-only cells leave the value unset. Otherwise the untrimmed text is
      // parsed, so a cell such as " 5" throws NumberFormatException.
      if (StringUtils.trimToNull((String)item.get(29)) != null)
        elem.setSortorder(StringUtils.trimToNull((String)item.get(29)) != null ? Integer.valueOf((String)item.get(29)) : null);
      if (StringUtils.trimToNull((String)item.get(30)) != null)
        elem.setPricelevel(StringUtils.trimToNull((String)item.get(30)) != null ? Integer.valueOf((String)item.get(30)) : null);

      // Column 31 must be a non-null list of Integer; a null list stops the loop with an
      // exception.
      for (Integer mec : (List<Integer>)item.get(31))
        elem.getLookupmeccode().add(mec);

      if (StringUtils.trimToNull((String)item.get(32)) != null)
        elem.setAlwaysssplit("Y".equals(item.get(32)));
      if (StringUtils.trimToNull((String)item.get(33)) != null)
        elem.setNegativetender("Y".equals(item.get(33)));

      if (StringUtils.trimToNull((String)item.get(34)) != null)
        elem.setColor((String)item.get(34));
      if (StringUtils.trimToNull((String)item.get(35)) != null)
        elem.setNumber1((String)item.get(35));
      if (StringUtils.trimToNull((String)item.get(36)) != null)
        elem.setNumber2((String)item.get(36));

      // A price list element is always attached, even when column 37 holds no rows.
      Article.Priceobjects pricelist = factory.createArticlePriceobjects();
      elem.setPriceobjects(pricelist);
      for (List<Object> price : (List<List<Object>>)item.get(37)) {
        Articleprice obj = factory.createArticleprice();
        pricelist.getPrice().add(obj);

        obj.setSite(Integer.valueOf((String)price.get(0)));
        obj.setMenucard(Integer.valueOf((String)price.get(1)));
        obj.setActive("Y".equals(price.get(2)));
        obj.setPrice1(Double.valueOf((String)price.get(3)));

        // Only the exact text "0.00" leaves an optional price unset. "0" or "0.0" still parses and
        // is set to 0.0, and a null cell reaches Double.valueOf and throws.
        if (!"0.00".equals(price.get(4)))
          obj.setPrice2(Double.valueOf((String)price.get(4)));
        if (!"0.00".equals(price.get(5)))
          obj.setPrice3(Double.valueOf((String)price.get(5)));
        if (!"0.00".equals(price.get(6)))
          obj.setPrice4(Double.valueOf((String)price.get(6)));
        if (!"0.00".equals(price.get(7)))
          obj.setPrice5(Double.valueOf((String)price.get(7)));
        if (!"0.00".equals(price.get(8)))
          obj.setPrice6(Double.valueOf((String)price.get(8)));
        if (!"0.00".equals(price.get(9)))
          obj.setPrice7(Double.valueOf((String)price.get(9)));
        if (!"0.00".equals(price.get(10)))
          obj.setPrice8(Double.valueOf((String)price.get(10)));
        if (!"0.00".equals(price.get(11)))
          obj.setPrice9(Double.valueOf((String)price.get(11)));
        if (!"0.00".equals(price.get(12)))
          obj.setPrice10(Double.valueOf((String)price.get(12)));

        if (!"0.00".equals(price.get(13)))
          obj.setPrice11(Double.valueOf((String)price.get(13)));
        if (!"0.00".equals(price.get(14)))
          obj.setPrice12(Double.valueOf((String)price.get(14)));
        if (!"0.00".equals(price.get(15)))
          obj.setPrice13(Double.valueOf((String)price.get(15)));
        if (!"0.00".equals(price.get(16)))
          obj.setPrice14(Double.valueOf((String)price.get(16)));
        if (!"0.00".equals(price.get(17)))
          obj.setPrice15(Double.valueOf((String)price.get(17)));
        if (!"0.00".equals(price.get(18)))
          obj.setPrice16(Double.valueOf((String)price.get(18)));
        if (!"0.00".equals(price.get(19)))
          obj.setPrice17(Double.valueOf((String)price.get(19)));
        if (!"0.00".equals(price.get(20)))
          obj.setPrice18(Double.valueOf((String)price.get(20)));
        if (!"0.00".equals(price.get(21)))
          obj.setPrice19(Double.valueOf((String)price.get(21)));
        if (!"0.00".equals(price.get(22)))
          obj.setPrice20(Double.valueOf((String)price.get(22)));

        obj.setPriceperunit(Double.valueOf((String)price.get(23)));
        obj.setFixedprice(Double.valueOf((String)price.get(24)));

        // Mapping cells must be non-null Strings here, because a null cell fails on isEmpty. An
        // empty string leaves the mapping unset, while whitespace is kept and set as is.
        if (!((String)price.get(25)).isEmpty())
          obj.setDdmapping1((String)price.get(25));
        if (!((String)price.get(26)).isEmpty())
          obj.setDdmapping2((String)price.get(26));
        if (!((String)price.get(27)).isEmpty())
          obj.setDdmapping3((String)price.get(27));
        if (!((String)price.get(28)).isEmpty())
          obj.setDdmapping4((String)price.get(28));
        if (!((String)price.get(29)).isEmpty())
          obj.setDdmapping5((String)price.get(29));

        if (!((String)price.get(30)).isEmpty())
          obj.setDdmapping6((String)price.get(30));
        if (!((String)price.get(31)).isEmpty())
          obj.setDdmapping7((String)price.get(31));
        if (!((String)price.get(32)).isEmpty())
          obj.setDdmapping8((String)price.get(32));
        if (!((String)price.get(33)).isEmpty())
          obj.setDdmapping9((String)price.get(33));
        if (!((String)price.get(34)).isEmpty())
          obj.setDdmapping10((String)price.get(34));

        if (!((String)price.get(35)).isEmpty())
          obj.setDdmapping11((String)price.get(35));
        if (!((String)price.get(36)).isEmpty())
          obj.setDdmapping12((String)price.get(36));
        if (!((String)price.get(37)).isEmpty())
          obj.setDdmapping13((String)price.get(37));
        if (!((String)price.get(38)).isEmpty())
          obj.setDdmapping14((String)price.get(38));
        if (!((String)price.get(39)).isEmpty())
          obj.setDdmapping15((String)price.get(39));

        if (!((String)price.get(40)).isEmpty())
          obj.setDdmapping16((String)price.get(40));
        if (!((String)price.get(41)).isEmpty())
          obj.setDdmapping17((String)price.get(41));
        if (!((String)price.get(42)).isEmpty())
          obj.setDdmapping18((String)price.get(42));
        if (!((String)price.get(43)).isEmpty())
          obj.setDdmapping19((String)price.get(43));
        if (!((String)price.get(44)).isEmpty())
          obj.setDdmapping20((String)price.get(44));

        obj.setOpenprice("Y".equals(price.get(45)));
        obj.setWeightingarticle("Y".equals(price.get(46)));
        obj.setWithfax("Y".equals(price.get(47)));
        obj.setShowtenders("Y".equals(price.get(48)));
        obj.setCancellationreason("Y".equals(price.get(49)));
        obj.setPrintonhold("Y".equals(price.get(50)));

        obj.setPreparationtime(getInteger(price, 51));
        obj.setBondelay(getInteger(price, 52));
        obj.setControllingtime(getInteger(price, 53));

        obj.setRabattable("Y".equals(price.get(54)));

        // The drink dispenser mode is emitted unless the cell is exactly "NONE". A null cell
        // therefore still creates a ddmode element, with a null mode.
        if (!"NONE".equals(price.get(55))) {
          Articleprice.Ddmode dd = factory.createArticlepriceDdmode();
          obj.setDdmode(dd);
          dd.setMode((String)price.get(55));
          dd.setDrinkdispenser(price.get(56) != null ? Integer.valueOf((String)price.get(56)) : null);
          dd.setTapster(price.get(57) != null ? Integer.valueOf((String)price.get(57)) : null);
        }

        // Null VAT and stock cells stay null instead of becoming 0, unlike the time columns, which
        // go through getInteger.
        obj.setVat1(price.get(58) != null ? Integer.valueOf((String)price.get(58)) : null);
        obj.setVat2(price.get(59) != null ? Integer.valueOf((String)price.get(59)) : null);
        obj.setStockarticle(price.get(60) != null ? Integer.valueOf((String)price.get(60)) : null);

        // A bons element is always attached, even when every bon column is null, so it may be
        // empty.
        Articleprice.Bons bons = factory.createArticlepriceBons();
        obj.setBons(bons);

        // Each of the five bon slots takes at most one value: when both columns are filled, the
        // bon column wins and the vbon column is ignored; when both are null, nothing is set.
        if (price.get(61) != null || price.get(62) != null)
          if (price.get(61) != null)
            bons.setBon1(Integer.valueOf((String)price.get(61)));
          else
            bons.setVbon1(Integer.valueOf((String)price.get(62)));
        if (price.get(63) != null || price.get(64) != null)
          if (price.get(63) != null)
            bons.setBon2(Integer.valueOf((String)price.get(63)));
          else
            bons.setVbon2(Integer.valueOf((String)price.get(64)));
        if (price.get(65) != null || price.get(66) != null)
          if (price.get(65) != null)
            bons.setBon3(Integer.valueOf((String)price.get(65)));
          else
            bons.setVbon3(Integer.valueOf((String)price.get(66)));
        if (price.get(67) != null || price.get(68) != null)
          if (price.get(67) != null)
            bons.setBon4(Integer.valueOf((String)price.get(67)));
          else
            bons.setVbon4(Integer.valueOf((String)price.get(68)));
        if (price.get(69) != null || price.get(70) != null)
          if (price.get(69) != null)
            bons.setBon5(Integer.valueOf((String)price.get(69)));
          else
            bons.setVbon5(Integer.valueOf((String)price.get(70)));
        if (price.get(71) != null || price.get(72) != null)
          if (price.get(72) != null)
            bons.setCourseBon(Integer.valueOf((String)price.get(72)));
          else
            bons.setVcourseBon(Integer.valueOf((String)price.get(71)));

        obj.setProvisionfree("Y".equals(price.get(73)));

        // Each list column may be null or empty, and then its wrapper element is left out
        // entirely. Every entry must parse as an integer, or the whole mapping call fails.
        List<String> tags = (List<String>)price.get(74);
        if (tags != null && !tags.isEmpty()) {
          Articleprice.Tags t = factory.createArticlepriceTags();
          obj.setTags(t);

          for (String tag : tags)
            t.getTag().add(Integer.valueOf(tag));
        }

        List<String> tenders = (List<String>)price.get(75);
        if (tenders != null && !tenders.isEmpty()) {
          Articleprice.Tenders t = factory.createArticlepriceTenders();
          obj.setTenders(t);

          for (String tender : tenders)
            t.getArticle().add(Integer.valueOf(tender));
        }

        List<String> chainarticles = (List<String>)price.get(76);
        if (chainarticles != null && !chainarticles.isEmpty()) {
          Articleprice.Chainarticles t = factory.createArticlepriceChainarticles();
          obj.setChainarticles(t);

          for (String chain : chainarticles)
            t.getArticle().add(Integer.valueOf(chain));
        }

        List<String> tendermecs = (List<String>)price.get(77);
        if (tendermecs != null && !tendermecs.isEmpty()) {
          Articleprice.Tendermecs t = factory.createArticlepriceTendermecs();
          obj.setTendermecs(t);

          for (String chain : tendermecs)
            t.getMec().add(Integer.valueOf(chain));
        }

        List<String> tenderexclusions = (List<String>)price.get(78);
        if (tenderexclusions != null && !tenderexclusions.isEmpty()) {
          Articleprice.Tenderexclusions t = factory.createArticlepriceTenderexclusions();
          obj.setTenderexclusions(t);

          for (String tender : tenderexclusions)
            t.getArticle().add(Integer.valueOf(tender));
        }
      }
    }
  }

  /**
   * Any failure, such as null, a non-numeric string or a value that is not a String, yields 0
   * instead of an exception, so a missing time column becomes 0 rather than null.
   */
  public Integer getInteger(List<Object> price, int idx) {
    try {
      return Integer.valueOf((String)price.get(idx));
    } catch (Exception exc) {
    }
    return 0;
  }

  // Resizes the image to a PNG data URI; JPEG data URIs and failures yield null.
  private String adaptImage(String image) {
    if (StringUtils.trimToNull(image) != null
        && (image.startsWith("data:image/png;base64,") || !image.startsWith("data:image/jpeg;base64,")))
      try {
        // Keeps only the payload after the base64 marker. Input without the marker yields an empty
        // string here.
        String data = StringUtils.substringAfter(image, ";base64,");
        byte[] bytes = Base64.decode(data);
        // The image is resized with the arguments 200, 150, 4 and 3, and a null result is passed
        // on as null.
        bytes = ImageTool.getInstance().resize(new ByteArrayInputStream(bytes), 200, 150, 4, 3);
        if (bytes == null)
          return null;
        // The output is always labelled as PNG, whatever the input type was.
        return "data:image/png;base64," + Base64.encodeBytes(bytes);
      } catch (IOException e) {
      }
    return null;
  }

}
