/*
 * Serves the tag-category configuration screen, for both GET and POST. It keeps one DetailView in
 * the session under "detailview". That view is reused across requests and rebuilt whenever the
 * stored one belongs to another entity. The action, taken from a request attribute or else the
 * "action" parameter, picks the branch. The show, new and delete actions return a full page built
 * by servlet.wrap. The other actions return short strings such as "okay", "0"/"1" or "<png>" plus
 * base64 data, for client-side calls. A POST save stores the record, sets the request attributes
 * action=show and view=form, and then reuses the GET path to render the saved record as a form.
 */
package amadeus.web.cockpit.handler.pos.config;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.DetailView;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public final class TagCategoryActionHandler implements ActionHandler{

    /**
     * One shared instance serves every request, so the handler keeps no per-request fields; all
     * state lives in the request and the session.
     */
    private static ActionHandler instance = new TagCategoryActionHandler();

    private TagCategoryActionHandler(){}

    public static ActionHandler getInstance(){
        return instance;
    }

    @Override
    public String handleGetRequest(
            AmadeusCockpit servlet,
            Language language,
            Translator translator,
            HttpServletRequest request){

        String action = request.getParameter("action");
        // A request attribute wins over the parameter; handlePostRequest sets it so a save is
        // re-rendered as "show".
        if(request.getAttribute("action")!=null){
            action = (String)request.getAttribute("action");
        }
        String from = request.getParameter("from");
        DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
        
        // The session slot is shared by detail screens, so a view whose id is not "tagcategory" is
        // discarded and rebuilt below.
        if(dv!=null && !"tagcategory".equals(dv.getId())){
            dv = null;
        }
        
        int parent = 0;
        // Integer.valueOf throws NumberFormatException on a non-numeric or empty value.
        if(request.getParameter("parent")!=null)
            parent = Integer.valueOf(request.getParameter("parent"));

        // Without "q", an existing view is kept; on "show" it is refreshed from the session list
        // while the same record stays selected.
        String query = request.getParameter("q");
        if(query==null){
            if(dv == null){
                dv = this.makeNewDetailView(servlet,request,parent);
            } else if("show".equalsIgnoreCase(action)){
                // Records the number of the selected item before the reload. If the index is past
                // the end (for example idx 3 with 2 items), "0" is used instead.
                String nbr = dv.getItems().size()>dv.getIdx() ? (String)dv.getItems().get(dv.getIdx()).get("number") : "0";
                dv.addAllItems(servlet.getWebSession(request.getSession()).getTagCategories());
                dv.setParent(0);
                
                // A null number or "-1" skips reselection, so the index stays where it was.
                if(nbr!=null && !"-1".equals(nbr)){
                    int idx=0;
                    for(Map<String,Object> item:dv.getItems()){
                        // The loop does not break, so if several items share the number, the last
                        // match wins; with no match, the index is unchanged.
                        if(nbr.equals(item.get("number"))){
                            dv.setIdx(idx);
                        }
                        idx++;
                    }
                }
            }
        } else {
            if(dv == null){
                dv = this.makeNewDetailView(servlet,request,parent);
            }
            // A blank or whitespace-only query loads the full list and stores "" as the query.
            // Otherwise the query is wrapped in "%" on both sides, for example "bar" becomes
            // "%bar%".
            if(StringUtils.trimToNull(query)==null){
                dv.addAllItems(servlet.getWebSession(request.getSession()).getTagCategories());
                dv.setQuery("");
            } else {
                dv.addAllItems(servlet.getWebSession(request.getSession()).getTagCategories("%"+query+"%"));
                dv.setQuery(query);
            }
            request.getSession().setAttribute("detailview", dv);
        }
        
        dv.getViewMode();
        
        // The "show" action refreshes the selection, view mode and navigation, then renders the
        // whole config page.
        if("show".equalsIgnoreCase(action)){
            dv.setFrom(from);
            String view = request.getParameter("view");
            if(request.getAttribute("view")!=null){
                view = (String)request.getAttribute("view");
            }
            // Only "form" and "grid" are recognised; any other value, including null, falls back
            // to icon mode.
            if("form".equals(view)){
                dv.setViewMode(DetailView.ViewMode.form);
            }
            else if("grid".equals(view)){
                dv.setViewMode(DetailView.ViewMode.grid);
            } else {
                dv.setViewMode(DetailView.ViewMode.icon);
            }
            // An explicit id selects by record number and takes precedence over "command". A
            // command is honoured only when the action came from a parameter, so the re-render
            // after a POST does not apply navigation.
            String nbr = request.getParameter("id");
            String command = request.getParameter("command");
            if(nbr!=null){
                int i=0;
                for(Map<String,Object> item:dv.getItems()){
                    if(nbr.equals(item.get("number"))){
                        dv.setIdx(i);
                    }
                    i++;
                }
            } else if(command!=null && request.getAttribute("action")==null){
                // "first" is applied only to a non-empty list; the other commands are passed
                // straight to the view.
                if("first".equalsIgnoreCase(command) && dv.getItems()!=null && !dv.getItems().isEmpty()){
                    dv.first();
                }
                else if("prev".equalsIgnoreCase(command)){
                    dv.prev();
                }
                else if("next".equalsIgnoreCase(command)){
                    dv.next();
                }
                else if("last".equalsIgnoreCase(command)){
                    dv.last();
                }
            }

            String detailview = dv.toHtml(servlet, request, language, translator);
            String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
            
            // The "app" parameter defaults to "pos" when absent.
            String app = request.getParameter("app")!=null ? request.getParameter("app") : "pos";
            return servlet.wrap(request,app,"config", language, translator,detailview,detailviewcontroller);
        } else if("new".equalsIgnoreCase(action)){
            // Appends a blank record from the session to the end of the list, selects it and opens
            // it in form mode.
            dv.addItem(servlet.getWebSession(request.getSession()).makeNewTagCategory());
            dv.setIdx(dv.getItems().size()-1);
            dv.setViewMode(DetailView.ViewMode.form);
            String detailview = dv.toHtml(servlet, request, language, translator);
            String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
            String app = request.getParameter("app")!=null ? request.getParameter("app") : "pos";
            return servlet.wrap(request,app,"config", language, translator,detailview,detailviewcontroller);
        }else if("delete".equalsIgnoreCase(action)){
            // A missing or non-numeric id leaves nbr at -1.
            int nbr = -1;
            try{
                nbr = Integer.valueOf(request.getParameter("id"));
            } catch (NumberFormatException e){
                
            } catch (NullPointerException e){
                
            }
            // A non-negative id deletes the stored record, sets a result message and reloads the
            // list. Otherwise the last item is dropped, which is where "new" appends its blank
            // record.
            if(nbr>-1){
                if(servlet.getWebSession(request.getSession()).deleteTagCategory(nbr)){
                    dv.setMessage("detail.delete.okay");
                } else {
                    dv.setMessage("detail.delete.notokay");
                }
                dv.addAllItems(servlet.getWebSession(request.getSession()).getTagCategories());
                dv.setParent(0);
            } else {
                dv.removeItem(dv.getItems().get(dv.getItems().size()-1));
            }
            dv.setViewMode(DetailView.ViewMode.icon);
            
            String detailview = dv.toHtml(servlet, request, language, translator);
            String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
            String app = request.getParameter("app")!=null ? request.getParameter("app") : "pos";
            return servlet.wrap(request,app,"config", language, translator,detailview,detailviewcontroller);
        } else if("checknumber".equalsIgnoreCase(action)){
            // The session returns a number for the requested one. If it differs, that number is
            // offered in a translated message; for example, a request for 5 that returns 6
            // produces the message with 6.
            int id = Integer.valueOf(request.getParameter("id"));
            int proposedNumber = servlet.getWebSession(request.getSession()).isTagCategoryNumberAvailable(id);
            if(proposedNumber!=id){
                return translator.trl("tagcategory.number.notavailable",new Object[]{Integer.valueOf(proposedNumber)});
            } else {
                return "okay";
            }
        } else if("checkname".equalsIgnoreCase(action)){
            String id = request.getParameter("id");
            // Passes the typed name together with the number of the currently selected item; a
            // false result yields the translated "not available" text.
            if(servlet.getWebSession(request.getSession()).isTagCategoryNameAvailable(id, Integer.valueOf((String)dv.getItems().get(dv.getIdx()).get("number"))) == false){
                return translator.trl("tagcategory.name.notavailable");
            } else {
                return "okay";
            }
        } else if("setidx".equalsIgnoreCase(action)){
            // Matches numbers as strings against each item; with no match, the index stays
            // unchanged.
            String id = request.getParameter("id");
            int i=0;
            for(Map<String,Object> item:dv.getItems()){
                if(id.equals(item.get("number"))){
                    dv.setIdx(i);
                }
                i++;
            }
            return "okay";
        } else if("getidx".equalsIgnoreCase(action)){
            // An empty list answers "0"; otherwise the answer is the number of the selected item.
            if(dv.getItems().isEmpty()){
                return "0";
            } else {
                return (String) dv.getItems().get(dv.getIdx()).get("number");
            }
        } else if("deleteimage".equalsIgnoreCase(action)){
            // Marks the selected item's image as "-1", copies its number into oldnbr and saves it.
            // The answer is "1" only when the save returns a non-empty map with no image.
            dv.getItems().get(dv.getIdx()).put("image", "-1");
            dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
            Map<String,Object> result = servlet.getWebSession(request.getSession()).saveTagCategory(dv.getItems().get(dv.getIdx()));
            if(result!=null && !result.isEmpty() && result.get("image")==null){
                return "1";
            } else {
                return "0";
            }
        } else if("showimage".equalsIgnoreCase(action)){
            // Only a PNG data URL is answered: its prefix is stripped and the base64 payload is
            // returned after a "<png>" marker. Anything else yields an empty string.
            int id = Integer.valueOf(request.getParameter("id"));
            String image = (String) servlet.getWebSession(request.getSession()).getTagCategory(id).get("image");
            if(image!=null && image.startsWith("data:image/png;base64,")){
                image = image.substring("data:image/png;base64,".length());
                return "<png>"+image;
            } else {
                return "";
            }
        } else {
            // Unknown or missing actions produce an empty response.
            return "";
        }
    }
    
    /**
     * Builds a view with fixed screen identifiers and the given parent, fills it with all tag
     * categories and stores it in the session before returning it.
     */
    private DetailView makeNewDetailView(AmadeusCockpit servlet,
                                         HttpServletRequest request,
                                         int parent){
        DetailView dv = new DetailView("pos","config","tagcategory","tagcategories","tag", parent, null);
        dv.addAllItems(servlet.getWebSession(request.getSession()).getTagCategories());
        request.getSession().setAttribute("detailview", dv);
        return dv;
    }

    @Override
    public String handlePostRequest(AmadeusCockpit servlet,
                                    Language language, 
                                    Translator translator, 
                                    HttpServletRequest request, 
                                    Map<String, String> parameters) {
        // Only a request carrying "save" writes anything; every POST ends by rendering through
        // handleGetRequest.
        if(parameters.get("save")!=null){
            Map<String,Object> gcat = new HashMap<>();
            gcat.put("oldnbr", parameters.get("oldnbr"));
            gcat.put("number", parameters.get("number"));
            gcat.put("name", parameters.get("name"));
            gcat.put("description", parameters.get("description"));
            // A checkbox-style flag: any non-empty value gives "true", and an absent or empty
            // value gives "false".
            gcat.put("active", (parameters.get("active")!=null && !parameters.get("active").isEmpty() ? "true" : "false"));
            // The image key is added only when sent, so a save without an image field leaves it
            // out of the map.
            if(parameters.get("image")!=null)
                gcat.put("image",parameters.get("image"));
            // The save result replaces the map; null or empty is treated as failure below.
            gcat = servlet.getWebSession(request.getSession()).saveTagCategory(gcat);
            
            DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
            if(dv==null){
                dv = this.makeNewDetailView(servlet,request,0);
            }
            
            // The list is reloaded so it shows stored values. The saved record is then selected by
            // the number returned from the save.
            dv.addAllItems(servlet.getWebSession(request.getSession()).getTagCategories());
            if(gcat!=null && !gcat.isEmpty()){
                dv.setMessage("detail.save.okay");
                int i=0;
                for(Map<String,Object> item:dv.getItems()){
                    if(gcat.get("number").equals(item.get("number"))){
                        dv.setIdx(i);
                    }
                    i++;
                }
            } else {
                dv.setMessage("detail.save.notokay");
            }
            // These attributes make the GET path show the saved record as a form and skip any
            // navigation command.
            request.setAttribute("action", "show");
            request.setAttribute("view", "form");
        }
        return this.handleGetRequest(servlet, language, translator, request);
    }
    
}
