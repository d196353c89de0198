/*
 * Serves the cockpit pages for orderman networks: handleGetRequest picks a branch from an "action"
 * value and either renders the detail view through servlet.wrap or returns a short string such as
 * "okay", "0", a number or a translated message. State between requests lives in one DetailView
 * kept in the HTTP session under "detailview". That view is reused only when its id is
 * "ordermannetwork"; otherwise makeNewDetailView rebuilds it. handlePostRequest saves a submitted
 * form through the web session, reloads the list and selects the saved record. It then sets the
 * request attributes action=show and view=form and hands over to handleGetRequest, which reads
 * those attributes in preference to the request parameters.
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
 * Has no per-user fields besides the shared instance. Everything a user changes is kept in the
 * session's DetailView, so every caller can use the one object from getInstance.
 */
public final class OrdermanNetworkActionHandler implements ActionHandler
{
    /**
     * Created once when the class loads; the private constructor prevents any other instance.
     */
    private static ActionHandler instance = new OrdermanNetworkActionHandler ( );

    private OrdermanNetworkActionHandler ( ) { }

    public static ActionHandler getInstance ( )
    {
        return instance;
    }

    @Override
    @SuppressWarnings ( "unchecked" )
    public String handleGetRequest ( AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request )
    {
        String action = request.getParameter ( "action" );
        // A request attribute overrides the "action" parameter. handlePostRequest sets it to
        // "show" after a save, so the forwarded call renders the form whatever action the POST
        // carried.
        if ( request.getAttribute ( "action" ) != null )
        {
            action = ( String ) request.getAttribute ( "action" );
        }
        String from = request.getParameter ( "from" );
        // The session key "detailview" is generic, so the stored view may belong to another kind
        // of record; it is dropped unless its id matches this handler's.
        DetailView dv = ( DetailView ) request.getSession ( ).getAttribute ( "detailview" );
        if ( dv != null )
        {
            if ( ! "ordermannetwork".equals ( dv.getId ( ) ) )
            {
                dv = null;
            }
        }
        // A missing or empty "parent" parameter becomes 0; a non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        int parent = request.getParameter ( "parent" ) != null && ! request.getParameter ( "parent" ).isEmpty ( ) ? Integer.valueOf ( request.getParameter ( "parent" ) ) : 0;
        String query = request.getParameter ( "q" );
        // Without a search query, an existing view is kept. A "show" on it reloads the list while
        // trying to keep the same record selected, matched by its "number".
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
                    // The selected record's number is captured before the reload. For example, idx
                    // 3 with only 2 items yields "0" instead of indexing past the end.
                    String nbr = dv.getItems ( ).size ( ) > dv.getIdx ( ) ? ( String ) dv.getItems ( ).get ( dv.getIdx ( ) ).get ( "number" ) : "0";
                    dv.addAllItems ( servlet.getWebSession ( request.getSession ( ) ).getOrdermanNetworks ( ) );
                    dv.setParent ( 0 );
                    if ( nbr != null )
                    {
                        // A captured number of "-1" skips the search and leaves the index as it
                        // was.
                        if ( ! "-1".equals ( nbr ) )
                        {
                            int idx = 0;
                            // Linear scan over the reloaded items: if several items share the
                            // number, the last one wins; if none match, the index stays unchanged.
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
            // A blank or whitespace-only query loads the full list and clears the stored query.
            // Any other query is wrapped in % on both sides, so "bar" is passed on as "%bar%".
            if ( StringUtils.trimToNull ( query ) == null )
            {
                dv.addAllItems ( servlet.getWebSession ( request.getSession ( ) ).getOrdermanNetworks ( ) );
                dv.setQuery ( "" );
            }
            else
            {
                dv.addAllItems ( servlet.getWebSession ( request.getSession ( ) ).getOrdermanNetworks ( "%" + query + "%" ) );
                dv.setQuery ( query );
            }
            // Stored again so that a view reused from the session also stays there after its items
            // and query were replaced.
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
            // Form mode needs at least one item. If "form" is requested on an empty list, neither
            // test matches and the view falls back to icon mode, as it does for a missing or
            // unknown view.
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
            // An explicit "id" wins over navigation. Its number is matched against each item's
            // "number" string; an unknown id leaves the selection as it was.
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
                // Navigation commands are ignored when the request was forwarded from a save
                // (action attribute set), so a leftover "command" parameter cannot move the
                // selection away from the record just saved.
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
            String detailviewcontroller = dv.toJavascript ( servlet, request, language, translator );
            // Without an "app" parameter the page is wrapped for the "pos" application.
            String app = request.getParameter ( "app" ) != null ? request.getParameter ( "app" ) : "pos";
            return servlet.wrap ( request, app, "devices", language, translator, detailview, detailviewcontroller );
        }
        if ( "new".equalsIgnoreCase ( action ) )
        {
            // The blank record from the web session is appended, so the last index selects it and
            // the form opens on it.
            dv.addItem ( servlet.getWebSession ( request.getSession ( ) ).makeNewOrdermanNetwork ( ) );
            dv.setIdx ( dv.getItems ( ).size ( ) - 1 );
            dv.setViewMode ( DetailView.ViewMode.form );
            String detailview = dv.toHtml ( servlet, request, language, translator );
            String detailviewcontroller = dv.toJavascript ( servlet, request, language, translator );
            String app = request.getParameter ( "app" ) != null ? request.getParameter ( "app" ) : "pos";
            return servlet.wrap ( request, app, "devices", language, translator, detailview, detailviewcontroller );
        }
        if ( "delete".equalsIgnoreCase ( action ) )
        {
            // A missing or non-numeric "id" is caught and leaves nbr at -1.
            int nbr = - 1;
            try
            {
                nbr = Integer.valueOf ( request.getParameter ( "id" ) );
            }
            catch ( NumberFormatException | NullPointerException e )
            {
            }
            // A non-negative id is deleted through the web session, then the list is reloaded with
            // the outcome as message key. Otherwise the last item is removed from the view only,
            // which is where "new" appends its unsaved record.
            if ( nbr > - 1 )
            {
                if ( servlet.getWebSession ( request.getSession ( ) ).deleteOrdermanNetwork ( nbr ) )
                {
                    dv.setMessage ( "detail.delete.okay" );
                }
                else
                {
                    dv.setMessage ( "detail.delete.notokay" );
                }
                dv.addAllItems ( servlet.getWebSession ( request.getSession ( ) ).getOrdermanNetworks ( ) );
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
            // The web session returns a number to use. If it equals the requested one, the number
            // is free and "okay" is returned. If not, that number goes into the message: for
            // example, asking for 5 when 6 comes back yields the "not available" text with 6.
            int proposedNumber = servlet.getWebSession ( request.getSession ( ) ).isOrdermanNetworkNumberAvailable ( id );
            if ( proposedNumber != id )
            {
                // number is already in use
                return translator.trl ( "ordermannetwork.number.notavailable", new Object[] { proposedNumber } );
            }
            return "okay";
        }
        if ( "checkname".equalsIgnoreCase ( action ) )
        {
            String id = request.getParameter ( "id" );
            // The name is checked together with the number of the currently selected record. That
            // number is stored as a String and parsed here, so a non-numeric value throws.
            if ( ! servlet.getWebSession ( request.getSession ( ) )
                .isOrdermanNetworkNameAvailable ( id, Integer.valueOf ( ( String ) dv.getItems ( ).get ( dv.getIdx ( ) ).get ( "number" ) ) ) )
            {
                // name is already in use
                return translator.trl ( "ordermannetwork.name.notavailable" );
            }
            return "okay";
        }
        // Moves the selection to the record whose "number" equals "id". It answers "okay" even
        // when nothing matched, in which case the index is unchanged.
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
        // Returns the selected record's number, not its index; an empty list yields "0".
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
            // The image is marked "-1" and "oldnbr" is set to the record's own number before
            // saving, as handlePostRequest does from the form. The reply is "1" only when the save
            // returned a non-empty map without an image, otherwise "0".
            dv.getItems ( ).get ( dv.getIdx ( ) ).put ( "image", "-1" );
            dv.getItems ( ).get ( dv.getIdx ( ) ).put ( "oldnbr", dv.getItems ( ).get ( dv.getIdx ( ) ).get ( "number" ) );
            Map<String, Object> result = servlet.getWebSession ( request.getSession ( ) ).saveOrdermanNetwork ( dv.getItems ( ).get ( dv.getIdx ( ) ) );
            if ( result != null && ! result.isEmpty ( ) && result.get ( "image" ) == null )
            {
                return "1";
            }
            return "0";
        }
        if ( "showimage".equalsIgnoreCase ( action ) )
        {
            int id = Integer.valueOf ( request.getParameter ( "id" ) );
            String image = ( String ) servlet.getWebSession ( request.getSession ( ) ).getOrdermanNetwork ( id ).get ( "image" );
            // Only PNG data URLs are served: the prefix is cut off and the Base64 payload is
            // returned behind "<png>". Any other or missing image gives an empty string.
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
            // The network id goes in the third argument, with -1 in the first two; the printer
            // handler passes its id in the second argument instead.
            String result = servlet.getWebSession ( request.getSession ( ) ).testIpAddressAvailability ( - 1, - 1, id, ipAddress );
            return result;
        }
        if ( "testserial".equalsIgnoreCase ( action ) )
        {
            int port = Integer.valueOf ( request.getParameter ( "port" ) );
            int id = Integer.valueOf ( request.getParameter ( "id" ) );
            String result = servlet.getWebSession ( request.getSession ( ) ).testSerialPortAvailability ( - 1, - 1, id, port );
            return result;
        }
        // An unknown or missing action produces an empty response.
        return "";
    }

    /**
     * Builds a fresh view with the network list and the "acfs" choices as a parameter. It stores
     * the view in the session so later requests reuse it.
     */
    private DetailView makeNewDetailView ( AmadeusCockpit servlet, HttpServletRequest request, int parent )
    {
        DetailView dv = new DetailView ( "pos", "devices", "ordermannetwork", "ordermannetworks", null, parent, null );
        dv.addAllItems ( servlet.getWebSession ( request.getSession ( ) ).getOrdermanNetworks ( ) );
        dv.addParam ( "acfs", servlet.getWebSession ( request.getSession ( ) ).getAcfs ( ) );
        request.getSession ( ).setAttribute ( "detailview", dv );
        return dv;
    }

    @Override
    public String handlePostRequest ( AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters )
    {
        // Only a request carrying "save" writes anything; any other POST is handled exactly like a
        // GET.
        if ( parameters.get ( "save" ) != null )
        {
            Map<String, Object> network = new HashMap<> ( );
            network.put ( "oldnbr", parameters.get ( "oldnbr" ) );
            network.put ( "number", parameters.get ( "number" ) );
            network.put ( "name", parameters.get ( "name" ) );
            network.put ( "description", parameters.get ( "description" ) );
            if ( parameters.get ( "image" ) != null )
            {
                network.put ( "image", parameters.get ( "image" ) );
            }
            // Any non-empty "active" value counts as checked and is stored as "true"; an absent or
            // empty value becomes "false".
            network.put ( "active", parameters.get ( "active" ) != null && ! parameters.get ( "active" ).isEmpty ( ) ? "true" : "false" );
            network.put ( "acf", parameters.get ( "acf" ) );
            network.put ( "connection.type", parameters.get ( "connection_type" ) );
            // An "ipaddr" or "ipport" equal to "IP" or "Port" (case ignored) is not copied, so the
            // map then has no such key.
            if ( ! "IP".equalsIgnoreCase ( parameters.get ( "ipaddr" ) ) )
            {
                network.put ( "connection.ipaddr", parameters.get ( "ipaddr" ) );
            }
            if ( ! "Port".equalsIgnoreCase ( parameters.get ( "ipport" ) ) )
            {
                network.put ( "connection.ipport", parameters.get ( "ipport" ) );
            }
            network.put ( "connection.serialport", parameters.get ( "serialport" ) );
            network.put ( "connection.serialbaud", parameters.get ( "serialbaud" ) );
            // The saved record replaces the local map; null or empty signals a failed save and
            // selects the "notokay" message below.
            network = servlet.getWebSession ( request.getSession ( ) ).saveOrdermanNetwork ( network );
            DetailView dv = ( DetailView ) request.getSession ( ).getAttribute ( "detailview" );
            if ( dv == null )
            {
                dv = makeNewDetailView ( servlet, request, 0 );
            }
            dv.addAllItems ( servlet.getWebSession ( request.getSession ( ) ).getOrdermanNetworks ( ) );
            if ( network != null && ! network.isEmpty ( ) )
            {
                dv.setMessage ( "detail.save.okay" );
                int i = 0;
                for ( Map<String, Object> item : dv.getItems ( ) )
                {
                    // Selects the reloaded entry whose number equals the saved record's "number";
                    // that value must be present, or equals would be called on null.
                    if ( network.get ( "number" ).equals ( item.get ( "number" ) ) )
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
            // These attributes make the forwarded handleGetRequest render the "show" branch in
            // form view and bypass navigation commands.
            request.setAttribute ( "action", "show" );
            request.setAttribute ( "view", "form" );
        }
        return handleGetRequest ( servlet, language, translator, request );
    }
}
