/*
 * Maps a row of the News table: a text together with its language and an id that the database
 * assigns on insert. Unlike the master entities it names no catalog, so the table resolves against
 * the connection's default one.
 */
package amadeus.news.impl;

import amadeus.news.News;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity(name = "News")
@Table(name = "News")
public class NewsImpl implements News, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * IDENTITY generation leaves the id at 0 until the row is inserted, and no setter exists for
     * it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private int id;

    @Column(name = "language")
    private String language;

    @Column(name = "text")
    private String text;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    @Override
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
