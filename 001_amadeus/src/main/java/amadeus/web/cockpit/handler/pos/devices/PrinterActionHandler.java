/*
 * Serves the cockpit pages for printers. The structure matches the orderman network handler, but
 * the printer fields, an extra "printertypes" parameter and a disabled delete button in the
 * rendered view are specific to printers. handleGetRequest chooses a branch from "action", taken
 * from a request attribute if present and otherwise from the request parameter. Each branch either
 * returns a wrapped page or a short string reply. The shared state is a DetailView kept in the
 * session under "detailview", reused only when its id is "printer". handlePostRequest saves the
 * form through the web session, marks the request as action=show and view=form, and forwards to
 * handleGetRequest.
 */
package amadeus.web.cockpit.handler.pos.devices;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.DetailView;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Keeps no per-user data of its own; per-user state lives in the session's DetailView, so every
 * caller uses the single instance from getInstance.
 */
public final class PrinterActionHandler implements ActionHandler
{
    /**
     * The only instance, created at class load; the private constructor prevents others.
     */
    private static ActionHandler instance = new PrinterActionHandler ( );

    private PrinterActionHandler ( ) { }

    public static ActionHandler getInstance ( )
    {
        return instance;
    }

    @Override
    @SuppressWarnings ( "unchecked" )
    public String handleGetRequest ( AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request )
    {
        String action = request.getParameter ( "action" );
        // The attribute is only set by handlePostRequest, so after a save it forces "show" even if
        // the submitted action differs.
        if ( request.getAttribute ( "action" ) != null )
        {
            action = ( String ) request.getAttribute ( "action" );
        }
        String from = request.getParameter ( "from" );
        // Other handlers use the same session key, so a view built for a different record type is
        // discarded here and replaced below.
        DetailView dv = ( DetailView ) request.getSession ( ).getAttribute ( "detailview" );
        if ( dv != null )
        {
            if ( ! "printer".equals ( dv.getId ( ) ) )
            {
                dv = null;
            }
        }
        // "parent" defaults to 0 when absent or empty; non-numeric input throws
        // NumberFormatException.
        int parent = request.getParameter ( "parent" ) != null && ! request.getParameter ( "parent" ).isEmpty ( ) ? Integer.valueOf ( request.getParameter ( "parent" ) ) : 0;
        String query = request.getParameter ( "q" );
        // With no "q" parameter, a reused view is reloaded only for "show", and the selection is
        // restored by record number after the reload.
        if ( query == null )
        {
            if ( dv == null )
            {
                dv = makeNewDetailView ( servlet, request, parent );
            }
            else
            {
                if ( "show".equalsIgnoreCase ( action ) )
                {
                    // Reads the selected record's number before reloading; if the index is not
                    // below the item count (for example idx 2 with 2 items), "0" is used.
                    String nbr = dv.getItems ( ).size ( ) > dv.getIdx ( ) ? ( String ) dv.getItems ( ).get ( dv.getIdx ( ) ).get ( "number" ) : "0";
                    dv.addAllItems ( servlet.getWebSession ( request.getSession ( ) ).getPrinters ( ) );
                    dv.setParent ( 0 );
                    if ( nbr != null )
                    {
                        // The number "-1" skips the search, so the index keeps its previous value.
                        if ( ! "-1".equals ( nbr ) )
                        {
                            int idx = 0;
                            // Each item is compared, so with duplicate numbers the last match
                            // becomes selected; with no match the index is left unchanged.
                            for ( Map<String, Object> item : dv.getItems ( ) )
                            {
                                if ( nbr.equals ( item.get ( "number" ) ) )
                                {
                                    dv.setIdx ( idx );
                                }
                                idx ++ ;
                            }
                        }
                    }
                }
            }
        }
        else
        {
            if ( dv == null )
            {
                dv = makeNewDetailView ( servlet, request, parent );
            }
            // A blank query resets to the full printer list with an empty stored query. Otherwise
            // the text is surrounded with %, for example "lab" is passed as "%lab%".
            if ( StringUtils.trimToNull ( query ) == null )
            {
                dv.addAllItems ( servlet.getWebSession ( request.getSession ( ) ).getPrinters ( ) );
                dv.setQuery ( "" );
            }
            else
            {
                dv.addAllItems ( servlet.getWebSession ( request.getSession ( ) ).getPrinters ( "%" + query + "%" ) );
                dv.setQuery ( query );
            }
            // Written back so that a reused view's new items and query also stay in the session.
            request.getSession ( ).setAttribute ( "detailview", dv );
        }
        DetailView.ViewMode vm = dv.getViewMode ( );
        if ( "show".equalsIgnoreCase ( action ) )
        {
            dv.setFrom ( from );
            String view = request.getParameter ( "view" );
            if ( request.getAttribute ( "view" ) != null )
            {
                view = ( String ) request.getAttribute ( "view" );
            }
            // "form" is honoured only when there are items; otherwise, and for any view other than
            // "grid", icon mode is used.
            if ( "form".equals ( view ) && dv.getItems ( ) != null && ! dv.getItems ( ).isEmpty ( ) )
            {
                dv.setViewMode ( DetailView.ViewMode.form );
            }
            else if ( "grid".equals ( view ) )
            {
                dv.setViewMode ( DetailView.ViewMode.grid );
            }
            else
            {
                dv.setViewMode ( DetailView.ViewMode.icon );
            }
            String nbr = request.getParameter ( "id" );
            String command = request.getParameter ( "command" );
            // A given "id" selects the record with that number and takes precedence over any
            // navigation command.
            if ( nbr != null )
            {
                int i = 0;
                for ( Map<String, Object> item : dv.getItems ( ) )
                {
                    if ( nbr.equals ( item.get ( "number" ) ) )
                    {
                        dv.setIdx ( i );
                    }
                    i ++ ;
                }
            }
            else
            {
                // first/prev/next/last apply only on a direct request; a request forwarded from a
                // save has its action attribute set and keeps the saved record selected.
                if ( command != null && request.getAttribute ( "action" ) == null )
                {
                    if ( "first".equalsIgnoreCase ( command ) )
                    {
                        dv.first ( );
                    }
                    else if ( "prev".equalsIgnoreCase ( command ) )
                    {
                        dv.prev ( );
                    }
                    else if ( "next".equalsIgnoreCase ( command ) )
                    {
                        dv.next ( );
                    }
                    else if ( "last".equalsIgnoreCase ( command ) )
                    {
                        dv.last ( );
                    }
                }
            }
            String detailview = dv.toHtml ( servlet, request, language, translator );
            // The generated controller script gets an extra statement that disables the "delete"
            // toolbar item whenever the view is shown.
            String detailviewcontroller = dv.toJavascript ( servlet, request, language, translator ) +
                "\ndetailToolbar.disableItem(\"delete\");\n";
            // The page is wrapped for "pos" unless an "app" parameter names another application.
            String app = request.getParameter ( "app" ) != null ? request.getParameter ( "app" ) : "pos";
            return servlet.wrap ( request, app, "devices", language, translator, detailview, detailviewcontroller );
        }
        if ( "new".equalsIgnoreCase ( action ) )
        {
            // A blank printer from the web session is appended and selected as the last item, and
            // the form is opened on it.
            dv.addItem ( servlet.getWebSession ( request.getSession ( ) ).makeNewPrinter ( ) );
            dv.setIdx ( dv.getItems ( ).size ( ) - 1 );
            dv.setViewMode ( DetailView.ViewMode.form );
            String detailview = dv.toHtml ( servlet, request, language, translator );
            String detailviewcontroller = dv.toJavascript ( servlet, request, language, translator );
            String app = request.getParameter ( "app" ) != null ? request.getParameter ( "app" ) : "pos";
            return servlet.wrap ( request, app, "devices", language, translator, detailview, detailviewcontroller );
        }
        if ( "delete".equalsIgnoreCase ( action ) )
        {
            // nbr stays -1 when "id" is missing or is not a number, because both exceptions are
            // swallowed.
            int nbr = - 1;
            try
            {
                nbr = Integer.valueOf ( request.getParameter ( "id" ) );
            }
            catch ( NumberFormatException | NullPointerException e )
            {
            }
            // Non-negative ids are deleted through the web session, and the list is reloaded with
            // a success or failure message. Without a valid id only the view's last item is
            // removed, which is where "new" appends the unsaved printer.
            if ( nbr > - 1 )
            {
                if ( servlet.getWebSession ( request.getSession ( ) ).deletePrinter ( nbr ) )
                {
                    dv.setMessage ( "detail.delete.okay" );
                }
                else
                {
                    dv.setMessage ( "detail.delete.notokay" );
                }
                dv.addAllItems ( servlet.getWebSession ( request.getSession ( ) ).getPrinters ( ) );
                dv.setParent ( 0 );
            }
            else
            {
                dv.removeItem ( dv.getItems ( ).get ( dv.getItems ( ).size ( ) - 1 ) );
            }
            dv.setViewMode ( DetailView.ViewMode.icon );
            String detailview = dv.toHtml ( servlet, request, language, translator );
            String detailviewcontroller = dv.toJavascript ( servlet, request, language, translator );
            String app = request.getParameter ( "app" ) != null ? request.getParameter ( "app" ) : "pos";
            return servlet.wrap ( request, app, "devices", language, translator, detailview, detailviewcontroller );
        }
        if ( "checknumber".equalsIgnoreCase ( action ) )
        {
            int id = Integer.valueOf ( request.getParameter ( "id" ) );
            // The web session answers with a number to use. A differing answer means the requested
            // one is taken, and the suggestion is passed into the message; for example, requesting
            // 3 and getting back 4 reports 4.
            int proposedNumber = servlet.getWebSession ( request.getSession ( ) ).isPrinterNumberAvailable ( id );
            if ( proposedNumber != id )
            {
                // number is already in use
                return translator.trl ( "printer.number.notavailable", new Object[] { proposedNumber } );
            }
            return "okay";
        }
        if ( "checkname".equalsIgnoreCase ( action ) )
        {
            String id = request.getParameter ( "id" );
            // The candidate name is checked together with the selected record's number, parsed
            // from its stored String, so a non-numeric number throws here.
            if ( ! servlet.getWebSession ( request.getSession ( ) )
                .isPrinterNameAvailable ( id, Integer.valueOf ( ( String ) dv.getItems ( ).get ( dv.getIdx ( ) ).get ( "number" ) ) ) )
            {
                // name is already in use
                return translator.trl ( "printer.name.notavailable" );
            }
            return "okay";
        }
        // Points the selection at the printer whose number equals "id"; the reply is "okay"
        // whether or not a match was found.
        if ( "setidx".equalsIgnoreCase ( action ) )
        {
            String id = request.getParameter ( "id" );
            int i = 0;
            for ( Map<String, Object> item : dv.getItems ( ) )
            {
                if ( id.equals ( item.get ( "number" ) ) )
                {
                    dv.setIdx ( i );
                }
                i ++ ;
            }
            return "okay";
        }
        // Replies with the selected printer's number rather than its index, or "0" when the list
        // is empty.
        if ( "getidx".equalsIgnoreCase ( action ) )
        {
            if ( dv.getItems ( ).isEmpty ( ) )
            {
                return "0";
            }
            return ( String ) dv.getItems ( ).get ( dv.getIdx ( ) ).get ( "number" );
        }
        if ( "deleteimage".equalsIgnoreCase ( action ) )
        {
            // Sets the image to "-1" and "oldnbr" to the current number, then saves the record in
            // place. "1" means the save returned a non-empty record that no longer has an image;
            // anything else gives "0".
            dv.getItems ( ).get ( dv.getIdx ( ) ).put ( "image", "-1" );
            dv.getItems ( ).get ( dv.getIdx ( ) ).put ( "oldnbr", dv.getItems ( ).get ( dv.getIdx ( ) ).get ( "number" ) );
            Map<String, Object> result = servlet.getWebSession ( request.getSession ( ) ).savePrinter ( dv.getItems ( ).get ( dv.getIdx ( ) ) );
            if ( result != null && ! result.isEmpty ( ) && result.get ( "image" ) == null )
            {
                return "1";
            }
            return "0";
        }
        if ( "showimage".equalsIgnoreCase ( action ) )
        {
            int id = Integer.valueOf ( request.getParameter ( "id" ) );
            String image = ( String ) servlet.getWebSession ( request.getSession ( ) ).getPrinter ( id ).get ( "image" );
            // Only images stored as PNG data URLs are returned, as "<png>" plus the Base64 part
            // after the prefix; otherwise the reply is empty.
            if ( image != null && image.startsWith ( "data:image/png;base64," ) )
            {
                image = image.substring ( "data:image/png;base64,".length ( ) );
                return "<png>" + image;
            }
            return "";
        }
        if ( "testip".equalsIgnoreCase ( action ) )
        {
            String ipAddress = request.getParameter ( "ip" );
            int id = Integer.valueOf ( request.getParameter ( "id" ) );
            // The printer id is passed as the second argument with -1 for the others; the orderman
            // network handler uses the third position.
            String result = servlet.getWebSession ( request.getSession ( ) ).testIpAddressAvailability ( - 1, id, - 1, ipAddress );
            return result;
        }
        if ( "testserial".equalsIgnoreCase ( action ) )
        {
            int port = Integer.valueOf ( request.getParameter ( "port" ) );
            int id = Integer.valueOf ( request.getParameter ( "id" ) );
            String result = servlet.getWebSession ( request.getSession ( ) ).testSerialPortAvailability ( - 1, id, - 1, port );
            return result;
        }
        // Falls through to an empty reply for unrecognised or missing actions.
        return "";
    }

    /**
     * Creates the printer view, loads all printers, and attaches the printer type and "acfs"
     * choices as parameters for rendering. It also registers the view in the session.
     */
    private DetailView makeNewDetailView ( AmadeusCockpit servlet, HttpServletRequest request, int parent )
    {
        DetailView dv = new DetailView ( "pos", "devices", "printer", "printers", null, parent, null );
        dv.addAllItems ( servlet.getWebSession ( request.getSession ( ) ).getPrinters ( ) );
        dv.addParam ( "printertypes", servlet.getWebSession ( request.getSession ( ) ).getPrinterTypes ( ) );
        dv.addParam ( "acfs", servlet.getWebSession ( request.getSession ( ) ).getAcfs ( ) );
        request.getSession ( ).setAttribute ( "detailview", dv );
        return dv;
    }

    @Override
    public String handlePostRequest ( AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters )
    {
        // Only a POST with "save" changes data; every POST ends in handleGetRequest.
        if ( parameters.get ( "save" ) != null )
        {    
            Map<String, Object> printer = new HashMap<> ( );
            printer.put ( "oldnbr", parameters.get ( "oldnbr" ) );
            printer.put ( "number", parameters.get ( "number" ) );
            printer.put ( "name", parameters.get ( "name" ) );
            printer.put ( "description", parameters.get ( "description" ) );
            if ( parameters.get ( "image" ) != null )
            {
                printer.put ( "image", parameters.get ( "image" ) );
            }
            // The checkbox-style "active" field becomes "true" when it has any non-empty value and
            // "false" otherwise.
            printer.put ( "active", parameters.get ( "active" ) != null && ! parameters.get ( "active" ).isEmpty ( ) ? "true" : "false" );
            printer.put ( "printertype", parameters.get ( "printertype" ) );
            printer.put ( "acf", parameters.get ( "acf" ) );
            printer.put ( "connection.type", parameters.get ( "connection_type" ) );
            // Values equal to "IP" or "Port", case ignored, are left out so the map has no entry
            // for that key.
            if ( ! "IP".equalsIgnoreCase ( parameters.get ( "ipaddr" ) ) )
            {
                printer.put ( "connection.ipaddr", parameters.get ( "ipaddr" ) );
            }
            if ( ! "Port".equalsIgnoreCase ( parameters.get ( "ipport" ) ) )
            {
                printer.put ( "connection.ipport", parameters.get ( "ipport" ) );
            }
            printer.put ( "connection.serialport", parameters.get ( "serialport" ) );
            printer.put ( "connection.serialbaud", parameters.get ( "serialbaud" ) );
            // Unlike the orderman network handler, printers also carry a serial mode, stored under
            // "connection.mode", and a printer group.
            printer.put ( "connection.mode", parameters.get ( "serialmode" ) );
            printer.put ( "printergroup", parameters.get ( "printergroup" ) );
            // The map returned by the save replaces the submitted one; null or empty leads to the
            // "notokay" message.
            printer = servlet.getWebSession ( request.getSession ( ) ).savePrinter ( printer );
            DetailView dv = ( DetailView ) request.getSession ( ).getAttribute ( "detailview" );
            if ( dv == null )
            {
                dv = makeNewDetailView ( servlet, request, 0 );
            }
            // The list is reloaded after the save so the view shows the stored state. The saved
            // printer is then selected by its "number", which must not be null.
            dv.addAllItems ( servlet.getWebSession ( request.getSession ( ) ).getPrinters ( ) );
            if ( printer != null && ! printer.isEmpty ( ) )
            {
                dv.setMessage ( "detail.save.okay" );
                int i = 0;
                for ( Map<String, Object> item : dv.getItems ( ) )
                {
                    if ( printer.get ( "number" ).equals ( item.get ( "number" ) ) )
                    {
                        dv.setIdx ( i );
                    }
                    i ++ ;
                }
            }
            else
            {
                dv.setMessage ( "detail.save.notokay" );
            }
            // Makes the forwarded handleGetRequest take the "show" branch in form view and ignore
            // navigation commands.
            request.setAttribute ( "action", "show" );
            request.setAttribute ( "view", "form" );
        }
        return handleGetRequest ( servlet, language, translator, request );
    }
}
