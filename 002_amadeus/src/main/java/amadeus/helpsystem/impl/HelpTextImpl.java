/*
 * Persistent entity mapped to the HelpTexts table in the amahelp catalog, implementing HelpText
 * with a key made of name and language. The language is kept as its code string and is turned back
 * into a Language only when read, through Language.fromString.
 */
package amadeus.helpsystem.impl;

import amadeus.helpsystem.HelpText;
import amadeus.i18n.Language;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity(name = "HelpText")
@Table(name = "HelpTexts", catalog = "amahelp")
public class HelpTextImpl implements HelpText {

    private static final long serialVersionUID = 1L;

    /**
     * Together with the language field, this forms a composite key of name plus language code.
     */
    @Id
    @Column(name="name", nullable=false)
    private String name = null;

    /**
     * Defaults to the NOTSET code, so an instance that never gets setLanguage still satisfies
     * nullable=false.
     */
    @Id
    @Column(name="language", nullable=false)
    private String language = Language.NOTSET.toString();

    @Column(name="text", nullable=false)
    private String text = "";

    @Column(name="short_text", nullable=false)
    private String shortText = "";

    // public constructor just to be bean conform
    public HelpTextImpl() {
    }

    // getters and setters

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Language getLanguage() {
        // Unknown or null codes map to NOTSET, and the default "x-clingon" code also comes back as
        // NOTSET.
        return Language.fromString( language );
    }


    @Override
    public String getText() {
        return text;
    }

    @Override
    public String getShortText() {
        return shortText;
    }

    public void setName( String name ) {
        this.name = name;
    }

    /**
     * Takes the raw code string, not a Language; pass lang.toString() so the value matches what
     * getHelpText queries for.
     */
    public void setLanguage( String language ) {
        this.language = language;
    }

    public void setText( String text ) {
        this.text = text;
    }

    public void setShortText( String shortText )
    {
        this.shortText = shortText;
    }    
}
