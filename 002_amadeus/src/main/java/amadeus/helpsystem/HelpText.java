/*
 * Read-only, serializable view of a named help text with its language, short text and full text.
 */
package amadeus.helpsystem;

import amadeus.i18n.Language;

import java.io.Serializable;

public interface HelpText extends Serializable {

    String getName();

    Language getLanguage();

    String getShortText();

    String getText();
}
