/*
 * Persistent push message mapped to the PushMessages table, and the type the registry loads.
 * Action and subject are stored as their string forms and turned back into enums on every read.
 * The recipient is stored only as an int id and resolved through its organization on each
 * getRecipient call. Params live in a transient map that persistence reads and writes as
 * newline-separated key=value text through getMap and setMap. The constructors set pushdatetime to
 * now plus a delay, which the registry's due-time query compares against.
 */
package amadeus.biz.push.impl;

import amadeus.authentication.GlobalAcf;
import amadeus.authentication.impl.AuthenticationManagerImpl;
import amadeus.biz.command.Actions;
import amadeus.biz.command.Subjects;
import amadeus.biz.push.PushMessage;
import amadeus.common.impl.OrganizationProxy;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.Version;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity(name = "PushMessage")
@Table(name = "PushMessages")
@Cache(usage =  CacheConcurrencyStrategy.NONE)
@Proxy(lazy = false)
public final class SimplePushMessage implements PushMessage {

    /**
     * Converts the constructor's addseconds into milliseconds for pushdatetime.
     */
    private static final int MILLISEC = 1000;
    private static final long serialVersionUID = 1L;

    /**
     * Optimistic-lock counter maintained by the persistence provider.
     */
    @Version
    @Column(name = "version")
    private int version;

    /**
     * Declared as database-generated, yet the save interceptor assigns a value itself while this
     * is still 0.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private long id;

    @Column(name = "organization_id")
    private int organizationId;

    public SimplePushMessage() {
    }

    /**
     * Leaves recipientId at 0 until setRecipient is called; action and subject must be non-null
     * because their setters call toString on them.
     */
    public SimplePushMessage(final String messagenr, final int organizationId, final Actions action, final Subjects subject, final String id, final Map<String, Object> params,
            final int addseconds) {
        this.messageId = messagenr;
        this.organizationId = organizationId;
        setAction(action);
        setSubject(subject);
        setId(id);
        setParams(params);
        // For example, addseconds 5 gives now plus 5000 ms; the product is computed in int, so it
        // stays exact only up to 2147483 seconds.
        setPushdatetime(System.currentTimeMillis() + addseconds * MILLISEC);
    }

    /**
     * The recipient must be non-null because setRecipient reads its id.
     */
    public SimplePushMessage(final String messagenr, final int organizationId, final Actions action, final Subjects subject, final String id, final Map<String, Object> params, final GlobalAcf recipient,
            final int addseconds) {
        this(messagenr, organizationId, action, subject, id, params, addseconds);
        setRecipient(recipient);
    }

    /**
     * Holds the enum's string form, defaulting to UNKNOWN; getAction converts it back with
     * fromString.
     */
    @Column(name = "action")
    private String action = Actions.UNKNOWN.toString();;

    @Column(name = "subject")
    private String subject = Subjects.UNKNOWN.toString();;

    /**
     * Holds the value exposed by getId, not the primary key, which getIdentifier returns.
     */
    @Column(name = "object")
    private String object = null;

    @Column(name = "message_id", nullable=true)
    private String messageId = null;

    @Override
    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Property access makes persistence go through getMap and setMap, so the column text is built
     * from the params map rather than from this field.
     */
    @Column(name = "params")
    @AccessType("property")
    private String map;

    @Transient
    private Map<String, Object> params = new HashMap<String, Object>();

    /**
     * Only the id is persisted; getRecipient looks the object up again on every call.
     */
    @Column(name = "global_acf", nullable = false)
    private int recipientId;

    /**
     * Epoch milliseconds at which the message becomes due.
     */
    @Column(name = "pushdatetime")
    private long pushdatetime;

    // Serializes the params as "key=value" lines; newlines inside string values are escaped.
    @Override
    public String getMap() {
        // A null map is written as an empty string, which setMap reads back as no entries.
        if (params == null) {
            return "";
        }
        StringBuilder ret = new StringBuilder();

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            ret.append(key);
            ret.append("=");
            // Only strings get the newline escape; other values are written through toString and
            // come back from setMap as strings, so Integer 5 returns as "5".
            if (value instanceof String) {
                ret.append(((String) value).replace("\n", "backslashn"));
            } else {
                ret.append(value);
            }
            // Every entry ends with a newline, so a map holding a=1 and b=x becomes "a=1\nb=x\n"
            // in the map's iteration order.
            ret.append("\n");
        }

        return ret.toString();
    }

    /**
     * A null input clears the params; otherwise the parsed entries are merged into the existing
     * map rather than replacing it.
     */
    public void setMap(String s) {
        if (s == null) {
            params = new HashMap<String, Object>();
            return;
        }
        if (params == null) {
            params = new HashMap<String, Object>();
        }

        // StringUtils.split returns no empty tokens, so the trailing newline written by getMap
        // produces no blank line.
        String[] lines = StringUtils.split(s, "\n");
        for (String line : lines) {
            // Splits at the first '=' only, so values may contain '=': "k=a=b" gives key k and
            // value a=b.
            int index = line.indexOf("=");
            String key = line.substring(0, index);
            String value = line.substring(index + 1);
            // Reverses the escape applied by getMap; every value comes back as a String.
            params.put(key, value.replace("backslashn", "\n"));
        }
    }

    @Override
    public long getIdentifier() {
        return id;
    }

    public void setIdentifier(long id) {
        this.id = id;
    }

    public int getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(int organizationId) {
        this.organizationId = organizationId;
    }

    @Override
    public Actions getAction() {
        return Actions.fromString(action);
    }

    public void setAction(Actions action) {
        this.action = action.toString();
    }

    @Override
    public String getId() {
        return object;
    }

    public void setId(String id) {
        this.object = id;
    }

    @Override
    public Subjects getSubject() {
        return Subjects.fromString(subject);
    }

    public void setSubject(Subjects subject) {
        this.subject = subject.toString();
    }

    @Override
    @Transient
    public Map<String, Object> getParams() {
        // Returns the live map, not a copy, so changes made by callers show up in what getMap
        // writes.
        return params;
    }

    public long getPushdatetime() {
        return pushdatetime;
    }

    public void setPushdatetime(long value) {
        this.pushdatetime = value;
    }

    @Transient
    public void setParams(Map<String, Object> params) {
        // A null map is accepted, and getMap then writes an empty string.
        this.params = params;
    }

    @Override
    public GlobalAcf getRecipient() {
        // Looks up the stored id within this message's organization; if no recipient was set, the
        // id looked up is 0.
        return AuthenticationManagerImpl.getInstance().getAcf(OrganizationProxy.getOrganization(getOrganizationId()), recipientId);
    }

    @Override
    public void setRecipient(GlobalAcf recipient) {
        // Only the id is kept, so later changes to the passed object do not reach this message.
        this.recipientId = recipient.getId();
    }
}
