/*
 * Looks up localized message text for a language from the "asql" resource bundle, with keys built
 * from a subject, an action and a result code. Callers reach the single shared instance through
 * getInstance. The Code overloads turn the code into a string and pass it on to the String
 * overloads. Those read the bundle entry and, when arguments are given, fill its placeholders with
 * MessageFormat.
 */
package amadeus.asql.server.i18n;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Subjects;
import amadeus.biz.result.Code;
import amadeus.i18n.Language;
import amadeus.tools.AmadeusResourceBundle;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.ResourceBundle;

public final class Translator {

  /**
   * Created eagerly when the class loads; the private constructor leaves getInstance as the only
   * way to reach it.
   */
  private static Translator instance = new Translator();


  public static Translator getInstance() {
    return instance;
  }


  private Translator() {
    super();
  }


  @SuppressWarnings("nls")
  private ResourceBundle getBundle(final Language language) {
    // The Locale is built from the language's string form, and the bundle is looked up on every
    // call.
    return AmadeusResourceBundle.loadBundle("amadeus/asql/server/i18n/asql", new Locale(language.toString()));
  }


  public String getMessage(final Language language, final Subjects subject, final Actions action, final Code code) {
    // Code's toString must match the code segment of the bundle keys.
    return getMessage(language, subject, action, code.toString());
  }


  public String getMessage(final Language language,
                           final Subjects subject,
                           final Actions action,
                           final Code code,
                           final Object[] params) {
    return getMessage(language, subject, action, code.toString(), params);
  }


  public String getMessage(final Language language,
                           final Subjects subject,
                           final Actions action,
                           final String code,
                           final Object... params) {
    // Entries are MessageFormat patterns, so "Table {0} missing" with params ["x"] gives "Table x
    // missing", and a literal apostrophe must be written as two.
    return MessageFormat.format(getBundle(language).getObject(getMessageId(subject, action, code)).toString(), params);
  }


  public String getMessage(final Language language, final Subjects subject, final Actions action, final String code) {
    // Returns the entry text unformatted, so braces and quotes stay as written.
    return getBundle(language).getObject(getMessageId(subject, action, code)).toString();
  }


  /**
   * Builds the bundle key as "subject.action.code", leaving out unknown parts.
   */
  private String getMessageId(final Subjects subject, final Actions action, final String code) {
    // The enum string forms are used, so subject S, action A and code X give "S.A.X"; an UNKNOWN
    // subject gives "A.X", and both UNKNOWN give just "X".
    @SuppressWarnings("nls")
    String key = (subject == Subjects.UNKNOWN ? "" : subject + ".") + (action == Actions.UNKNOWN ? "" : action + ".") + code;
    return key;
  }


  public String formatDate(final Language language, final Calendar date) {
    return "";
  }


  public String formatTime(final Language language, final Calendar date) {
    return "";

  }


  public String formatDateTime(final Language language, final Calendar date) {
    return "";
  }

}
