/*
 * Serves a per-session ordering terminal over HTTP: a POST with type=login stores a table name in
 * a TallyUp kept in the HTTP session, and every request, GET or POST, then runs through doGet.
 * doGet first answers small parameter commands (image downloads, terminate, order balance, book,
 * cancel, log) with short plain bodies, and otherwise renders one of four Velocity templates:
 * login, index, order overview or article list. Table state comes from AsqlController as a JAXB
 * document, which parseXml turns into a DOM that extractTallyUp and extractArticleList read
 * through parseDataset's key/value maps. Pictures are merged by makeBigFatImage into one tall PNG
 * strip kept in the TallyUp as a data URI, and a lazily looked-up WebSessionRemote, held by the
 * servlet instance, supplies mec codes and article details.
 */
package amadeus.web.apad;

import amadeus.biz.push.impl.Base64;
import amadeus.biz.session.WebSessionRemote;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.Organization;
import amadeus.common.dao.OrganizationDao;
import amadeus.i18n.Language;
import amadeus.tools.AmadeusComparator;
import amadeus.tools.velocity.Translator;
import amadeus.tools.velocity.VelocityProvider;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.dom.DOMResult;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TallyUpController extends HttpServlet
{

   private static final long serialVersionUID = 1L;

   /**
    * Data URI prefix, 22 characters long, put in front of every composed image and cut off again
    * with substring before decoding, so stored images must always start with exactly this text.
    */
   private static final String IMAGE_HEADER = "data:image/png;base64,";

   @Override
   protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
      VelocityProvider.getInstance().init(getServletContext().getRealPath("/"));

      // Must run before any getParameter call, including the one in getLanguage, because the
      // request encoding only affects parameters that have not been read yet.
      request.setCharacterEncoding("UTF-8");

      final Language language  = getLanguage(request);
      final Translator trl     = Translator.getInstance("tallyup", language);
      // One TallyUp per HTTP session holds table, orders, mec codes and cached images; it is
      // created here on first use so every branch below can rely on it being non-null.
      TallyUp          tallyup = (TallyUp) request.getSession().getAttribute("tallyup");

      if (tallyup == null)
      {
         tallyup = new TallyUp();
         request.getSession().setAttribute("tallyup", tallyup);
      }

      // ---

      if (request.getParameter("mecimg") != null)
      {
         // Answered before the no-cache headers are set, so the category strip may be cached for
         // an hour; with no image stored the response body stays empty.
         if (tallyup.getMecCodeImage() != null)
         {
            response.setHeader("Cache-Control", "max-age=3600, must-revalidate");
            response.setHeader("Content-Type", "image/png");
            response.getOutputStream().write(Base64.decode(tallyup.getMecCodeImage().substring(IMAGE_HEADER.length())));
         }
         return;
      }
      else
      {
         // ajax-calls should never be cached
         response.setHeader("Pragma", "no-cache");
         response.setHeader("Cache-Control", "no-cache");
         response.setDateHeader("Expires", 0);

         // The article strip is sent with the no-cache headers set above, unlike the category
         // strip.
         if (request.getParameter("artimg") != null)
         {
            if (tallyup.getArticleImage() != null)
            {
               response.setHeader("Content-Type", "image/png");
               response.getOutputStream().write(Base64.decode(tallyup.getArticleImage().substring(IMAGE_HEADER.length())));
            }
            return;
         }
         else if (request.getParameter("terminate") != null)
         {
            //
            // Terminate the terminal ...
            //
            request.getSession().removeAttribute("tallyup");
            response.getWriter().write("okay");
            return;
         }
         else if (request.getParameter("orderbalance") != null)
         {
            //
            // TODO : add error handling for orders ...
            //
            response.getWriter().write(tallyup.getOrderCount() + "|" + tallyup.getOrderBalance());
            return;
         }
         else if (request.getParameter("book") != null)
         {
            int count = 0;
            try
            {
               int articleNumber = Integer.valueOf(request.getParameter("book"));
               // A count of +1 books one unit of the article; the value returned by order is
               // echoed to the client, and a non-numeric parameter skips the call and echoes 0.
               count = tallyup.order(articleNumber, 1);
            }
            catch (NumberFormatException exc) { noop(); }
            response.getWriter().write(String.valueOf(count));
            return;
         }
         else if (request.getParameter("cancel") != null)
         {
            int count = 0;
            try
            {
               int articleNumber = Integer.valueOf(request.getParameter("cancel"));
               // Same as booking but with -1, so one unit is taken back.
               count = tallyup.order(articleNumber, -1);
            }
            catch (NumberFormatException exc) { noop(); }
            response.getWriter().write(String.valueOf(count));
            return;
         }
         else if (request.getParameter("log") != null)
         {
            // The client text is written to standard output and acknowledged with a fixed reply.
            System.out.println(request.getParameter("log"));
            response.getWriter().write("<okay />");
            return;
         }
      }

      // ---
      response.setHeader("Content-Type", "text/html; charset=UTF-8");

      String result = null;

      final Map<String, Object> params = new HashMap<String, Object>();
      params.put("trl", trl);

      // Any request carrying an ipad parameter skips this branch and, if a table is set, gets the
      // full index page instead of a fragment.
      if (request.getParameter("mec") != null && request.getParameter("ipad") == null)
      {
         String mec = request.getParameter("mec");

         // A blank mec falls back to the number of the first stored mec code.
         if (mec == null || StringUtils.trimToNull(mec) == null)
            mec = (String) tallyup.getMecCodes().get(0).get("number");

         String template;

         // priority #1
         if ("0".equals(mec))
         {
            // -- get order overview
            org.w3c.dom.Document doc = null;

            // -- check order booking
            if (request.getParameter("commit") != null)
            {
               StringBuffer order = new StringBuffer();
               for (TallyUp.Article a : tallyup.getOrders())
               {
                  // Example: counts 2 and 1 for order numbers 101 and 205 on table 7 give " book
                  // plu 2*101; book plu 1*205; table 7;", which the trim below turns into a string
                  // without the leading space.
                  order.append(" book plu " + a.getCount() + "*" + a.getOrderNumber() + ";");
               }
               order.append(" table " + tallyup.getTable() + ";");

               doc = parseXml(AsqlController.getInstance().execute(tallyup.getTable(), StringUtils.trim(order.toString())));
               // Pending orders are cleared once the command has run, whatever document came back.
               tallyup.clearAllOrders();
            }
            else if (request.getParameter("clearorder") != null)
            {
               tallyup.clearAllOrders();
            }

            // Without a commit, or when the commit's document could not be converted, the current
            // table state is fetched with a null command.
            if (doc == null)
               doc = parseXml(AsqlController.getInstance().execute(tallyup.getTable(), null));

            if (doc != null)
               extractTallyUp(tallyup, doc);

            params.put("articles", tallyup.getArticles());
            params.put("orders", tallyup.getOrders());
            template = "templates/apad/overview.vm";
         }
         else
         {
            // -- get articles
            org.w3c.dom.Document doc = parseXml(AsqlController.getInstance().execute(tallyup.getTable(), null));
            if (doc != null)
               extractTallyUp(tallyup, doc);

            String command = null;
            try
            {
               // Example: mec " 3 " becomes "plu mec 3;"; a non-numeric mec leaves the command
               // null, so doc is null and the article list comes out empty.
               command = "plu mec " + Integer.valueOf(StringUtils.trim(mec)) + ";";
            }
            catch (NumberFormatException exc) { noop(); }
            doc = command != null ? parseXml(AsqlController.getInstance().execute(tallyup.getTable(), command)) : null;

            tallyup.setMecArticles(extractArticleList(doc));
            params.put("articles", tallyup.getMecArticles());
            params.put("mec", mec);

            // Built only while no article image is stored, so the strip keeps the article list it
            // was first made from until the TallyUp is replaced.
            if (tallyup.getArticleImage() == null)
               tallyup.setArticleImage(makeBigFatImage(tallyup.getMecArticles()));

            try
            {
               int nbr = Integer.valueOf(mec);
               // The mec code's name plus " Angebote" becomes the query text for the template; a
               // missing or empty code sets no query.
               Map<String, Object> meccode = getWebSession().getMecCode(nbr);
               if (meccode != null && !meccode.isEmpty())
                  params.put("query", (meccode.get("name") + " Angebote"));
            }
            catch (NumberFormatException exc) { noop(); }

            template = "templates/apad/articles.vm";
         }

         params.put("tallyup", tallyup);
         response.getWriter().write(VelocityProvider.getInstance().produceOutput(language, template, params));
         return;
      }
      else if (tallyup.getTable() == null)
      {
         // With no table chosen yet, only the login page can be shown.
         result = VelocityProvider.getInstance().produceOutput(language, "templates/apad/login.vm", params);
      }
      else
      {
         // -- make category overview

         if (tallyup.isMecCodesEmpty())
         {
            // -- get all mec codes

            List<Map<String, Object>> meccodes = getWebSession().getMecCodes(-1);
            sortBy(meccodes, "number");

            tallyup.setMecCodes(meccodes);
         }
         params.put("meccodes", tallyup.getMecCodes());

         // The category strip is composed once from the sorted codes; its row order matches the
         // list passed to the template.
         if (tallyup.getMecCodeImage() == null)
            tallyup.setMecCodeImage(makeBigFatImage(tallyup.getMecCodes()));

         // -- request dispatching
         if (request.getParameter("mec") != null)
            params.put("mec", request.getParameter("mec"));
         else params.put("mec", "0");

         // -- check order booking
         if (request.getParameter("commit") != null)
            params.put("commit", request.getParameter("commit"));

         if (request.getParameter("clearorder") != null)
            params.put("clearorder", request.getParameter("clearorder"));

         // -- get orders
         org.w3c.dom.Document doc = parseXml(AsqlController.getInstance().execute(tallyup.getTable(), null));
         if (doc != null)
            extractTallyUp(tallyup, doc);

         params.put("tallyup", tallyup);
         result = VelocityProvider.getInstance().produceOutput(language, "templates/apad/index.vm", params);
      }

      response.getWriter().write(result);
   }

   @Override
   protected void doPost(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException
   {
      VelocityProvider.getInstance().init(getServletContext().getRealPath("/"));

      String type = request.getParameter("type");

      if ("login".equalsIgnoreCase(type))
      {
         // Semicolons are removed because they separate the commands built in doGet; for example "
         // 12;" becomes "12", and a value left blank becomes null and changes nothing.
         String table = request.getParameter("table") != null ? StringUtils.trimToNull(StringUtils.remove(request.getParameter("table"), ';')) : null;

         if (table != null)
         {
            TallyUp tallyup = (TallyUp) request.getSession().getAttribute("tallyup");

            if (tallyup == null)
            {
               tallyup = new TallyUp();
               request.getSession().setAttribute("tallyup", tallyup);
            }
            tallyup.setTable(table);
         }
      }

      // Every POST, login or not, ends with the normal GET handling so the response shows the
      // resulting page.
      doGet(request, response);
   }

   /**
    * Makes a big fat image of all images presented in list of map objects
    * with attribute "image" => where the attribute value has been encoded in
    * Base64. The resulting image is a one-column composed of every image resized
    * to 100x60px.
    *
    * @param list the list consisting a map object with an attribute "image" <br>
    *            for each item.
    * @return a {@link String} representation of the big fat image.
    * @throws IOException
    */
   private String makeBigFatImage(List<Map<String, Object>> list) throws IOException
   {
      // Null and empty input both return the bare prefix with no image data after it.
      if (list == null)
         return IMAGE_HEADER;

      else if (list.size() == 0)
         return IMAGE_HEADER;

      // One 100x60 band per entry: three entries give a 100x180 image, and the entry at index 2 is
      // drawn from y=120 to y=180.
      BufferedImage bigfatImage = new BufferedImage(100, 60 * list.size(), BufferedImage.TYPE_INT_ARGB);
      Graphics2D bfiGraphics2D = bigfatImage.createGraphics();
      bfiGraphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

      int index = 0;
      for (Map<String, Object> obj : list)
      {
         // Entries without an image still advance the index, leaving a transparent band so
         // positions keep matching list indices.
         if (obj.get("image") != null)
         {
            String image = ((String) obj.get("image")).substring(IMAGE_HEADER.length());

            ByteArrayInputStream bytes = new ByteArrayInputStream(Base64.decode(image));
            BufferedImage img = ImageIO.read(bytes);
            bytes.close();

            // Each picture is scaled into its band whatever its own size, using the bilinear hint
            // set above.
            bfiGraphics2D.drawImage(img, 0, (index * 60), 100, 60, null);
         }
         index++;
      }
      // The graphics context is released before encoding so drawing is finished when the PNG is
      // written.
      bfiGraphics2D.dispose();

      return makeInlineImage(bigfatImage);
   }

   /**
    * Translate a {@link BufferedImage} into a Base64 encoded PNG image string.
    *
    * @param img the {@link BufferedImage} to translate
    * @return a Base64 encoded string
    * @throws IOException
    */
   private String makeInlineImage(BufferedImage img) throws IOException
   {
      // A null image gives an empty string, not the bare prefix that makeBigFatImage returns for
      // an empty list.
      if (img == null)
         return "";

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(img, "PNG", out);
      String inline = IMAGE_HEADER + Base64.encodeBytes(out.toByteArray());
      out.close();

      return inline;
   }

   /**
    * Sorts a list of maps by a field.
    * @param list a list of maps
    * @param field sort by field
    */
   @SuppressWarnings("unchecked")
   private void sortBy(List<Map<String, Object>> list, String field)
   {
      // Null or empty lists are left as they are; otherwise the list is sorted in place by the
      // given field.
      if (list != null && !list.isEmpty())
         Collections.sort(list, new AmadeusComparator(field));
   }

   /**
    * Extracts a list of article maps from a Document.
    * @param doc the source document
    * @return the list of article maps
    */
   private List<Map<String, Object>> extractArticleList(org.w3c.dom.Document doc)
   {
      List<Map<String, Object>> articleList = new ArrayList<Map<String, Object>>();
      if (doc == null)
         return articleList;

      NodeList sections = doc.getElementsByTagName("section");
      for (int i = 0; i < sections.getLength(); i++)
      {
         Element section = (Element) sections.item(i);

         // Only sections named plu.list are read; datasets whose type is not article are dropped.
         if (("plu.list").equalsIgnoreCase(section.getAttribute("name")))
         {
            NodeList datasets = section.getChildNodes();

            for (int j = 0; j < datasets.getLength(); j++)
            {
               Map<String, Object> dataset = parseDataset((Element) datasets.item(j));

               if (dataset.containsKey("type") && "article".equalsIgnoreCase((String) dataset.get("type")))
               {
                  try
                  {
                     // Image and description from the web session are copied into the dataset; a
                     // non-numeric article number skips this step, and the dataset is still added.
                     int nbr = Integer.valueOf((String) dataset.get("article.number"));
                     Map<String, Object> article = getWebSession().getArticle(nbr);
                     if (article != null && !article.isEmpty())
                     {
                        if (article.get("image") != null)
                           dataset.put("image", article.get("image"));

                        if (article.get("description") != null)
                           dataset.put("article.description", article.get("description"));
                     }
                  }
                  catch (NumberFormatException exc) { noop(); }

                  articleList.add(dataset);
               }
            }
         }
      }

      return articleList;
   }

   /**
    * Extracts all information from the document for the selected table.
    *
    * @param tallyup the tally up to fill.
    * @param doc the document from ASQL.
    */
   private void extractTallyUp(TallyUp tallyup, org.w3c.dom.Document doc)
   {
      // Sections are searched in the whole document, whatever their depth.
      NodeList sections = doc.getElementsByTagName("section");

      for (int i = 0; i < sections.getLength(); i++)
      {
         Element section = (Element) sections.item(i);

         if (("status").equalsIgnoreCase(section.getAttribute("name")))
         {
            NodeList datasets = section.getChildNodes();

            for (int j = 0; j < datasets.getLength(); j++)
            {
               Map<String, Object> dataset = parseDataset((Element) datasets.item(j));

               if (dataset.get("table.balance") != null)
               {
                  double balance = 0d;
                  try
                  {
                     // An unparseable balance is shown as zero; with the German format and exactly
                     // two decimals, 1234.5 becomes "1.234,50" and 0 becomes "0,00".
                     balance = Double.valueOf((String) dataset.get("table.balance"));
                  }
                  catch (NumberFormatException e) {}

                  NumberFormat nf = NumberFormat.getNumberInstance(Locale.GERMANY);
                  nf.setMaximumFractionDigits(2);
                  nf.setMinimumFractionDigits(2);
                  tallyup.setBalance(nf.format(balance));
               }
               if (dataset.get("organization.name") != null)
               {
                  tallyup.setOrganization((String) dataset.get("organization.name"));
               }
            }
         }
         else if (("table.details").equalsIgnoreCase(section.getAttribute("name")))
         {
            NodeList datasets = section.getChildNodes();

            // The article list is cleared before refilling, so repeated refreshes replace booked
            // articles rather than adding duplicates.
            tallyup.removeAllArticles();

            for (int j = 0; j < datasets.getLength(); j++)
            {
               Map<String, Object> dataset = parseDataset((Element) datasets.item(j));

               if ("article".equals(dataset.get("type")))
               {
                  // A missing plunumber is stored as 0; all other numeric fields are parsed
                  // directly from the dataset strings.
                  tallyup.addArticle(new TallyUp.Article(
                        (String) dataset.get("article.name"),
                        Integer.valueOf((String) dataset.get("article.number")),
                        Integer.valueOf((String) dataset.get("article.count")),
                        Double.valueOf((String) dataset.get("article.priceperunit")),
                        Double.valueOf((String) dataset.get("article.balance")),
                        Integer.valueOf(dataset.get("article.plunumber") != null ? (String) dataset.get("article.plunumber") : "0")));
               }
            }
         }
      }
   }

   /**
    * Parse a dataset object from a {@link org.w3c.dom.Document} an return a {@link Map} with the
    * key pair 'key' / value.
    *
    * @param dataset the dataset to parse.
    * @return a parsed {@link Map}.
    */
   private Map<String, Object> parseDataset(Element dataset)
   {
      Map<String, Object> map = new HashMap<String, Object>();

      // Any element other than a dataset yields an empty map, which callers skip because the keys
      // they check are absent.
      if ("dataset".equalsIgnoreCase(dataset.getNodeName()))
      {
         NodeList vars = dataset.getChildNodes();

         for (int k = 0; k < vars.getLength(); k++)
         {
            Element var = (Element) vars.item(k);

            // Vars without content are skipped, and a repeated key keeps its last value.
            if ("var".equalsIgnoreCase(var.getNodeName()) && var.getFirstChild() != null)
            {
               map.put(var.getAttribute("key"), var.getFirstChild().getNodeValue());
            }
         }
      }

      return map;
   }

   /**
    * Parse a {@link amadeus.jaxb.model.Document} object and return a {@link org.w3c.dom.Document}.
    * @param document to parse
    * @return the parsed {@link org.w3c.dom.Document}
    */
   private org.w3c.dom.Document parseXml(amadeus.jaxb.model.Document document)
   {
      DOMResult domResult = new DOMResult();
      try
      {
         // The JAXB object is marshalled into a DOM tree; on failure the trace is printed and null
         // is returned, and callers then skip extraction.
         JAXBContext.newInstance(amadeus.jaxb.model.Document.class).createMarshaller().marshal(document, domResult);
         return (org.w3c.dom.Document) domResult.getNode();
      }
      catch (JAXBException e)
      {
         e.printStackTrace();
      }

      return null;
   }

   /**
    * Return the selected language.
    *
    * If not set get it via the accept-language header item.
    *
    * @param request the {@link HttpServletRequest}
    * @return the selected {@link Language}.
    */
   private Language getLanguage(HttpServletRequest request)
   {
      Language language = null;
      // An explicit language parameter wins and is remembered in the session for later requests.
      if (request.getParameter("language") != null)
      {
         language = Language.fromString(request.getParameter("language"));
         request.getSession().setAttribute("language", language);
      }
      else if (request.getSession().getAttribute("language") == null)
      {
         // -- TODO : correct mapping needed for accept-language header
         String acceptLang = request.getHeader("Accept-Language");
         // The header language is not stored, so it is read again on every request until a
         // language parameter is sent; for example "de-DE,de;q=0.9" becomes "de".
         if (acceptLang == null)
            acceptLang = "";
         else
            acceptLang = StringUtils.left(acceptLang, 2);

         language = Language.fromString(acceptLang);
      }
      else
      {
         language = (Language) request.getSession().getAttribute("language");
      }

      return language;
   }

   // ---

   private WebSessionRemote webSession = null;

   private boolean isWebSessionAlive()
   {
      if (webSession == null)
         return false;

      try
      {
         // Any exception from the liveness check counts as a dead session, which makes
         // getWebSession build a new one.
         return webSession.isAlive();
      }
      catch (Exception exc) { return false; }
   }

   public WebSessionRemote getWebSession()
   {
      if (!isWebSessionAlive())
      {
         try
         {
            Properties properties = new Properties();
            properties.setProperty("java.naming.factory.initial", "org.apache.openejb.client.LocalInitialContextFactory");

            InitialContext    initialContext    = new InitialContext(properties);
            // The remote session is looked up through an OpenEJB local context factory.
            WebSessionRemote session = (WebSessionRemote) initialContext.lookup("WebSessionRemote");
            // the organization of the apad's ASQL session (by number, as AsqlSession.initialize)
            ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(null);
            Organization org = (Organization) OrganizationDao.getInstance().readByNumber(appctx, AsqlController.ORGANIZATIOM_NUMBER);
            ApplicationController.getInstance().closeApplicationContext(appctx);
            // Falls back to id 2 when no organization with the configured number exists.
            session.login(org != null ? org.getId() : 2);

            webSession = session;
         }
         catch (NamingException exc) { exc.printStackTrace(); }
      }

      return webSession;
   }

   public void closeWebSession()
   {
      if (webSession != null)
      {
         // Setting the field to null afterwards makes the next getWebSession call look up and log
         // in again.
         webSession.close();
         webSession = null;
      }
   }

   // ---

   private void noop() {};

}
