package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Auth;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields are bound directly. propOrder fixes the element order for organization, username,
 * password and language.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "auth", namespace = "http://www.amadeus-software.at/replication", propOrder = {
        "organization",
        "username",
        "password",
        "language"
})
public class AuthImpl implements Auth {

    // A primitive int, so a missing organization element reads as 0 rather than null.
    protected int organization;
    // required marks the element as mandatory in the generated schema. JAXB does not reject a
    // missing element when reading, so this field can still be null.
    @XmlElement(required = true)
    protected String username;
    @XmlElement(required = true)
    protected String password;
    // Optional, so it stays null when the element is not sent.
    protected String language;

    /**
     * Gets the value of the organization property.
     */
    @Override
    public int getOrganization() {
        return organization;
    }

    /**
     * Sets the value of the organization property.
     */
    @Override
    public void setOrganization(int value) {
        this.organization = value;
    }

    /**
     * Gets the value of the username property.
     */
    @Override
    public String getUsername() {
        return username;
    }

    /**
     * Sets the value of the username property.
     */
    @Override
    public void setUsername(String value) {
        this.username = value;
    }

    /**
     * Gets the value of the password property.
     */
    @Override
    public String getPassword() {
        return password;
    }

    /**
     * Sets the value of the password property.
     */
    @Override
    public void setPassword(String value) {
        this.password = value;
    }

    /**
     * Gets the value of the language property.
     */
    @Override
    public String getLanguage() {
        return language;
    }

    /**
     * Sets the value of the language property.
     */
    @Override
    public void setLanguage(String value) {
        this.language = value;
    }

}
