/*
 * Backs the first setup page: it renders the form for organization number, description and user
 * name, and checks each field separately when the page asks for it, answering through the
 * field_validation template with a localized text and a status class of okay, warn or fail.
 * verifyField picks one of three check methods by field name, stores the entered value in the HTTP
 * session for the second step, and XML-escapes the result before rendering. Each check tests
 * presence and range first and only then queries the master database for duplicates. Every query
 * opens its own connection and closes it in a finally block.
 */
package amadeus.web.setup;

import amadeus.common.ApplicationController;
import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.tools.velocity.VelocityProvider;
import amadeus.web.common.AbstractFormHandler;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Holds no per-request fields, so the one shared instance can serve concurrent requests;
 * everything a request needs comes from its arguments or the session.
 */
public final class Step1Handler extends AbstractFormHandler
{
    /**
     * Created eagerly when the class loads, so getInstance needs no synchronization and every
     * caller gets this same object.
     */
    private static Step1Handler instance = new Step1Handler();

    /**
     * Private so that the shared instance above is the only one.
     */
    private Step1Handler()
    {
    }

    public static Step1Handler getInstance()
    {
        return instance;
    }

    /**
     * Treats a successful connection to the master database as proof that setup has already run;
     * the connection is only a probe and is dropped at once.
     */
    public boolean isAlreadyInstalled()
    {
        Connection connection = getConnection("amadeus", "amadeus", "<db-password>");
        if (connection != null)
        {
            try
            {
                // A failure to close is ignored, because the answer is already known from the
                // non-null connection.
                connection.close();
            }
            catch (SQLException exc)
            {
            }
            return true;
        }
        return false;
    }

    /**
     * Re-renders the first form with each field prefilled from the request, so entered values
     * survive a reload; the fields appear in the order organization number, description, user
     * name, all inside the dealer fieldset.
     */
    public String showStep1Page(HttpServletRequest request, HttpServletResponse response, Language language) throws IOException
    {
        StringBuffer fields = new StringBuffer();
        String orgnumber = getFieldValue(request, "orgnumber");
        fields.append(makeField(language, "step1", "orgnumber", orgnumber, "orgnumber", "orgnumber_info_initial"));
        String description = getFieldValue(request, "description");
        fields.append(makeField(language, "step1", "description", description, "description", "description_info_initial"));
        String username = getFieldValue(request, "username");
        fields.append(makeField(language, "step1", "username", username, "username", "username_info_initial"));
        String fieldset = makeFieldset(language, "dealer", fields.toString());
        Map<String, Object> params = new HashMap<>();
        params.put("formdata", fieldset);
        String body = VelocityProvider.getInstance().produceOutput(language, "templates/setup/step1.vm", params);
        return body;
    }


    /**
     * Validates one field per call, so the page can check fields one at a time as they are edited;
     * an unknown field name leaves params empty, and the template is rendered with no text and no
     * class.
     */
    public String verifyField(HttpServletRequest request, Language language, String fieldName, String fieldValue)
    {
        Map<String, Object> params = new HashMap<>();
        if ("username".equals(fieldName))
        {
            checkUsername(language, fieldValue, params);
            // The value is stored even when the check failed, so the session holds the latest
            // entry, not the latest valid one.
            request.getSession().setAttribute("username", fieldValue);
        }
        else if ("orgnumber".equals(fieldName))
        {
            checkOrganizationNumber(language, fieldValue, params);
            // Stored as an Integer; non-numeric or missing input becomes 0 through getIntValue, so
            // for "12a" the session gets 0 while the check reports a format failure.
            request.getSession().setAttribute("orgnumber", getIntValue(fieldValue));
        }
        else if ("description".equals(fieldName))
        {
            checkDescription(language, fieldValue, params);
            request.getSession().setAttribute("description", fieldValue);
        }
        // Each value here was put as a String by a check method, so the cast holds; putting under
        // an existing key does not change the map's structure, so updating the entries while
        // iterating over them is allowed.
        for (Map.Entry<String, Object> entry : params.entrySet())
        {
            params.put(entry.getKey(), StringEscapeUtils.escapeXml((String)entry.getValue()));
        }
        return VelocityProvider.getInstance().produceOutput(language, "templates/field_validation.vm", params);
    }


    /**
     * Converts the session copy of the organization number; any NumberFormatException, including
     * the one Integer.valueOf throws for null, yields 0.
     */
    private Integer getIntValue(String fieldValue)
    {
        try
        {
            return Integer.valueOf(fieldValue);
        }
        catch (NumberFormatException exc)
        {
            return 0;
        }
    }

    /**
     * Sets text and class in params: warn when the value is blank, fail when its length is out of
     * range or the name is already in GlobalUsers, otherwise okay.
     */
    public void checkUsername(Language language, String fieldValue, Map<String, Object> params)
    {
        if (StringUtils.trimToNull(fieldValue) == null)
        {
            params.put("text", Translator.getInstance().trl(language, "username_warn_mandatory"));
            params.put("class", "warn");
        }
        else
        {
            String username = fieldValue;
            // The length of the untrimmed value must be 4 to 31: "abc" gets username_fail_range,
            // while "admin" goes on to the database lookup.
            if (username.length() > 3 && username.length() < 32)
            {
                Connection connection = null;
                PreparedStatement statement = null;
                try
                {
                    connection = getConnection("amadeus", "amadeus", "<db-password>");
                    if (connection != null)
                    {
                        // Parameterized query, so the user name is bound as a value rather than
                        // spliced into the SQL text.
                        statement = connection.prepareStatement("select * from amadeus.GlobalUsers where username=?");
                        statement.setString(1, username);
                        ResultSet set = statement.executeQuery();
                        // Only existence matters; a single row is enough to reject the name.
                        boolean idFound = set.next();
                        set.close();
                        if (idFound)
                        {
                            params.put("text", Translator.getInstance().trl(language, "username_fail_exists"));
                            params.put("class", "fail");
                            // The finally block still runs after this return and closes the
                            // statement and the connection.
                            return;
                        }
                    }
                }
                catch (Exception exc)
                {
                    // An exception during the lookup is logged, and control then reaches the okay
                    // result below, as it does when no connection is returned.
                    ApplicationController.getInstance().getEasyLogger().fatal(exc, null);
                }
                finally
                {
                    if (statement != null)
                    {
                        try
                        {
                            statement.close();
                        }
                        catch (SQLException exc)
                        {
                            ApplicationController.getInstance().getEasyLogger().fatal(exc, null);
                        }
                    }
                    if (connection != null)
                    {
                        try
                        {
                            connection.close();
                        }
                        catch (SQLException exc)
                        {
                            ApplicationController.getInstance().getEasyLogger().fatal(exc, null);
                        }
                    }
                }
                // Reached when no matching row was found or the lookup could not run.
                params.put("text", Translator.getInstance().trl(language, "okay"));
                params.put("class", "okay");
            }
            else
            {
                params.put("text", Translator.getInstance().trl(language, "username_fail_range"));
                params.put("class", "fail");
            }
        }
    }

    /**
     * Accepts 1000 to 99999: 999 and 100000 get orgnumber_fail_range, while 1000 passes. Text that
     * is not a number or does not fit an int, such as "99999999999", is caught below as a format
     * failure. Surrounding spaces also fail parsing, because only the blank test trims the value.
     */
    public void checkOrganizationNumber(Language language, String fieldValue, Map<String, Object> params)
    {
        if (StringUtils.trimToNull(fieldValue) != null)
        {
            try
            {
                int number = Integer.parseInt(fieldValue);
                if (number > 999 && number < 100000)
                {
                    Connection connection = null;
                    Statement statement = null;
                    try
                    {
                        connection = getConnection("amadeus", "amadeus", "<db-password>");
                        if (connection != null)
                        {
                            statement = connection.createStatement();
                            // The number is an int already limited to 1000 to 99999, so the
                            // concatenated text contains only digits.
                            ResultSet set = statement.executeQuery("select * from amadeus.Organizations where number=" + number + ";");
                            boolean idFound = set.next();
                            set.close();
                            if (idFound)
                            {
                                params.put("text", Translator.getInstance().trl(language, "orgnumber_fail_exists"));
                                params.put("class", "fail");
                                return;
                            }
                        }
                    }
                    catch (Exception exc)
                    {
                        ApplicationController.getInstance().getEasyLogger().fatal(exc, null);
                    }
                    finally
                    {
                        if (statement != null)
                        {
                            try
                            {
                                statement.close();
                            }
                            catch (SQLException exc)
                            {
                                ApplicationController.getInstance().getEasyLogger().fatal(exc, null);
                            }
                        }
                        if (connection != null)
                        {
                            try
                            {
                                connection.close();
                            }
                            catch (SQLException exc)
                            {
                                ApplicationController.getInstance().getEasyLogger().fatal(exc, null);
                            }
                        }
                    }
                    params.put("text", Translator.getInstance().trl(language, "okay"));
                    params.put("class", "okay");
                }
                else
                {
                    params.put("text", Translator.getInstance().trl(language, "orgnumber_fail_range"));
                    params.put("class", "fail");
                }
            }
            catch (NumberFormatException exc)
            {
                params.put("text", Translator.getInstance().trl(language, "orgnumber_fail_format"));
                params.put("class", "fail");
            }
        }
        else
        {
            params.put("text", Translator.getInstance().trl(language, "orgnumber_warn_mandatory"));
            params.put("class", "warn");
        }
    }

    /**
     * Follows the same flow as checkUsername but looks up the name column of Organizations, with
     * its own range of 4 to 31 characters on the untrimmed value and its own message keys.
     */
    public void checkDescription(Language language, String fieldValue, Map<String, Object> params)
    {
        if (StringUtils.trimToNull(fieldValue) != null)
        {
            String name = fieldValue;
            if (name.length() > 3 && name.length() < 32)
            {
                Connection connection = null;
                PreparedStatement statement = null;
                try
                {
                    connection = getConnection("amadeus", "amadeus", "<db-password>");
                    if (connection != null)
                    {
                        statement = connection.prepareStatement("select * from amadeus.Organizations where name=?");
                        statement.setString(1, name);
                        ResultSet set = statement.executeQuery();
                        boolean idFound = set.next();
                        set.close();
                        if (idFound)
                        {
                            params.put("text", Translator.getInstance().trl(language, "description_fail_exists"));
                            params.put("class", "fail");
                            return;
                        }
                    }
                }
                catch (Exception exc)
                {
                    ApplicationController.getInstance().getEasyLogger().fatal(exc, null);
                }
                finally
                {
                    if (statement != null)
                    {
                        try
                        {
                            statement.close();
                        }
                        catch (SQLException exc)
                        {
                            ApplicationController.getInstance().getEasyLogger().fatal(exc, null);
                        }
                    }
                    if (connection != null)
                    {
                        try
                        {
                            connection.close();
                        }
                        catch (SQLException exc)
                        {
                            ApplicationController.getInstance().getEasyLogger().fatal(exc, null);
                        }
                    }
                }
                // Reached when no organization has this name, or when the lookup failed and was
                // logged.
                params.put("text", Translator.getInstance().trl(language, "okay"));
                params.put("class", "okay");
            }
            else
            {
                params.put("text", Translator.getInstance().trl(language, "description_fail_range"));
                params.put("class", "fail");
            }
        }
        else
        {
            params.put("text", Translator.getInstance().trl(language, "description_warn_mandatory"));
            params.put("class", "warn");
        }
    }
}
