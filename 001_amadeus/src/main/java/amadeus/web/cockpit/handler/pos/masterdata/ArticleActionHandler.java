/*
 * Serves the cockpit screens for POS article master data. On GET, the "action" value picks the
 * work: it either renders the article detail view as a wrapped page with its controller script, or
 * returns a short text, JavaScript or HTML fragment for an in-page call. One DetailView, kept in
 * the HTTP session under "detailview", carries the loaded articles, the current index, the view
 * mode, the message and the parent filter from one request to the next. The parent number and
 * parentmode decide which filter slot of the article queries gets the parent; the other slots get
 * -1. POST saves an article from the form fields, records the outcome on that view, sets request
 * attributes that ask for a "show", and then runs the GET path.
 */
package amadeus.web.cockpit.handler.pos.masterdata;

import amadeus.branch.article.Colour;
import amadeus.branch.article.SalesArticleType;
import amadeus.branch.documents.types.DocumentType;
import amadeus.common.DomainObjectOverview;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.DetailView;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Has no per-request fields, so the one shared instance can serve every request; all per-user
 * state lives in the session's DetailView.
 */
public final class ArticleActionHandler implements ActionHandler {

  /**
   * Created eagerly when the class loads. The private constructor keeps this the only instance,
   * and getInstance hands it out.
   */
  private static ActionHandler instance = new ArticleActionHandler();

  private ArticleActionHandler() {
    super();
  }

  public static ActionHandler getInstance() {
    return instance;
  }

  /**
   * Returns a full page from servlet.wrap for show, new and delete, and a bare string for the
   * other actions. A missing or unknown action falls through to an empty string.
   */
  @Override
  public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {

    String action = request.getParameter("action");

    // A request attribute wins over the parameter. This lets handlePostRequest turn a save into a
    // "show" while the original request's parameters stay in place.
    if (request.getAttribute("action") != null) {
      action = (String) request.getAttribute("action");
    }

    String from = request.getParameter("from");

    // A session view whose id is not "article" is not reused. Dropping it makes the branches below
    // build a new article view instead.
    DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
    if ((dv != null) && (!"article".equals(dv.getId()))) {
      dv = null;
    }

    // Without a parent parameter the parent is 0. A non-numeric value is not caught here, so
    // Integer.valueOf throws NumberFormatException out of this method.
    int parent = (request.getParameter("parent") != null) ? Integer.valueOf(request.getParameter("parent")) : 0;
    String parentmode = request.getParameter("parentmode");

    // A null query means no search was submitted. The view is then kept and only refreshed for
    // "show".
    String query = request.getParameter("q");
    if (query == null) {
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, parent, parentmode);
      } else {
        if ("show".equalsIgnoreCase(action)) {
          // if command is show check if new parent and or parentmode is set
          var nbr = (dv.getItems().size() > dv.getIdx()) ? (String) dv.getItems().get(dv.getIdx()).get("number") : "0";
          // Each filter slot gets the parent only when parentmode names it, ignoring case; every
          // other slot gets -1. For parentmode "menucard" and parent 12 the call is
          // getArticles(null, -1, -1, 12, -1).
          dv.addAllItems(servlet.getWebSession(request.getSession()).getArticles(null, "meccode".equalsIgnoreCase(parentmode) ? parent : -1, "detailcategory".equalsIgnoreCase(parentmode) ? parent : -1, "menucard".equalsIgnoreCase(parentmode) ? parent : -1, "site".equalsIgnoreCase(parentmode) ? parent : -1));
          dv.setParent(parent);
          dv.setParentMode(parentmode);

          if ((nbr != null) && (!"-1".equals(nbr))) {
            // Linear search by article number. With duplicate numbers the last match wins, and
            // with no match this loop leaves the index as it is.
            int idx = 0;
            for (Map<String, Object> item : dv.getItems()) {
              if (nbr.equals(item.get("number"))) {
                dv.setIdx(idx);
              }
              idx++;
            }
          }
        }
      }
    } else {
      // query was passed in
      if (dv == null)
        dv = makeNewDetailView(servlet, request, parent, parentmode);

      // A blank or whitespace-only query resets the search: the list is reloaded with no name
      // filter and the stored query is cleared.
      if (StringUtils.trimToNull(query) == null) {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getArticles(null, "meccode".equalsIgnoreCase(parentmode) ? parent : -1, "detailcategory".equalsIgnoreCase(parentmode) ? parent : -1, "menucard".equalsIgnoreCase(parentmode) ? parent : -1, "site".equalsIgnoreCase(parentmode) ? parent : -1));
        dv.setQuery("");
      } else {
        // The text is wrapped in %, the SQL LIKE wildcard, on both sides, so "cola" becomes
        // "%cola%". This overload takes the pattern as an extra first argument before the same
        // filter slots.
        dv.addAllItems(servlet.getWebSession(request.getSession()).getArticles("%" + query + "%", null, "meccode".equalsIgnoreCase(parentmode) ? parent : -1, "detailcategory".equalsIgnoreCase(parentmode) ? parent : -1, "menucard".equalsIgnoreCase(parentmode) ? parent : -1, "site".equalsIgnoreCase(parentmode) ? parent : -1));
        dv.setQuery(query);
      }
      // Only this branch writes the view back to the session here. In the other branch a reused
      // view is changed in place, and a new one was already stored by makeNewDetailView.
      request.getSession().setAttribute("detailview", dv);
    }

    // By this point dv always exists, either reused or newly built, so no branch below checks it
    // for null. The search box mode follows parentmode by an exact, case-sensitive match.
    if ("menucard".equals(parentmode)) {
      dv.setSearchBoxMode("menucard");
    } else if ("site".equals(parentmode)) {
      dv.setSearchBoxMode("site");
    } else {
      dv.setSearchBoxMode(null);
    }

    dv.getViewMode();

    if ("show".equalsIgnoreCase(action)) {
      dv.setFrom(from);

      // The view choice can also come from a request attribute, which handlePostRequest sets after
      // a save.
      String view = request.getParameter("view");
      if (request.getAttribute("view") != null) {
        view = (String) request.getAttribute("view");
      }

      // Form view needs at least one item. A "form" request on an empty list falls through to the
      // icon view, as does any value other than "form" or "grid", including none.
      if (("form".equals(view)) && (dv.getItems() != null) && (!dv.getItems().isEmpty())) {
        dv.setViewMode(DetailView.ViewMode.form);
      } else if ("grid".equals(view)) {
        dv.setViewMode(DetailView.ViewMode.grid);
      } else {
        dv.setViewMode(DetailView.ViewMode.icon);
      }

      // An explicit id selects an article by number and takes precedence over a paging command.
      String nbr = request.getParameter("id");
      String command = request.getParameter("command");

      if (nbr != null) {
        int i = 0;
        for (Map<String, Object> item : dv.getItems()) {
          if (nbr.equals(item.get("number"))) {
            dv.setIdx(i);
          }
          i++;
        }
      } else if ((command != null) && (request.getAttribute("action") == null)) {
        if ("first".equalsIgnoreCase(command)) {
          dv.first();
        } else if ("prev".equalsIgnoreCase(command)) {
          dv.prev();
        } else if ("next".equalsIgnoreCase(command)) {
          dv.next();
        } else if ("last".equalsIgnoreCase(command)) {
          dv.last();
        }
      }

      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);

      // The page is wrapped for the "pos" app unless the request names another one.
      String app = (request.getParameter("app") != null) ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);

    } else if ("new".equalsIgnoreCase(action)) {

      // The current article, if the index is in range, serves as a template. The new article then
      // starts with the same classification and first-price settings.
      Map<String, Object> template = null;
      if (dv.getIdx() < dv.getItems().size()) {
        template = dv.getItems().get(dv.getIdx());
      }

      // The new article is appended and made current. Its menu card or site slot carries the
      // parent only in the matching parentmode.
      dv.addItem(servlet.getWebSession(request.getSession()).makeNewArticle("menucard".equalsIgnoreCase(parentmode) ? parent : -1, "site".equalsIgnoreCase(parentmode) ? parent : -1));
      dv.setIdx(dv.getItems().size() - 1);

      if ((template != null) && (!template.isEmpty())) {
        // Values are copied by reference, so a list such as "meccodes" is the same object in both
        // maps. A key missing from the template is written as null, except "meccodes", which is
        // copied only when present.
        dv.getItems().get(dv.getIdx()).put("meccode.number", template.get("meccode.number"));
        dv.getItems().get(dv.getIdx()).put("detailcategory.number", template.get("detailcategory.number"));
        dv.getItems().get(dv.getIdx()).put("fiscalclass.number", template.get("fiscalclass.number"));
        dv.getItems().get(dv.getIdx()).put("financetype.number", template.get("financetype.number"));
        if (template.get("meccodes") != null) {
          dv.getItems().get(dv.getIdx()).put("meccodes", template.get("meccodes"));
        }
        dv.getItems().get(dv.getIdx()).put("type", template.get("type"));
        dv.getItems().get(dv.getIdx()).put("sortorder", template.get("sortorder"));
        dv.getItems().get(dv.getIdx()).put("pricelevel", template.get("pricelevel"));
        dv.getItems().get(dv.getIdx()).put("minusprice", template.get("minusprice"));

        // moveToNew copies from the first price row only; any further price rows of the template
        // are not carried over.
        this.moveToNew(dv, template, "vat1.number");
        this.moveToNew(dv, template, "vat2.number");
        this.moveToNew(dv, template, "bon1.number");
        this.moveToNew(dv, template, "bon2.number");
        this.moveToNew(dv, template, "bon3.number");
        this.moveToNew(dv, template, "bon4.number");
        this.moveToNew(dv, template, "bon5.number");
        this.moveToNew(dv, template, "coursebon.number");
        this.moveToNew(dv, template, "openprice");
        this.moveToNew(dv, template, "provisionfree");
        this.moveToNew(dv, template, "weightingarticle");
        this.moveToNew(dv, template, "withfax");
        this.moveToNew(dv, template, "showtenders");
        this.moveToNew(dv, template, "cancellationreason");
        this.moveToNew(dv, template, "tenderlist");
        this.moveToNew(dv, template, "chainlist");
      }
      // A new article is always shown in the form view, whatever view was active before.
      dv.setViewMode(DetailView.ViewMode.form);

      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = (request.getParameter("app") != null) ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);

    } else if ("delete".equalsIgnoreCase(action)) {
      // A missing or non-numeric id leaves -1. Both -1 and 0 take the new-record path below.
      int nbr = -1;
      try {
        nbr = Integer.valueOf(request.getParameter("id"));
      } catch (NumberFormatException | NullPointerException ignore) {
        // ok here
      }
      // Only a positive number names a saved article.
      if ((nbr > -1) && (nbr > 0)) {
        // Under a menu card or site, delete does not remove the article itself. It removes that
        // article's prices for the parent menu card or site, and only when the article can still
        // be loaded. No message is set in these two modes.
        if ("menucard".equalsIgnoreCase(parentmode)) {
          Map<String, Object> a = servlet.getWebSession(request.getSession()).getArticle(nbr);
          if ((a != null) && (!a.isEmpty())) {
            List<Integer> articleList = new ArrayList<>();
            articleList.add(nbr);
            servlet.getWebSession(request.getSession()).removePricesForMenuCard(parent, articleList);
          }
        } else if ("site".equalsIgnoreCase(parentmode)) {
          Map<String, Object> a = servlet.getWebSession(request.getSession()).getArticle(nbr);
          if ((a != null) && (!a.isEmpty())) {
            List<Integer> articleList = new ArrayList<>();
            articleList.add(nbr);
            servlet.getWebSession(request.getSession()).removePricesForSite(parent, articleList);
          }
        } else {
          // deleteArticle reports success as a boolean, which is turned into a message key for the
          // view.
          if (servlet.getWebSession(request.getSession()).deleteArticle(nbr)) {
            dv.setMessage("detail.delete.okay");
          } else {
            dv.setMessage("detail.delete.notokay");
          }
        }
      } else {
        // was a new record
        dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
      }

      // Reloads the list with the same parent filter, so a deleted article or removed price no
      // longer appears.
      dv.addAllItems(servlet.getWebSession(request.getSession()).getArticles(null, "meccode".equalsIgnoreCase(parentmode) ? parent : -1, "detailcategory".equalsIgnoreCase(parentmode) ? parent : -1, "menucard".equalsIgnoreCase(parentmode) ? parent : -1, "site".equalsIgnoreCase(parentmode) ? parent : -1));

      // Uses contains on the fixed key, so the view switches to icon unless the message is
      // "detail.delete.notokay" or a substring of it. "detail.delete.okay" is not a substring, so
      // a successful delete shows the icon view and a failed one keeps the current view.
      if (!"detail.delete.notokay".contains(dv.getMessage())) {
        dv.setViewMode(DetailView.ViewMode.icon);
      }

      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = (request.getParameter("app") != null) ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);

    } else if ("checknumber".equalsIgnoreCase(action)) {

      int id = Integer.valueOf(request.getParameter("id"));
      // The checks run in a fixed order and the first failure is returned. If
      // isArticleNumberAvailable hands back a number other than id, that number is the proposal:
      // for id 100 and a result of 101, the answer is "article.number.notavailable" with 101.
      int proposedNumber = servlet.getWebSession(request.getSession()).isArticleNumberAvailable(id, true);

      if (proposedNumber != id) {
        return translator.trl("article.number.notavailable", proposedNumber);
      }

      // A non-null result is the name of a PLU list that already holds this number, and it is
      // shown in the message.
      String plulistname = servlet.getWebSession(request.getSession()).isArticleNumberinPluList(id);
      if (plulistname != null) {
        return translator.trl("article.number.isinPluList", plulistname);
      }

      // The number, as text, is looked up as an alternative name. A hit yields the number of the
      // article using it. Only when all three checks pass is "okay" returned.
      Integer number = servlet.getWebSession(request.getSession()).getAlternativeArticleName("" + id);
      if (number == null) {
        return "okay";
      }

       return translator.trl("article.numberx.notavailable", id, number);

    } else if ("testalternativeName".equalsIgnoreCase(action)) {

      String value = (request.getParameter("value"));
      int id = Integer.valueOf(request.getParameter("id"));

      try {
        // checkArticle signals a clash only by throwing AmadeusConfigurationException; a normal
        // return gives an empty answer.
        servlet.getWebSession(request.getSession()).checkArticle(id, value);
      } catch (AmadeusConfigurationException exc) {
        // substringAfter returns the text after the first "Article Number", or an empty string
        // when that marker is missing, and null only for a null message. So "... Article Number
        // 42" yields " 42", and value is shown only when the exception has no message.
        String nbr = StringUtils.substringAfter(exc.getMessage(), "Article Number");
        return translator.trl("article.numberx.isArticle", nbr != null ? nbr : value);
      }

      return "";
    } else if ("checkname".equalsIgnoreCase(action)) {
      String id = "";
      try {
        id = request.getParameter("id");
      } catch (Exception exc) {
        return translator.trl("article.name.notavailable");
      }

      // The name is checked against the current article's number, read from the current item's
      // "number". This needs a current item whose number parses as an integer.
      if (!servlet.getWebSession(request.getSession()).isArticleNameAvailable(id, Integer.valueOf((String) dv.getItems().get(dv.getIdx()).get("number")))) {
        return translator.trl("article.name.notavailable");
      }

      return "okay";
    } else if ("setidx".equalsIgnoreCase(action)) {
      // Same number lookup as in "show". An unknown id leaves the index unchanged, and the answer
      // is "okay" either way.
      String id = request.getParameter("id");
      int i = 0;
      for (Map<String, Object> item : dv.getItems()) {
        if (id.equals(item.get("number"))) {
          dv.setIdx(i);
        }
        i++;
      }
      return "okay";
    } else if ("getidx".equalsIgnoreCase(action)) {
      // An empty list answers "0"; otherwise the answer is the current article's number as text.
      if (dv.getItems().isEmpty()) {
        return "0";
      } else {
        return (String) dv.getItems().get(dv.getIdx()).get("number");
      }
    } else if ("deleteimage".equalsIgnoreCase(action)) {
      // Marks the image for removal with "-1" and copies the number into oldnbr, the same field
      // the save form sends. The whole current item is then saved.
      dv.getItems().get(dv.getIdx()).put("image", "-1");
      dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
      Map<String, Object> result = servlet.getWebSession(request.getSession()).saveArticle(dv.getItems().get(dv.getIdx()));
      // Success is "1" only when the save returned a non-empty result whose "image" is null; every
      // other outcome is "0".
      if ((result == null) || (result.isEmpty()) || (result.get("image") != null)) {
        return "0";
      }
      return "1";
    } else if ("showimage".equalsIgnoreCase(action)) {
      int id = Integer.valueOf(request.getParameter("id"));
      String image = (String) servlet.getWebSession(request.getSession()).getArticle(id).get("image");
      // Only PNG data URIs are served. The "data:image/png;base64," prefix is stripped and "<png>"
      // is put in front, so the caller gets the raw Base64 text after a marker. A missing image or
      // any other format gives an empty string.
      if ((image == null) || (!image.startsWith("data:image/png;base64,"))) {
        return "";
      }
      image = image.substring("data:image/png;base64,".length());
      return "<png>" + image;
    } else if ("filter".equalsIgnoreCase(action)) {
      // Builds a JavaScript snippet that fills a candidate list: one array declaration, then one
      // add...Candidate call per match, with each name escaped for a JavaScript string literal.
      String type = request.getParameter("articletype");
      String appendix = "";
      if (request.getParameter("appendix") != null) {
        // appendix, idx and prefix go through identifierPart, so only identifier characters reach
        // the generated JavaScript names.
        appendix = identifierPart(request.getParameter("appendix"));
      }
      StringBuffer sb = new StringBuffer();
      if ("mec".equalsIgnoreCase(type)) {
        String q = "";
        try {
          q = request.getParameter("f");
        } catch (Exception exc) {
        }
        // The filter text goes in as %f%. With no "f" parameter q is null, and string
        // concatenation makes the pattern "%null%".
        DomainObjectOverview o = servlet.getWebSession(request.getSession()).getMecCodeOverview("%" + q + "%");

        String idx = identifierPart(request.getParameter("idx"));
        String prefix = identifierPart(request.getParameter("prefix"));

        if (prefix != null) {
          // Example: prefix "tender", appendix "A" and idx "3" declare tenderCandidatesA3, then
          // call addTenderCandidateA3(12, "Cola") for each entry. With no prefix the names are
          // candidatesA3 and addCandidateA3.
          sb.append(prefix + "Candidates" + appendix + idx + " = new Array();\n");
        } else {
          sb.append("candidates" + appendix + idx + " = new Array();\n");
        }
        if (prefix != null) {
          // The first letter is upper-cased only for the add-function name; the array name keeps
          // the prefix as given.
          prefix = prefix.substring(0, 1).toUpperCase() + prefix.substring(1);
        } else {
          prefix = "";
        }

        for (DomainObjectOverview.Entry e : o) {
          sb.append("add" + prefix + "Candidate" + appendix + idx + "(" + e.getNumber() + ", \"" + StringEscapeUtils.escapeJavaScript(e.getName()) + "\");\n");
        }
      } else {
        SalesArticleType t = null;
        try {
          // valueOf matches enum constant names exactly, so "main" does not resolve to MAIN. A
          // missing or unknown name leaves t null, which is passed to getArticleOverview as is.
          t = SalesArticleType.valueOf(type);
        } catch (NullPointerException | IllegalArgumentException e) {
        }

        String q = "";
        try {
          q = request.getParameter("f");
        } catch (Exception exc) {
        }
        DomainObjectOverview o = servlet.getWebSession(request.getSession()).getArticleOverview(
            "%" + q + "%", t);

        String idx = identifierPart(request.getParameter("idx"));
        String prefix = identifierPart(request.getParameter("prefix"));

        // The snippet starts with a JavaScript comment naming the resolved type, or null.
        sb.append("// type " + (t != null ? t.name() : "null") + "\n");
        if (prefix != null) {
          sb.append(prefix + "Candidates" + appendix + idx + " = new Array();\n");
        } else {
          sb.append("candidates" + appendix + idx + " = new Array();\n");
        }
        if (prefix != null) {
          prefix = prefix.substring(0, 1).toUpperCase() + prefix.substring(1);
        } else {
          prefix = "";
        }

        for (DomainObjectOverview.Entry e : o) {
          sb.append("add" + prefix + "Candidate" + appendix + idx + "(" + e.getNumber() + ", \"" + StringEscapeUtils.escapeJavaScript(e.getName()) + "\");\n");
        }
      }
      return sb.toString();
    } else if ("query".equalsIgnoreCase(action)) {
      String type = request.getParameter("articletype");
      SalesArticleType t = null;
      try {
        // Unlike "filter", a missing or unknown type falls back to MAIN here.
        t = SalesArticleType.valueOf(type);
      } catch (Exception exc) {
        t = SalesArticleType.MAIN;
      }
      String q = request.getParameter("q");
      Integer.valueOf(request.getParameter("m"));
      Integer.valueOf(request.getParameter("s"));

      // Returns an HTML checkbox table of matching articles, sorted by name in ascending order.
      // The header checkbox a_00 calls the page's checkAllOptions, and clicking a number or name
      // cell toggles that row's checkbox a_<number>.
      StringBuffer sb = new StringBuffer(20000);
      sb.append("<table border=\"0\" cellpadding=\"1\" cellspacing=\"0\" style=\"width: 100%; font: 11px Tahoma,sans-serif;\">");
      sb.append("<tr style=\"background-color: #f0f0f0;\"><td style=\"width: 20px; border-right: 1px dotted #808080; border-bottom: 1px dotted #808080; text-align: center;\"><input type=\"checkbox\" id=\"a_00\" onclick=\"checkAllOptions();\" /></td><td style=\"text-align: right; width: 40px; padding-right: 3px; border-right: 1px dotted #808080; border-bottom: 1px dotted #808080; font-weight: bold;\">Nr.</td><td style=\"overflow: hidden; padding-left: 3px; font-weight: bold; border-bottom: 1px dotted #808080;\">Name</td></tr>");

      DomainObjectOverview o = servlet.getWebSession(request.getSession()).getArticleOverview("%" + q + "%", t);
      o.sort(DomainObjectOverview.SortCategory.NAME, DomainObjectOverview.SortOrder.ASC);

      int ctr = 0;
      StringBuffer found = new StringBuffer(256);
      for (DomainObjectOverview.Entry e : o) {
        // ctr alternates the row backgrounds: even rows are white and odd rows grey. Names are
        // HTML-escaped before they go into the label.
        sb.append("<tr style=\"background-color: #" + ((ctr % 2 == 0) ? "ffffff" : "f0f0f0") + ";\"><td style=\"width: 20px; border-right: 1px dotted #808080; text-align: center;\"><input type=\"checkbox\" id=\"a_" + e.getNumber() + "\" name=\"a_" + e.getNumber() + "\"/></td><td style=\"text-align: right; width: 40px; padding-right: 3px; border-right: 1px dotted #808080;\" onclick=\"document.getElementById('a_" + e.getNumber() + "').checked = !document.getElementById('a_" + e.getNumber() + "').checked;\">" + e.getNumber() + "</td><td style=\"overflow: hidden; padding-left: 3px;\" onclick=\"document.getElementById('a_" + e.getNumber() + "').checked = !document.getElementById('a_" + e.getNumber() + "').checked;\"><label for=\"a_" + e.getNumber() + "\">" + StringEscapeUtils.escapeHtml(e.getName()) + "</label></td></tr>");
        found.append(e.getNumber() + ",");
        ctr++;
      }
      sb.append("</table>");
      // found collects text such as "4,9,". substringBeforeLast drops the trailing comma to give
      // "4,9", and with no matches the hidden field's value is empty, so the page gets the list of
      // every shown article number.
      sb.append("<input type=\"hidden\" id=\"a_options\" name=\"a_options\" value=\"" + StringUtils.substringBeforeLast(found.toString(), ",") + "\" />");

      return sb.toString();
    } else if ("addprices".equalsIgnoreCase(action)) {
      try {
        // Reads menu card m, site s and the comma-separated article numbers a, so "3,5" becomes
        // [3, 5]. A menu card other than -1 wins over the site; with both set to -1 nothing is
        // added but "okay" is still returned. Any exception, such as a missing parameter or a bad
        // number, gives an empty string.
        int menuCard = Integer.valueOf(request.getParameter("m"));
        int site = Integer.valueOf(request.getParameter("s"));
        String[] articles = request.getParameter("a").split(",");
        List<Integer> articleList = new ArrayList<>();
        for (String a : articles)
          articleList.add(Integer.valueOf(a));
        if (menuCard != -1) {
          servlet.getWebSession(request.getSession()).addPricesForMenuCard(menuCard, articleList);
        } else if (site != -1) {
          servlet.getWebSession(request.getSession()).addPricesForSite(site, articleList);
        }
        return "okay";
      } catch (Exception exc) {
        return "";
      }
    }
    return "";
  }

  /**
   * Builds a new article view for the parent filter: the article list plus the lookup lists the
   * form uses, each under its addParam key. The view is then stored in the session as
   * "detailview", replacing any view already there. The lookups are loaded only here; later
   * requests that reuse the session view refresh just the article list.
   */
  private DetailView makeNewDetailView(AmadeusCockpit servlet, HttpServletRequest request, int parent, String parentmode) {
    DetailView dv = new DetailView("pos", "masterdata", "article", "articles", null, parent, parentmode);
    dv.addAllItems(servlet.getWebSession(request.getSession()).getArticles(null, "meccode".equalsIgnoreCase(parentmode) ? parent : -1, "detailcategory".equalsIgnoreCase(parentmode) ? parent : -1, "menucard".equalsIgnoreCase(parentmode) ? parent : -1, "site".equalsIgnoreCase(parentmode) ? parent : -1));
    dv.addParam("meccodes", servlet.getWebSession(request.getSession()).getMecCodeOverview().sort(DomainObjectOverview.SortCategory.NAME, DomainObjectOverview.SortOrder.ASC));
    dv.addParam("categories", servlet.getWebSession(request.getSession()).getCategories(0));
    dv.addParam("detailcategories", servlet.getWebSession(request.getSession()).getDetailCategories(0));
    dv.addParam("fiscalclasses", servlet.getWebSession(request.getSession()).getFiscalClasses());
    dv.addParam("financetypes", servlet.getWebSession(request.getSession()).getFinanceTypes(0));
    dv.addParam("menucards", servlet.getWebSession(request.getSession()).getMenuCards());
    dv.addParam("sites", servlet.getWebSession(request.getSession()).getSites());
    dv.addParam("vats", servlet.getWebSession(request.getSession()).getVats());
    dv.addParam("documents", servlet.getWebSession(request.getSession()).getDocuments(DocumentType.BON));
    dv.addParam("virtualdocuments", servlet.getWebSession(request.getSession()).getVirtualDocuments(DocumentType.BON));
    dv.addParam("tendercandidates", servlet.getWebSession(request.getSession()).getArticleOverview(SalesArticleType.TENDER));
    dv.addParam("chaincandidates", servlet.getWebSession(request.getSession()).getArticleOverview(SalesArticleType.MAIN));
    dv.addParam("drinkdispensers", servlet.getWebSession(request.getSession()).getDrinkDispensers());
    dv.addParam("waiters", servlet.getWebSession(request.getSession()).getWaiters());
    dv.addParam("pricelevels", servlet.getWebSession(request.getSession()).getPriceLevelSequence());
    dv.addParam("priceformulas", servlet.getWebSession(request.getSession()).getPriceFormulas());
    dv.addParam("sortorders", servlet.getWebSession(request.getSession()).getSortOrders());
    dv.addParam("stockarticles", servlet.getWebSession(request.getSession()).getStockArticles(0));
    dv.addParam("tags", servlet.getWebSession(request.getSession()).getTags(0));
    request.getSession().setAttribute("detailview", dv);

    return dv;
  }

  /**
   * Keeps only characters that Character.isLetterOrDigit accepts, plus _ and $, so the value can
   * be placed into generated JavaScript names; "ab-c.1" becomes "abc1". null stays null, and a
   * value with no such characters becomes an empty string.
   */
  private static String identifierPart(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      if (Character.isLetterOrDigit(c) || (c == '_') || (c == '$')) {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Copies one key from the template's first price row to the current item's first price row, and
   * does nothing when the template has no price rows. Both maps must hold a "prices" list, and the
   * current item's list needs at least one row. The value is copied by reference, and a key
   * missing from the template is written as null.
   */
  private void moveToNew(DetailView dv, Map<String, Object> template, String key) {
    if (!((List<Map<String, Object>>) (template.get("prices"))).isEmpty()) {
      ((List<Map<String, Object>>) dv.getItems().get(dv.getIdx()).get("prices")).get(0).put(key, ((List<Map<String, Object>>) template.get("prices")).get(0).get(key));
    }
  }

  @Override
  public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {

    // Only a form with a "save" field is processed. Any other POST goes straight to
    // handleGetRequest with the request unchanged.
    if (parameters.get("save") != null) {

      Map<String, Object> article = new HashMap<>();

      article.put("oldnbr", parameters.get("oldnbr"));
      article.put("number", parameters.get("number"));
      article.put("name", parameters.get("name"));
      article.put("description", parameters.get("description"));
      // Checkbox rule used for every flag below: an absent or empty field gives "false", and any
      // other value, even "0" or "false", gives "true".
      article.put("active", ((parameters.get("active") == null) || (parameters.get("active").isEmpty())) ? "false" : "true");

      if (parameters.get("image") != null) {
        article.put("image", parameters.get("image"));
      }

      article.put("type", parameters.get("type"));
      article.put("detailcategory", parameters.get("detailcategory"));
      article.put("financetype", parameters.get("financetype"));
      article.put("meccode", parameters.get("meccode"));
      article.put("fiscalclass", parameters.get("fiscalclass"));

      article.put("description1", parameters.get("description1"));
      article.put("description2", parameters.get("description2"));
      article.put("description3", parameters.get("description3"));
      article.put("description4", parameters.get("description4"));
      article.put("description5", parameters.get("description5"));
      article.put("instructions", parameters.get("instructions"));

      article.put("name1", parameters.get("name1"));
      article.put("name2", parameters.get("name2"));
      article.put("name3", parameters.get("name3"));
      article.put("name4", parameters.get("name4"));
      article.put("name5", parameters.get("name5"));
      article.put("displayname", parameters.get("displayname"));

      article.put("minusprice", ((parameters.get("minusprice") == null) || (parameters.get("minusprice").isEmpty())) ? "false" : "true");
      article.put("locked", ((parameters.get("locked") == null) || (parameters.get("locked").isEmpty())) ? "false" : "true");
      article.put("splitallowed", ((parameters.get("splitallowed") == null) || (parameters.get("splitallowed").isEmpty())) ? "false" : "true");
      article.put("negativeTender", ((parameters.get("negativeTender") == null) || (parameters.get("negativeTender").isEmpty())) ? "false" : "true");
      // A missing colour becomes the string of Colour.NOTSET, but an empty colour is kept as an
      // empty string.
      article.put("colour", (parameters.get("colour") == null) ? Colour.NOTSET.toString() : parameters.get("colour"));

      article.put("usenetto", ((parameters.get("usenetto") == null) || (parameters.get("usenetto").isEmpty())) ? "false" : "true");

      article.put("quantitycontrolactive", ((parameters.get("quantitycontrolactive") == null) || (parameters.get("quantitycontrolactive").isEmpty())) ? "false" : "true");
      article.put("usestandardquantity", ((parameters.get("usestandardquantity") == null) || (parameters.get("usestandardquantity").isEmpty())) ? "false" : "true");
      article.put("currentquantity", parameters.get("currentquantity"));
      article.put("standardquantity", parameters.get("standardquantity"));
      article.put("notificationquantity", parameters.get("notificationquantity"));

      // A blank meccodelist leaves the key out of the map altogether rather than storing an empty
      // value.
      if (StringUtils.trimToNull(parameters.get("meccodelist")) != null) {
        article.put("meccodelist", parameters.get("meccodelist"));
      }

      // The "0" default applies only when the field is missing; an empty value is kept as sent.
      article.put("sortorder", (parameters.get("sortorder") != null) ? parameters.get("sortorder") : "0");
      article.put("pricelevel", (parameters.get("pricelevel") != null) ? parameters.get("pricelevel") : "0");

      article.put("menucard", parameters.get("menucard"));
      article.put("site", parameters.get("site"));
      article.put("pricetodelete", parameters.get("pricetodelete"));
      article.put("createnew", parameters.get("createnew"));

      int parent = 0;
      try {
        // Integer.valueOf(null) also throws NumberFormatException, so both a missing and a
        // non-numeric parent end up as 0.
        parent = Integer.valueOf(parameters.get("parent"));
      } catch (NumberFormatException exc) {
      }
      String parentmode = parameters.get("parentmode");

      // Unlike the GET path, the session view is used here whatever its id; a new one is built
      // only when there is none.
      DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, parent, parentmode);
      }

      // The parent filter is set on the view before the save, so the refresh below and the
      // following "show" use the filter from this form.
      dv.setParent(parent);
      dv.setParentMode(parentmode);

      article.put("priority", parameters.get("priority"));
      article.put("number1", parameters.get("number1"));
      article.put("number2", parameters.get("number2"));

      List<Map<String, Object>> prices = new ArrayList<>();
      // The number of price rows read from the form is the size of the current item's price list.
      // Row i arrives as "i.<field>", such as "0.price1" or "1.vat1", and rows past that count are
      // ignored. The current item must exist and hold a "prices" list.
      for (int i = 0; i < ((List<Map<String, Object>>) dv.getItems().get(dv.getIdx()).get("prices")).size(); i++) {
        Map<String, Object> price = new HashMap<>();
        String menucard = parameters.get(i + ".menucard");
        String site = parameters.get(i + ".site");
        String active = parameters.get(i + ".active");
        String vat1 = parameters.get(i + ".vat1");
        String vat2 = parameters.get(i + ".vat2");
        String bon1 = parameters.get(i + ".bon1");
        String bon2 = parameters.get(i + ".bon2");
        String bon3 = parameters.get(i + ".bon3");
        String bon4 = parameters.get(i + ".bon4");
        String bon5 = parameters.get(i + ".bon5");
        String coursebon = parameters.get(i + ".coursebon");
        String price1 = parameters.get(i + ".price1");
        String price2 = parameters.get(i + ".price2");
        String price3 = parameters.get(i + ".price3");
        String price4 = parameters.get(i + ".price4");
        String price5 = parameters.get(i + ".price5");
        String price6 = parameters.get(i + ".price6");
        String price7 = parameters.get(i + ".price7");
        String price8 = parameters.get(i + ".price8");
        String price9 = parameters.get(i + ".price9");
        String price10 = parameters.get(i + ".price10");
        String price11 = parameters.get(i + ".price11");
        String price12 = parameters.get(i + ".price12");
        String price13 = parameters.get(i + ".price13");
        String price14 = parameters.get(i + ".price14");
        String price15 = parameters.get(i + ".price15");
        String price16 = parameters.get(i + ".price16");
        String price17 = parameters.get(i + ".price17");
        String price18 = parameters.get(i + ".price18");
        String price19 = parameters.get(i + ".price19");
        String price20 = parameters.get(i + ".price20");

        String priceperunit = parameters.get(i + ".priceperunit");

        String pricefixed = parameters.get(i + ".fixedprice");

        String pricemapping1 = parameters.get(i + ".pricemapping1");
        String pricemapping2 = parameters.get(i + ".pricemapping2");
        String pricemapping3 = parameters.get(i + ".pricemapping3");
        String pricemapping4 = parameters.get(i + ".pricemapping4");
        String pricemapping5 = parameters.get(i + ".pricemapping5");
        String pricemapping6 = parameters.get(i + ".pricemapping6");
        String pricemapping7 = parameters.get(i + ".pricemapping7");
        String pricemapping8 = parameters.get(i + ".pricemapping8");
        String pricemapping9 = parameters.get(i + ".pricemapping9");
        String pricemapping10 = parameters.get(i + ".pricemapping10");
        String pricemapping11 = parameters.get(i + ".pricemapping11");
        String pricemapping12 = parameters.get(i + ".pricemapping12");
        String pricemapping13 = parameters.get(i + ".pricemapping13");
        String pricemapping14 = parameters.get(i + ".pricemapping14");
        String pricemapping15 = parameters.get(i + ".pricemapping15");
        String pricemapping16 = parameters.get(i + ".pricemapping16");
        String pricemapping17 = parameters.get(i + ".pricemapping17");
        String pricemapping18 = parameters.get(i + ".pricemapping18");
        String pricemapping19 = parameters.get(i + ".pricemapping19");
        String pricemapping20 = parameters.get(i + ".pricemapping20");

        String preparationtime = parameters.get(i + ".preparationtime");
        String controllingtime = parameters.get(i + ".controllingtime");
        String bondelay = parameters.get(i + ".bondelay");

        String openprice = parameters.get(i + ".openprice");
        String provisionfree = parameters.get(i + ".provisionfree");

        String rabattable = parameters.get(i + ".rabattable");

        String weightingarticle = parameters.get(i + ".weightingarticle");
        String withfax = parameters.get(i + ".withfax");
        String showtenders = parameters.get(i + ".showtenders");
        String manualprint = parameters.get(i + ".manualprint");
        String cancellationreason = parameters.get(i + ".cancellationreason");
        String tenderlist = parameters.get(i + ".tenderlist");
        String tenderexclusionlist = parameters.get(i + ".tenderexclusionlist");
        String tendermeclist = parameters.get(i + ".tendermeclist");
        String chainlist = parameters.get(i + ".chainlist");
        String taglist = parameters.get(i + ".taglist");

        String stockarticle = parameters.get(i + ".stockarticle");

        String ddmode = parameters.get(i + ".ddmode");
        String dd = parameters.get(i + ".dd");
        String tapster = parameters.get(i + ".tapster");

        price.put("menucard.number", menucard);
        price.put("site.number", site);
        // Price flags follow the same rule as the article flags: an absent or empty field gives
        // "false", and anything else gives "true".
        price.put("active", ((active == null) || (active.isEmpty())) ? "false" : "true");
        price.put("vat1.number", vat1);
        price.put("vat2.number", vat2);
        price.put("bon1.number", bon1);
        price.put("bon2.number", bon2);
        price.put("bon3.number", bon3);
        price.put("bon4.number", bon4);
        price.put("bon5.number", bon5);
        price.put("coursebon.number", coursebon);
        price.put("price1", price1);
        price.put("price2", price2);
        price.put("price3", price3);
        price.put("price4", price4);
        price.put("price5", price5);
        price.put("price6", price6);
        price.put("price7", price7);
        price.put("price8", price8);
        price.put("price9", price9);
        price.put("price10", price10);
        price.put("price11", price11);
        price.put("price12", price12);
        price.put("price13", price13);
        price.put("price14", price14);
        price.put("price15", price15);
        price.put("price16", price16);
        price.put("price17", price17);
        price.put("price18", price18);
        price.put("price19", price19);
        price.put("price20", price20);

        price.put("priceperunit", priceperunit);

        price.put("fixedprice", pricefixed);

        price.put("pricemapping1", pricemapping1);
        price.put("pricemapping2", pricemapping2);
        price.put("pricemapping3", pricemapping3);
        price.put("pricemapping4", pricemapping4);
        price.put("pricemapping5", pricemapping5);
        price.put("pricemapping6", pricemapping6);
        price.put("pricemapping7", pricemapping7);
        price.put("pricemapping8", pricemapping8);
        price.put("pricemapping9", pricemapping9);
        price.put("pricemapping10", pricemapping10);
        price.put("pricemapping11", pricemapping11);
        price.put("pricemapping12", pricemapping12);
        price.put("pricemapping13", pricemapping13);
        price.put("pricemapping14", pricemapping14);
        price.put("pricemapping15", pricemapping15);
        price.put("pricemapping16", pricemapping16);
        price.put("pricemapping17", pricemapping17);
        price.put("pricemapping18", pricemapping18);
        price.put("pricemapping19", pricemapping19);
        price.put("pricemapping20", pricemapping20);

        price.put("preparationtime", preparationtime);
        price.put("controllingtime", controllingtime);
        price.put("bondelay", bondelay);
        price.put("openprice", ((openprice == null) || (openprice.isEmpty())) ? "false" : "true");
        price.put("provisionfree", ((provisionfree == null) || (provisionfree.isEmpty())) ? "false" : "true");
        price.put("rabattable", ((rabattable == null) || (rabattable.isEmpty())) ? "false" : "true");
        price.put("weightingarticle", ((weightingarticle == null) || (weightingarticle.isEmpty())) ? "false" : "true");
        price.put("withfax", ((withfax == null) || (withfax.isEmpty())) ? "false" : "true");
        price.put("showtenders", ((showtenders == null) || (showtenders.isEmpty())) ? "false" : "true");
        price.put("manualprint", ((manualprint == null) || (manualprint.isEmpty())) ? "false" : "true");
        price.put("cancellationreason", ((cancellationreason == null) || (cancellationreason.isEmpty())) ? "false" : "true");
        // List fields are added only when sent. A missing field leaves the key absent rather than
        // null, while an empty string is stored as is.
        if (tenderlist != null) {
          price.put("tenderlist", tenderlist);
        }
        if (tenderexclusionlist != null) {
          price.put("tenderexclusionlist", tenderexclusionlist);
        }
        if (tendermeclist != null) {
          price.put("tendermeclist", tendermeclist);
        }
        if (chainlist != null) {
          price.put("chainlist", chainlist);
        }
        if (taglist != null) {
          price.put("taglist", taglist);
        }

        price.put("ddmode", ddmode);
        price.put("dd", dd);
        price.put("tapster", tapster);

        price.put("stockarticle", stockarticle);

        prices.add(price);
      }

      article.put("prices", prices);

      try {
        // Any exception from the save is treated the same way as a failed save.
        article = servlet.getWebSession(request.getSession()).saveArticle(article);
      } catch (Exception exc) {
        article = null;
      }

      if (article != null) {
        // A non-blank overrideUrl ends the request with a "forward: " string instead of a page,
        // skipping the list refresh and the message. Every "parent=-1" in it is replaced by the
        // saved number, so "...?parent=-1&parentmode=meccode" with number 57 becomes
        // "...?parent=57&parentmode=meccode".
        if (StringUtils.trimToNull(parameters.get("overrideUrl")) != null) {
          String url = parameters.get("overrideUrl");
          if (url.contains("parent=-1")) {
            url = url.replace("parent=-1", "parent=" + article.get("number"));
          }
          return "forward: " + url;
        }

        // Refreshes the list with the form's parent filter, so the saved article appears with its
        // stored values.
        dv.addAllItems(servlet.getWebSession(request.getSession()).getArticles(null, "meccode".equalsIgnoreCase(parentmode) ? parent : -1, "detailcategory".equalsIgnoreCase(parentmode) ? parent : -1, "menucard".equalsIgnoreCase(parentmode) ? parent : -1, "site".equalsIgnoreCase(parentmode) ? parent : -1));
        // article is never null at this point; an empty result map from saveArticle is the
        // remaining failure case.
        if ((article != null) && (!article.isEmpty())) {
          dv.setMessage("detail.save.okay");
          int i = 0;
          for (Map<String, Object> item : dv.getItems()) {
            // The saved article is selected by number. If that number is not in the refreshed
            // list, the index is left unchanged.
            if (article.get("number").equals(item.get("number"))) {
              dv.setIdx(i);
            }
            i++;
          }
        } else {
          dv.setMessage("detail.save.notokay");
        }
      } else {
        dv.setMessage("detail.save.notokay");
      }
      // These attributes make the final handleGetRequest call run "show" whatever the form's
      // action parameter says, and they also stop paging commands from being applied there.
      request.setAttribute("action", "show");
      // After a save the form view is shown, except in menucard or site mode with a non-blank
      // pricetodelete, which returns to the icon view.
      if ((!("menucard".equals(parentmode) || "site".equals(parentmode))) || (StringUtils.trimToNull(parameters.get("pricetodelete")) == null)) {
        request.setAttribute("view", "form");
      } else {
        request.setAttribute("view", "icon");
      }
    }

    // Every POST ends here. The GET path re-reads the session view, which now holds the refreshed
    // list, the selection and the message.
    return handleGetRequest(servlet, language, translator, request);
  }

}
