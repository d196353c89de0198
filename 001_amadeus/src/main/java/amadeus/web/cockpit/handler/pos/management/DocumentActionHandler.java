/*
 * Serves the cockpit's document management page. GET requests run an action against a DetailView
 * cached in the HTTP session under "detailview": some actions render the page, and others answer a
 * check or stream a file. That view holds the document list as maps keyed by fields such as
 * "number", "type" and "image", plus a selected index that many actions read. POST requests either
 * import a Base64 design or save a document built from the form fields. In both cases they set the
 * request attributes "action"=show and "view"=form and re-enter the GET path, since attributes
 * take precedence over parameters there.
 */
package amadeus.web.cockpit.handler.pos.management;

import amadeus.biz.push.impl.Base64;
import amadeus.branch.documents.types.DocumentType;
import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.DetailView;
import amadeus.web.cockpit.dhtmlx.view.DetailView.ViewMode;
import amadeus.web.cockpit.handler.ActionHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public final class DocumentActionHandler implements ActionHandler {

  /**
   * A single shared instance is handed out; per-user state lives in the session's DetailView, not
   * in this handler.
   */
  private static ActionHandler instance = new DocumentActionHandler();

  private DocumentActionHandler() {
  }

  public static ActionHandler getInstance() {
    return instance;
  }

  @Override
  public String handleGetRequest(final AmadeusCockpit servlet, final Language language, final Translator translator, final HttpServletRequest request) {
    String action = request.getParameter("action");
    // A request attribute overrides the parameter so that handlePostRequest can force "show" after
    // an import or save.
    if (request.getAttribute("action") != null)
      action = (String) request.getAttribute("action");
    final String from = request.getParameter("from");
    DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
    // A view cached under the same session key but with another id is discarded, so a fresh
    // document view gets built below.
    if (dv != null && !"document".equals(dv.getId()))
      dv = null;
    // Defaults to 0 when absent; a non-numeric value throws NumberFormatException out of this
    // method.
    final int parent = request.getParameter("parent") != null ? Integer.valueOf(request.getParameter("parent")) : 0;
    // management overview
    final String query = request.getParameter("q");
    if (query == null) {
      if (dv == null)
        dv = makeNewDetailView(servlet, request, parent);
      else {
        if ("show".equalsIgnoreCase(action)) {
          // The selected document's number is captured before the list is reloaded, so the same
          // document can be re-selected afterwards; "0" is used when the index lies past the
          // list's end.
          final String nbr = dv.getItems().size() > dv.getIdx() ? (String) dv.getItems().get(dv.getIdx()).get("number") : "0";
          dv.addAllItems(servlet.getWebSession(request.getSession()).getDocuments());
          dv.setParent(0);
          // Find the index of the previously selected document
          if (nbr != null && !"-1".equals(nbr)) {
            int idx = 0;
            // Linear scan by number: if several items match, the last one wins, and if none match
            // the index is left as it was.
            for (final Map<String, Object> item : dv.getItems()) {
              if (nbr.equals(item.get("number")))
                dv.setIdx(idx);
              idx++;
            }
          }
        }
      }
    }
    else {
      if (dv == null)
        dv = makeNewDetailView(servlet, request, parent);
      // A blank or whitespace-only query reloads every document and clears the stored query.
      // Otherwise the text is wrapped in wildcards, e.g. "bon" becomes "%bon%".
      if (StringUtils.trimToNull(query) == null) {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getDocuments());
        dv.setQuery("");
      }
      else {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getDocuments("%"+query+"%"));
        dv.setQuery(query);
      }
      request.getSession().setAttribute("detailview", dv);
    }
    dv.getViewMode();
    // show document details
    if ("show".equalsIgnoreCase(action)) {
      dv.setFrom(from);
      DocumentType dt = null;
      try {
        // Any failure here (missing type, unknown enum name, bad index) leaves dt null, and
        // getSections is then called with null.
        dt = DocumentType.valueOf((String) dv.getItems().get(dv.getIdx()).get("type"));
      }
      catch (final Exception exc) {
      }
      dv.addParam("sections", servlet.getWebSession(request.getSession()).getSections(dt));
      // Decide the ViewMode
      String view = request.getParameter("view");
      if (request.getAttribute("view") != null)
        view = (String) request.getAttribute("view");
      // Form mode needs at least one item; "form" with an empty list falls back to icon, as does
      // any view other than "grid".
      if ("form".equals(view) && dv.getItems() != null && !dv.getItems().isEmpty())
        dv.setViewMode(ViewMode.form);
      else if ("grid".equals(view))
        dv.setViewMode(ViewMode.grid);
      else
        dv.setViewMode(ViewMode.icon);
      // Handle jumps
      final String nbr = request.getParameter("id");
      final String command = request.getParameter("command");
      // An explicit id jump wins over a navigation command. Commands are ignored when the action
      // was forced by an attribute, so a leftover command parameter from a POST doesn't move the
      // selection.
      if (nbr != null) {
        int i = 0;
        for (final Map<String, Object> item : dv.getItems()) {
          if (nbr.equals(item.get("number")))
            dv.setIdx(i);
          i++;
        }
      }
      else if (command != null && request.getAttribute("action") == null) {
        if ("first".equalsIgnoreCase(command))
          dv.first();
        else if ("prev".equalsIgnoreCase(command))
          dv.prev();
        else if ("next".equalsIgnoreCase(command))
          dv.next();
        else if ("last".equalsIgnoreCase(command))
          dv.last();
      }
      // Return the html result
      final String detailview = dv.toHtml(servlet, request, language, translator);
      final String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      final String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      // The HTML and JavaScript are embedded in the page for the given app, "pos" by default,
      // under the "management" section.
      return servlet.wrap(request, app, "management", language, translator, detailview, detailviewcontroller);
    }
    // new document
    else if ("new".equalsIgnoreCase(action)) {
      // The new blank document is appended and selected by pointing the index at the last
      // position, then shown as a form.
      dv.addItem(servlet.getWebSession(request.getSession()).makeNewDocument());
      dv.setIdx(dv.getItems().size()-1);
      dv.setViewMode(ViewMode.form);
      final String detailview = dv.toHtml(servlet, request, language, translator);
      final String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      final String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "management", language, translator, detailview, detailviewcontroller);
    }
    // delete document
    else if ("delete".equalsIgnoreCase(action)) {
      // A missing or non-numeric id leaves nbr at -1. The else branch then drops the last list
      // item, which is where "new" appends an unsaved document.
      int nbr = -1;
      try { nbr = Integer.valueOf(request.getParameter("id")); } catch (NumberFormatException | NullPointerException exc) { }
      if (nbr > -1) {
        // Whether or not the deletion succeeds, the list is reloaded from the session so it
        // matches stored data.
        if (servlet.getWebSession(request.getSession()).deleteDocument(nbr))
          dv.setMessage("detail.delete.okay");
        else
          dv.setMessage("detail.delete.notokay");
        dv.addAllItems(servlet.getWebSession(request.getSession()).getDocuments());
        dv.setParent(0);
      }
      else {
        dv.removeItem(dv.getItems().get(dv.getItems().size()-1));
      }
      dv.setViewMode(ViewMode.icon);
      final String detailview = dv.toHtml(servlet, request, language, translator);
      final String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      final String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "management", language, translator, detailview, detailviewcontroller);
    }
    // check number
    else if ("checknumber".equalsIgnoreCase(action)) {
      final int id = Integer.valueOf(request.getParameter("id"));
      // The session answers with a proposed number; getting the requested id back means it is
      // free. For example, requesting 5 and getting 6 yields the "not available" text carrying 6.
      final int proposedNumber = servlet.getWebSession(request.getSession()).isDocumentNumberAvailable(id);
      if (proposedNumber != id)
        return translator.trl("document.number.notavailable", new Object[] { proposedNumber });
      else
        return "okay";
    }
    // check name
    else if ("checkname".equalsIgnoreCase(action)) {
      final String id = request.getParameter("id");
      // The name is checked together with the selected document's number, parsed from its "number"
      // entry.
      if (!servlet.getWebSession(request.getSession()).isDocumentNameAvailable(id, Integer.valueOf((String) dv.getItems().get(dv.getIdx()).get("number"))))
        return translator.trl("document.name.notavailable");
      else
        return "okay";
    }
    // set the idx
    else if ("setidx".equalsIgnoreCase(action)) {
      // Selects by number like the jump above; "okay" is returned even when nothing matches.
      final String id = request.getParameter("id");
      int i = 0;
      for (final Map<String, Object> item : dv.getItems()) {
        if (id.equals(item.get("number")))
          dv.setIdx(i);
        i++;
      }
      return "okay";
    }
    // get the idx
    else if ("getidx".equalsIgnoreCase(action)) {
      // Returns the selected document's number, or "0" when the list is empty.
      if (dv.getItems().isEmpty())
        return "0";
      else
        return (String) dv.getItems().get(dv.getIdx()).get("number");
    }
    // delete image from document
    else if ("deleteimage".equalsIgnoreCase(action)) {
      // The image field is set to "-1" and "oldnbr" to the current number before saving. "1" is
      // returned only when the save yields a non-empty map without an "image" entry; otherwise
      // "0".
      dv.getItems().get(dv.getIdx()).put("image", "-1");
      dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
      final Map<String, Object> result = servlet.getWebSession(request.getSession()).saveDocument(dv.getItems().get(dv.getIdx()));
      if (result == null || result.isEmpty() || result.get("image") != null)
        return "0";
      return "1";
    }
    // show image from document
    else if ("showimage".equalsIgnoreCase(action)) {
      final int id = Integer.valueOf(request.getParameter("id"));
      String image = (String) servlet.getWebSession(request.getSession()).getDocument(id).get("image");
      // Only PNG data URIs are answered. The data-URI prefix is replaced by "<png>" so the client
      // receives the raw Base64 text; a null or other image gives "".
      if (image != null && image.startsWith("data:image/png;base64,")) {
        image = image.substring("data:image/png;base64,".length());
        return "<png>"+image;
      }
      // Otherwise return empty result
      else
        return "";
    }
    // export the document design
    else if ("export".equalsIgnoreCase(action)) {
      final int id = Integer.valueOf(request.getParameter("id"));
      final String name = request.getParameter("name");
      // The response object travels as a request attribute. The design bytes are written straight
      // to it, and null is returned instead of markup.
      final HttpServletResponse response = (HttpServletResponse) request.getAttribute("response");
      response.addHeader("Content-Type", "text/xml");
      // quotes and line breaks would break the header value
      response.addHeader("Content-Disposition", "attachment; filename=\""+String.valueOf(name).replaceAll("[\"\\r\\n]", "_")+".design\"");
      try {
        response.getOutputStream().write(servlet.getWebSession(request.getSession()).getDocumentDesign(id));
        response.getOutputStream().flush();
      } catch (final IOException ex) {
        // A write failure is only printed; the caller still receives null.
        ex.printStackTrace();
      }
      return null;
    }
    // test print report
    else if ("testreport".equalsIgnoreCase(action)) {
      final int id = Integer.valueOf(request.getParameter("id"));
      final int printerType = Integer.valueOf(request.getParameter("printertype"));
      final String reportNumber = request.getParameter("report");
      // The session's test result text is passed back unchanged.
      final String result = servlet.getWebSession(request.getSession()).testReportNumber(id, reportNumber, printerType);
      return result;
    }
    else {
      // Unknown or missing actions answer with an empty string.
      return "";
    }
  }

  /**
   * Builds the document view with the full document list and the lookup data the page renders:
   * printers, printer types, documents of each BON/BILL/REPORT type, finance types and categories,
   * templates and monitors. It stores the view in the session before returning it, so later
   * requests reuse it.
   */
  private DetailView makeNewDetailView(final AmadeusCockpit servlet, final HttpServletRequest request, final int parent) {
    final DetailView dv = new DetailView("pos", "management", "document", "documents", null, parent, null);
    dv.addAllItems(servlet.getWebSession(request.getSession()).getDocuments());
    dv.addParam("printers", servlet.getWebSession(request.getSession()).getPrinters());
    dv.addParam("printertypes", servlet.getWebSession(request.getSession()).getPrinterTypes());
    dv.addParam("bons", servlet.getWebSession(request.getSession()).getDocuments(DocumentType.BON));
    dv.addParam("bills", servlet.getWebSession(request.getSession()).getDocuments(DocumentType.BILL));
    dv.addParam("reports", servlet.getWebSession(request.getSession()).getDocuments(DocumentType.REPORT));
    dv.addParam("financetypes", servlet.getWebSession(request.getSession()).getFinanceTypes(0));
    dv.addParam("financecats", servlet.getWebSession(request.getSession()).getFinanceCategories());
    dv.addParam("templates", servlet.getWebSession(request.getSession()).getDocumentTemplates());
    dv.addParam("monitors", servlet.getWebSession(request.getSession()).getMonitors());
    request.getSession().setAttribute("detailview", dv);
    return dv;
  }

  @Override
  public String handlePostRequest(final AmadeusCockpit servlet, final Language language, final Translator translator, final HttpServletRequest request, final Map<String, String> parameters) {
    // POST reuses the cached view, or builds one with parent 0 when the session has none.
    DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
    if (dv == null)
      dv = makeNewDetailView(servlet, request, 0);
    // either import design
    try {
      // Design import: the Base64 payload is decoded and stored under the number in "oldnbr".
      // Empty data, a decoding error or a non-numeric number all end in the "not okay" message.
      if ("true".equalsIgnoreCase(parameters.get("importdesign"))) {
        try {
          final byte[] design = Base64.decode(parameters.get("design"));
          if (design != null && design.length > 0) {
            final Integer nbr = Integer.valueOf(parameters.get("oldnbr"));
            if (servlet.getWebSession(request.getSession()).setDocumentDesign(nbr, design))
              dv.setMessage("detail.save.okay");
            else
              dv.setMessage("detail.save.notokay");
          }
          else {
            dv.setMessage("detail.save.notokay");
          }
        }
        catch (final Exception exc) {
          exc.printStackTrace();
          dv.setMessage("detail.save.notokay");
        }
        // After reloading, the document is re-selected by comparing the "number" parameter with
        // each item's number as text. Anything thrown here is printed by the outer catch, and
        // processing continues to the save check.
        dv.addAllItems(servlet.getWebSession(request.getSession()).getDocuments());
        int i = 0;
        for (final Map<String, Object> item : dv.getItems()) {
          if (parameters.get("number").equals(String.valueOf(item.get("number"))))
            dv.setIdx(i);
          i++;
        }
        // Forces show/form through attributes, which handleGetRequest reads in preference to
        // parameters.
        request.setAttribute("action", "show");
        request.setAttribute("view", "form");
        return handleGetRequest(servlet, language, translator, request);
      }
    }
    catch (final Exception exc) {
      exc.printStackTrace();
    }
    if (parameters.get("save") != null) {
      // The saved document is assembled as a map of strings from the form fields; "oldnbr"
      // identifies the stored record, and "number" may carry a new number.
      Map<String, Object> vdoc = new HashMap<String, Object>();
      vdoc.put("oldnbr", parameters.get("oldnbr"));
      vdoc.put("number", parameters.get("number"));
      vdoc.put("name", parameters.get("name"));
      vdoc.put("description", parameters.get("description"));
      // Checkbox fields become "true" when present and non-empty, else "false"; the same rule
      // applies to the flags below.
      vdoc.put("active", parameters.get("active") != null && !parameters.get("active").isEmpty() ? "true" : "false");
      if (parameters.get("image") != null)
        vdoc.put("image", parameters.get("image"));
      vdoc.put("doctype", parameters.get("doctype"));
      vdoc.put("bontype", parameters.get("bontype"));
      vdoc.put("billtype", parameters.get("billtype"));
      vdoc.put("reporttype", parameters.get("reporttype"));
      vdoc.put("printer", parameters.get("printer"));
      vdoc.put("printertype", parameters.get("printertype"));
      vdoc.put("copy1", parameters.get("copy1"));
      vdoc.put("copy2", parameters.get("copy2"));
      vdoc.put("copy3", parameters.get("copy3"));
      // Optional selections are only put when non-blank, so an empty choice leaves the key absent
      // rather than storing "".
      if (StringUtils.trimToNull(parameters.get("financetype")) != null)
        vdoc.put("financetype", parameters.get("financetype"));
      if (StringUtils.trimToNull(parameters.get("mastermonitor")) != null)
        vdoc.put("mastermonitor", parameters.get("mastermonitor"));
      if (StringUtils.trimToNull(parameters.get("slavemonitor")) != null)
        vdoc.put("slavemonitor", parameters.get("slavemonitor"));
      if (StringUtils.trimToNull(parameters.get("template")) != null)
        vdoc.put("template", parameters.get("template"));
      // The design text comes from the "amadeusdesign" form field.
      vdoc.put("design", parameters.get("amadeusdesign"));
      vdoc.put("drawer", parameters.get("drawer"));
      vdoc.put("newbonforsort", parameters.get("newbonforsort") != null && !parameters.get("newbonforsort").isEmpty()  ? "true" : "false");
      vdoc.put("printbutmonitoring", parameters.get("printbutmonitoring") != null && !parameters.get("printbutmonitoring").isEmpty()  ? "true" : "false");
      vdoc.put("diftenderadd", parameters.get("diftenderadd") != null && !parameters.get("diftenderadd").isEmpty()  ? "true" : "false");
      vdoc.put("cumTenderInBill", parameters.get("cumTenderInBill") != null && !parameters.get("cumTenderInBill").isEmpty()  ? "true" : "false");
      vdoc.put("is0Price", parameters.get("is0Price") != null && !parameters.get("is0Price").isEmpty()  ? "true" : "false");
      vdoc.put("OP_ALLOWED_FINCAT", parameters.get("OP_ALLOWED_FINCAT"));
      // saveDocument returns the stored document, or null/empty on failure. The list is reloaded
      // either way, and on success the saved document is re-selected by its returned number using
      // object equality.
      vdoc = servlet.getWebSession(request.getSession()).saveDocument(vdoc);
      dv.addAllItems(servlet.getWebSession(request.getSession()).getDocuments());
      if (vdoc != null && !vdoc.isEmpty()) {
        dv.setMessage("detail.save.okay");
        int i = 0;
        for (final Map<String, Object> item : dv.getItems()) {
          if (vdoc.get("number").equals(item.get("number")))
            dv.setIdx(i);
          i++;
        }
      }
      else
        dv.setMessage("detail.save.notokay");
      // Only after a save is show/form forced. A POST with neither import nor save is handled
      // purely by its request parameters.
      request.setAttribute("action", "show");
      request.setAttribute("view", "form");
    }
    return handleGetRequest(servlet, language, translator, request);
  }

}
