package amadeus.web.common;

import amadeus.i18n.Language;
import amadeus.persistency.PersistencyManagerV2;
import amadeus.tools.velocity.VelocityProvider;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Abstract class to define common functions for different handlers such
 * as rendering form fields.
 */
public abstract class AbstractFormHandler {
  
  /**
   * Renders a text input field of a Web page.
   */
  protected String makeField(Language language, String page, String fieldName, String fieldValue, String descriptionId, String messageId) {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("page", page);
    params.put("fieldName", fieldName);
    // Values are trimmed and null becomes "", so the template always receives a string.
    params.put("fieldValue", StringUtils.trimToEmpty(fieldValue));
    params.put("description", descriptionId);
    params.put("message", messageId);
    String field = VelocityProvider.getInstance().produceOutput(language, "templates/input_text.vm", params);
    return field;
  }
  
  /**
   * Writes a fieldset that contains all fields of a Web page within a form.
   */
  protected String makeFieldset(Language language, String descriptionId, String fields) {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("description", descriptionId);
    params.put("fields", fields);
    String fieldset = VelocityProvider.getInstance().produceOutput(language, "templates/fieldset.vm", params);
    return fieldset;
  }
  
  /**
   * Gets the trimmed value of the specified session attribute.
   */
  protected String getFieldValue(HttpServletRequest request, String fieldName) {
    // Any attribute type is converted with toString; a missing attribute gives "".
    String fieldValue = (request.getSession().getAttribute(fieldName) != null) ? request.getSession().getAttribute(fieldName).toString() : "";
    return StringUtils.trimToEmpty(fieldValue);
  }
  
  /**
   * Gets the connection to the specified database.
   */
  protected static Connection getConnection(String database, String username, String password) {
    // The database server is the one the persistency settings (hibernate_cfg.properties) name.
    return PersistencyManagerV2.getInstance().getConnection(database, username, password);
  }
  
}
