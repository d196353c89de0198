/*
 * Serves the waiter-team-role configuration screen. It keeps a DetailView in the session under
 * "detailview", which is replaced whenever the stored view's id is not "waiterteamrole".
 * handleGetRequest takes the action from a request attribute or else the "action" parameter. The
 * show, new and delete actions render a full page through servlet.wrap. The other actions give
 * short text answers for client-side checks, index syncing and images. handlePostRequest saves a
 * submitted record, reloads the list, sets action=show and view=form as request attributes, and
 * then reuses handleGetRequest to display the result.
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

public final class WaiterTeamRoleActionHandler implements ActionHandler{

    /**
     * One shared instance handles all requests; it holds no mutable fields, and all state lives in
     * the request and the session.
     */
    private static ActionHandler instance = new WaiterTeamRoleActionHandler();

    private WaiterTeamRoleActionHandler(){}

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
        // An attribute set by handlePostRequest overrides the request parameter, turning a save
        // into a "show" render.
        if(request.getAttribute("action")!=null){
            action = (String)request.getAttribute("action");
        }
        String from = request.getParameter("from");
        DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
        
        // Other screens store their own view in the same session slot, so one with a different id
        // is dropped and rebuilt.
        if(dv!=null && !"waiterteamrole".equals(dv.getId())){
            dv = null;
        }
        
        int parent = 0;
        // An empty parent value is ignored here, while a non-numeric one throws
        // NumberFormatException.
        if(request.getParameter("parent")!=null && !request.getParameter("parent").isEmpty())
            parent = Integer.valueOf(request.getParameter("parent"));

        String query = request.getParameter("q");
        if(query==null){
            if(dv == null){
                // With no query and no usable view, a new view is built, filled with every waiter
                // team role and stored in the session.
                dv = new DetailView("pos","config","waiterteamrole","waiterteamroles", parent, null);
                dv.addAllItems(servlet.getWebSession(request.getSession()).getWaiterTeamRoles());
                request.getSession().setAttribute("detailview", dv);
            } else if("show".equalsIgnoreCase(action)){
                // Remembers the selected record's number before reloading; when the index is not
                // below the item count, "0" is used.
                String nbr = dv.getItems().size()>dv.getIdx() ? (String)dv.getItems().get(dv.getIdx()).get("number") : "0";
                dv.addAllItems(servlet.getWebSession(request.getSession()).getWaiterTeamRoles());
                dv.setParent(0);
                
                // Reselection runs only for a non-null number other than "-1"; the loop keeps the
                // last matching position.
                if(nbr!=null && !"-1".equals(nbr)){
                    int idx=0;
                    for(Map<String,Object> item:dv.getItems()){
                        if(nbr.equals(item.get("number"))){
                            dv.setIdx(idx);
                        }
                        idx++;
                    }
                }
            }
        } else {
            if(dv == null){
                // The new view is stored at once but filled only by the query branch below.
                dv = new DetailView("pos","config","waiterteamrole","waiterteamroles", parent, null);
                request.getSession().setAttribute("detailview", dv);
            }
            // A query of only whitespace counts as no filter and is stored as "". Otherwise the
            // text is wrapped in "%", for example "lead" becomes "%lead%".
            if(StringUtils.trimToNull(query)==null){
                dv.addAllItems(servlet.getWebSession(request.getSession()).getWaiterTeamRoles());
                dv.setQuery("");
            } else {
                dv.addAllItems(servlet.getWebSession(request.getSession()).getWaiterTeamRoles("%"+query+"%"));
                dv.setQuery(query);
            }
            request.getSession().setAttribute("detailview", dv);
        }
        
        dv.getViewMode();
        
        // The "show" action sets the origin, view mode and selection, then renders the config
        // page.
        if("show".equalsIgnoreCase(action)){
            dv.setFrom(from);
            String view = request.getParameter("view");
            if(request.getAttribute("view")!=null){
                view = (String)request.getAttribute("view");
            }
            // Form mode is chosen only when the list has items; an empty list with view=form falls
            // through to icon mode.
            if("form".equals(view) && dv.getItems()!=null && !dv.getItems().isEmpty()){
                dv.setViewMode(DetailView.ViewMode.form);
            }
            else if("grid".equals(view)){
                dv.setViewMode(DetailView.ViewMode.grid);
            } else {
                dv.setViewMode(DetailView.ViewMode.icon);
            }
            // An id parameter selects by record number and takes precedence over "command".
            // Commands apply only when the action was a real parameter, not the attribute set
            // after a save.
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
                // The navigation commands are forwarded to the view without checking whether the
                // list is empty.
                if("first".equalsIgnoreCase(command)){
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
            
            // The "app" parameter defaults to "pos".
            String app = request.getParameter("app")!=null ? request.getParameter("app") : "pos";
            return servlet.wrap(request,app,"config", language, translator,detailview,detailviewcontroller);
        } else if("new".equalsIgnoreCase(action)){
            // Appends a fresh record made by the session, selects it as the last index and shows
            // it as a form.
            dv.addItem(servlet.getWebSession(request.getSession()).makeNewWaiterTeamRole());
            dv.setIdx(dv.getItems().size()-1);
            dv.setViewMode(DetailView.ViewMode.form);
            String detailview = dv.toHtml(servlet, request, language, translator);
            String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
            String app = request.getParameter("app")!=null ? request.getParameter("app") : "pos";
            return servlet.wrap(request,app,"config", language, translator,detailview,detailviewcontroller);
        }else if("delete".equalsIgnoreCase(action)){
            // The id stays -1 when it is absent or not a number.
            int nbr = -1;
            try{
                nbr = Integer.valueOf(request.getParameter("id"));
            } catch (NumberFormatException e){
                
            } catch (NullPointerException e){
                
            }
            // A valid id deletes the stored record and reloads the list with a result message.
            // Without one, the last list entry is removed, which is where "new" placed its unsaved
            // record.
            if(nbr>-1){
                if(servlet.getWebSession(request.getSession()).deleteWaiterTeamRole(nbr)){
                    dv.setMessage("detail.delete.okay");
                } else {
                    dv.setMessage("detail.delete.notokay");
                }
                dv.addAllItems(servlet.getWebSession(request.getSession()).getWaiterTeamRoles());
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
            // The session returns a number for the requested one. When it differs, that number is
            // offered in the translated message; for example, requesting 3 when 4 comes back
            // produces the message with 4.
            int id = Integer.valueOf(request.getParameter("id"));
            int proposedNumber = servlet.getWebSession(request.getSession()).isWaiterTeamRoleNumberAvailable(id);
            if(proposedNumber!=id){
                return translator.trl("waiterteamrole.number.notavailable",new Object[]{Integer.valueOf(proposedNumber)});
            } else {
                return "okay";
            }
        } else if("checkname".equalsIgnoreCase(action)){
            String id = request.getParameter("id");
            // The name is checked together with the number of the currently selected item; a false
            // result returns the translated message, and otherwise "okay".
            if(servlet.getWebSession(request.getSession()).isWaiterTeamRoleNameAvailable(id, Integer.valueOf((String)dv.getItems().get(dv.getIdx()).get("number"))) == false){
                return translator.trl("waiterteamrole.name.notavailable");
            } else {
                return "okay";
            }
        } else if("setidx".equalsIgnoreCase(action)){
            // Compares the id string with each item's number and leaves the index untouched when
            // nothing matches.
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
            // Returns "0" for an empty list, and otherwise the selected item's number.
            if(dv.getItems().isEmpty()){
                return "0";
            } else {
                return (String) dv.getItems().get(dv.getIdx()).get("number");
            }
        } else if("deleteimage".equalsIgnoreCase(action)){
            // Clears the image by setting it to "-1", copies the current number into oldnbr and
            // saves. The answer is "1" only if a non-empty result comes back without an image.
            dv.getItems().get(dv.getIdx()).put("image", "-1");
            dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
            Map<String,Object> result = servlet.getWebSession(request.getSession()).saveWaiterTeamRole(dv.getItems().get(dv.getIdx()));
            if(result!=null && !result.isEmpty() && result.get("image")==null){
                return "1";
            } else {
                return "0";
            }
        } else if("showimage".equalsIgnoreCase(action)){
            // For a PNG data URL, the "data:image/png;base64," prefix is removed and "<png>" is
            // prepended; any other value returns "".
            int id = Integer.valueOf(request.getParameter("id"));
            String image = (String) servlet.getWebSession(request.getSession()).getWaiterTeamRole(id).get("image");
            if(image!=null && image.startsWith("data:image/png;base64,")){
                image = image.substring("data:image/png;base64,".length());
                return "<png>"+image;
            } else {
                return "";
            }
        } else {
            // Actions not listed above give an empty response.
            return "";
        }
    }

    @Override
    public String handlePostRequest(AmadeusCockpit servlet,
                                    Language language, 
                                    Translator translator, 
                                    HttpServletRequest request, 
                                    Map<String, String> parameters) {
        // Without "save" in the parameters, nothing is stored and the request is simply rendered
        // through the GET path.
        if(parameters.get("save")!=null){
            Map<String,Object> waiterteamrole = new HashMap<>();
            waiterteamrole.put("oldnbr", parameters.get("oldnbr"));
            waiterteamrole.put("number", parameters.get("number"));
            waiterteamrole.put("name", parameters.get("name"));
            waiterteamrole.put("description", parameters.get("description"));
            // The active flag becomes "true" for any non-empty value, and "false" when absent or
            // empty.
            waiterteamrole.put("active", (parameters.get("active")!=null && !parameters.get("active").isEmpty() ? "true" : "false"));
            // The image key is set only when submitted, so saves without it leave the key out.
            if(parameters.get("image")!=null)
                waiterteamrole.put("image",parameters.get("image"));
            // The map returned by the save replaces the submitted one; null or empty marks a
            // failed save.
            waiterteamrole = servlet.getWebSession(request.getSession()).saveWaiterTeamRole(waiterteamrole);
            
            DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
            if(dv==null){
                // If the session has no view, a new one is created with parent 0 and stored; the
                // reload below fills it.
                dv = new DetailView("pos","config","waiterteamrole","waiterteamroles", 0, null);
                request.getSession().setAttribute("detailview", dv);
            }
            dv.addAllItems(servlet.getWebSession(request.getSession()).getWaiterTeamRoles());
            if(waiterteamrole!=null && !waiterteamrole.isEmpty()){
                dv.setMessage("detail.save.okay");
                int i=0;
                for(Map<String,Object> item:dv.getItems()){
                    // Selects the saved record by the number returned from the save, which may
                    // differ from the submitted one.
                    if(waiterteamrole.get("number").equals(item.get("number"))){
                        dv.setIdx(i);
                    }
                    i++;
                }
            } else {
                dv.setMessage("detail.save.notokay");
            }
            // These attributes make the GET path show the saved record in form mode and bypass
            // navigation commands.
            request.setAttribute("action", "show");
            request.setAttribute("view", "form");
        }
        return this.handleGetRequest(servlet, language, translator, request);
    }
    
}
