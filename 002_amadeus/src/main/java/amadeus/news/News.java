/*
 * Exposes a news entry's id, its text and its language.
 */
package amadeus.news;

public interface News {

    int getId();

    String getText();

    String getLanguage();
}
