/*
 * Takes the three values submitted from the first page, stores them in the session and runs the
 * one-time installation before rendering the confirmation page. The installation creates and
 * initializes the master schema and runs the update routines. It then saves the holding
 * organization under a context with a literal org_id of 1. A second context bound to the new
 * organization's id is used to create the Administrator group, a global user and a local user in
 * one transaction. Failures inside the installation are printed and swallowed, so the page renders
 * either way.
 */
package amadeus.web.setup;

import amadeus.authentication.AuthenticationManager;
import amadeus.authentication.GlobalUser;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.Organization;
import amadeus.common.OrganizationType;
import amadeus.common.dao.OrganizationDao;
import amadeus.common.impl.OrganizationImpl;
import amadeus.i18n.Language;
import amadeus.permissions.Group;
import amadeus.permissions.User;
import amadeus.permissions.dao.GroupDao;
import amadeus.permissions.dao.UserDao;
import amadeus.permissions.impl.UserImpl;
import amadeus.tools.DatabaseSchemaCreator;
import amadeus.tools.velocity.Translator;
import amadeus.tools.velocity.VelocityProvider;
import amadeus.update.UpdateManager;
import amadeus.web.common.AbstractFormHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds no per-request fields; the values from the first step arrive through request parameters
 * and pass through the session.
 */
public final class Step2Handler extends AbstractFormHandler
{
    private static Step2Handler instance = new Step2Handler();

    private Step2Handler()
    {
    }

    public static Step2Handler getInstance()
    {
        return instance;
    }


    /**
     * Overwrites the session values left by field validation with the submitted parameters;
     * Integer.valueOf throws NumberFormatException for a missing or non-numeric orgnumber, and
     * that exception leaves this method before setup runs.
     */
    public String showStep2Page(HttpServletRequest request, HttpServletResponse response, Language language) throws IOException
    {
        request.getSession().setAttribute("username", request.getParameter("username"));
        request.getSession().setAttribute("orgnumber", Integer.valueOf(request.getParameter("orgnumber")));
        request.getSession().setAttribute("description", request.getParameter("description"));

        // Runs the installation synchronously; the confirmation below is produced whether or not
        // it succeeded.
        setup(request);

        StringBuffer fields = new StringBuffer();
        fields.append(Translator.getInstance().trl(language, "setup.step2.confirm"));
        String fieldset = makeFieldset(language, "dbconfig", fields.toString());
        Map<String, Object> params = new HashMap<>();
        params.put("formdata", fieldset);
        String body = VelocityProvider.getInstance().produceOutput(language, "templates/setup/step2.vm", params);
        return body;
    }



    private void setup(HttpServletRequest request)
    {
        try
        {
            // Create schema
            DatabaseSchemaCreator.getInstance().setupMasterSchema();
            DatabaseSchemaCreator.getInstance().initializeMasterSchema();
            // the master data of the update routines, which ran at the start before the master existed
            UpdateManager.getInstance().executeAmadeusUpdates();
            Properties sessionData = new Properties();
            // The first context uses a literal org_id of 1, because the new organization's id is
            // known only after it is saved.
            sessionData.setProperty("org_id", "1");

            ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(sessionData);


            // Create Organization
            int orgnumber = (Integer)request.getSession().getAttribute("orgnumber");
            Organization o1 = (Organization)OrganizationDao.getInstance().newInstance(appctx);
            // The session value was unboxed just above; a missing attribute throws
            // NullPointerException there and ends setup through the catch below.
            o1.setNumber(orgnumber);
            o1.setName((String)request.getSession().getAttribute("description"));
            o1.setEmail("office@vendor.example");
            ((OrganizationImpl)o1).setType(OrganizationType.HOLDING);
            ((OrganizationImpl)o1).setPuName("amadeus_" + orgnumber);
            // o1.getId() is read only after this save, and the persistence-unit name set just
            // before comes from the number, so 1234 gives amadeus_1234.
            OrganizationDao.getInstance().save(appctx, o1);

            sessionData = new Properties();
            sessionData.setProperty("org_id", Integer.toString(o1.getId()));
            // The second context is bound to the new organization, so the group, both users and
            // appctx2.getOrganization() all refer to it.
            ApplicationContext appctx2 = ApplicationController.getInstance().createApplicationContext(sessionData);

                // The group and user saves run inside this transaction on the second context,
                // which is committed once the user has been saved.
                appctx2.getPersistencySession().beginTransaction();

                // create Group
                Group g = (Group)GroupDao.getInstance().newInstance(appctx2);
                g.setName("Administrator");
                // The group is saved first because the user created below references it.
                GroupDao.getInstance().save(appctx2, g);

                // create GlobalUser
                AuthenticationManager am = (AuthenticationManager)ApplicationController.getInstance().getBusinessService(appctx2, "AuthenticationManager");
                GlobalUser gu = am.insertGlobalUser(appctx2.getOrganization(), (String)request.getSession().getAttribute("username"));
                gu.setPassword("amadeus");
                // The global user is created and updated before the local user, which links to it
                // through setGlobalUser.
                am.updateGlobalUser(gu);

                // create User
                User u = (User)UserDao.getInstance().newInstance(appctx2);
                u.setName((String)request.getSession().getAttribute("username"));
                u.setGroup(g);
                u.setUsername((String)request.getSession().getAttribute("username"));
                u.setPassword("amadeus");
                ((UserImpl)u).setGlobalUser(gu);
                UserDao.getInstance().save(appctx2, u);

                appctx2.getPersistencySession().commitTransaction();

            // The contexts are closed in the reverse order of their creation.
            ApplicationController.getInstance().closeApplicationContext(appctx2);


            ApplicationController.getInstance().closeApplicationContext(appctx);
        }
        catch (Exception e)
        {
            // Any failure is only printed, so showStep2Page cannot tell success from failure.
            e.printStackTrace();
        }
    }
}
