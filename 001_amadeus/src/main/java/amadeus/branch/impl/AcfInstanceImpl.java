/*
 * Persists an ACF instance row of the AcfInstances table with a root flag, an optional global ACF
 * id, an optional parent and an XML infrastructure config string. The config setter and getter
 * both normalise the text, so a stored or returned value starts with an XML declaration or is a
 * minimal document with an empty config element. The global ACF is kept only as an id and is
 * resolved on each call through the authentication manager singleton for the instance's
 * organization. The parent is held twice: as a writable id column and as a read-only lazy
 * association on that same column, joined by organization.
 */
package amadeus.branch.impl;

import amadeus.authentication.GlobalAcf;
import amadeus.authentication.impl.AuthenticationManagerImpl;
import amadeus.branch.AcfInstance;
import amadeus.common.impl.AbstractDomainObject;

import java.text.MessageFormat;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity(name = "AcfInstance")
@Table(name = "AcfInstances")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class AcfInstanceImpl extends AbstractDomainObject implements AcfInstance {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Marks the instance as a root; it defaults to false and the column is not nullable.
     */
    @Column(name = "root", nullable = false)
    private boolean root = false;

    @Column(name = "global_acf", nullable = true)
    private Integer globalAcfId;

    /**
     * Writable column for the parent id; the parentAcf association below maps the same column
     * read-only, so this id is what gets written.
     */
    @Column(name = "parent_acf", nullable = true)
    private Integer parentAcfId;

    /**
     * Joined on both parent_acf and organization_id, so a parent is only found within the same
     * organization; insertable and updatable are false, so changes are persisted through
     * parentAcfId.
     */
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = AcfInstanceImpl.class, optional = true)
    @JoinColumns({ @JoinColumn(name = "parent_acf", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
    private AcfInstance parentAcf;

    @Column(name = "infrastructure_config", nullable = true)
    private String infrastructureConfig;

    /**
     * @see amadeus.branch.AcfInstance#getInfrastructureConfig()
     */
    @Override
    @Transient
    public String getInfrastructureConfig() {
        // A null, empty or whitespace-only value gives a minimal XML document with an empty
        // config element, so callers never receive null; the field itself, which hashCode and
        // equals use, is left as it is.
        if (StringUtils.trimToNull(this.infrastructureConfig) == null) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><config/>";
        }
        return this.infrastructureConfig;
    }

    /**
     * A non-blank value is stored with the standard declaration in front when it does not start
     * with "<?xml version=": "<config a='1'/>" becomes the declaration followed by that text,
     * while a value that already has a declaration is stored as given. A null or blank value
     * stores the minimal empty-config document instead.
     */
    public void setInfrastructureConfig(String xmlParameters) {
        if (StringUtils.trimToNull(xmlParameters) != null) {
            if (!StringUtils.startsWith(xmlParameters, "<?xml version=")) {
                this.infrastructureConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
            } else {
                this.infrastructureConfig = "";
            }
            // Appends the input after the prefix chosen above, which is empty when the input
            // already carries its own declaration.
            this.infrastructureConfig += xmlParameters;
        } else {
            this.infrastructureConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><config/>";
        }
    }

    @Override
    public boolean isRoot() {
        return this.root;
    }

    public void setRoot(boolean isRoot) {
        this.root = isRoot;
    }

    @Override
    public String toString() {
        return MessageFormat.format("AcfInstance (id={0}, number={1}, name={2})",
        new Object[] { this.getId(), this.getNumber(), this.getName() });
    }

    /**
     * Resolves the id against the organization on every call; the GlobalAcf object itself is not
     * held by this instance.
     */
    @Override
    public GlobalAcf getGlobalAcf() {
        // Null when no global ACF is assigned, as the callers check.
        return this.getGlobalAcfId() == null ? null : AuthenticationManagerImpl.getInstance().getAcf(this.getOrganization(), this.getGlobalAcfId().intValue());
    }

    /**
     * Only the id of the given ACF is kept, and null clears it; getGlobalAcf looks the object up
     * again by this id.
     */
    public void setGlobalAcf(GlobalAcf acf) {
        this.globalAcfId = (acf != null) ? acf.getId() : null;
    }

    @Override
    public AcfInstance getParentAcf() {
        return this.parentAcf;
    }

    /**
     * Keeps the id column and the association in step, since the mapping writes only parentAcfId;
     * null clears both.
     */
    public void setParentAcf(AcfInstance parentAcf) {
        this.parentAcfId = (parentAcf != null) ? parentAcf.getId() : null;
        this.parentAcf = parentAcf;
    }

    public Integer getGlobalAcfId() {
        return this.globalAcfId;
    }

    public void setGlobalAcfId(Integer globalAcf) {
        this.globalAcfId = globalAcf;
    }

    public Integer getParentAcfId() {
        return this.parentAcfId;
    }

    /**
     * Sets only the id and leaves the parentAcf association in this object unchanged.
     */
    public void setParentAcfId(Integer parentAcf) {
        this.parentAcfId = parentAcf;
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with root, the raw config field and the parent id; the
        // config getter's substitution does not affect the hash.
        return new HashCodeBuilder(1066399731, -825506549).appendSuper(super.hashCode()).append(this.root)
            .append(this.infrastructureConfig).append(this.parentAcfId).toHashCode();
    }

    @Override
    public boolean equals(Object object) {
        // Arguments that are not AcfInstanceImpl, including null, are unequal; otherwise the
        // superclass state, root, the raw config field and the parent association are compared.
        return !(object instanceof AcfInstanceImpl) ? false :
            (new EqualsBuilder().appendSuper(super.equals(object)).append(this.root, ((AcfInstanceImpl)object).root)
                .append(this.infrastructureConfig, ((AcfInstanceImpl)object).infrastructureConfig)
                .append(this.parentAcf, ((AcfInstanceImpl)object).parentAcf).isEquals());
    }
}
