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

/**
 * This class implements the AcfInstance interface and extends the
 * AbstractDomainObject super class.
 * 
 * 
 */
@Entity(name = "AcfInstance")
@Table(name = "AcfInstances")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class AcfInstanceImpl extends AbstractDomainObject implements
        AcfInstance {

    private static final long serialVersionUID = 1L;

    @Column(name = "root", nullable = false)
    private boolean root = false;

    @Column(name = "global_acf", nullable = true)
    private Integer globalAcfId;

    @Column(name = "parent_acf", nullable = true)
    private Integer parentAcfId;

    /**
     * This is a read-only view of parent_acf, composite with organization_id; it is written only
     * through the parentAcfId column.
     */
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = AcfInstanceImpl.class, optional = true)
    @JoinColumns({
        @JoinColumn(name = "parent_acf", referencedColumnName = "id", insertable = false, updatable = false),
        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private AcfInstance parentAcf;

    @Column(name = "infrastructure_config", nullable = true)
    private String infrastructureConfig;

    /**
     * {@inheritDoc}
     */
    @Transient
    @Override
    public String getInfrastructureConfig() {
        // A blank stored value gives an empty config document on read, so callers never get null;
        // the field itself, which hashCode and equals use, is left as it is.
        if (StringUtils.trimToNull(infrastructureConfig) == null) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><config/>";
        }
        return infrastructureConfig;
    }

    /**
     * Set the infrastructure configuration, prefixing an XML declaration if
     * it is missing.
     * 
     * @param xmlParameters
     *            the configuration XML.
     */
    public void setInfrastructureConfig(final String xmlParameters) {
        if (StringUtils.trimToNull(xmlParameters) != null) {
            // Only a prefix check is made; input that starts with whitespace before the
            // declaration gets a second declaration prepended.
            if (!StringUtils.startsWith(xmlParameters, "<?xml version=")) {
                infrastructureConfig =
                        "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                                + xmlParameters;
            } else {
                infrastructureConfig = xmlParameters;
            }
        } else {
            infrastructureConfig =
                    "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><config/>";
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRoot() {
        return this.root;
    }

    /**
     * Set whether this is the root acf instance.
     * 
     * @param isRoot
     *            true for the root instance.
     */
    public void setRoot(boolean isRoot) {
        this.root = isRoot;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return MessageFormat.format(
                "AcfInstance (id={0}, number={1}, name={2})", getId(),
                getNumber(), getName());
    }

    /**
     * (non-Javadoc)
     * 
     * @see amadeus.branch.AcfInstance#getGlobalAcf()
     */
    @Override
    public GlobalAcf getGlobalAcf() {
        return AuthenticationManagerImpl.getInstance().getAcf(getOrganization(),
                getGlobalAcfId());
    }

    /**
     * Set the related global acf.
     * 
     * @param acf
     *            the global acf, may be null.
     */
    public void setGlobalAcf(final GlobalAcf acf) {
        // Only the id is kept; getGlobalAcf() looks the object up again on every call.
        this.globalAcfId = acf != null ? acf.getId() : null;
    }

    /**
     * (non-Javadoc)
     * 
     * @see amadeus.branch.AcfInstance#getParentAcf()
     */
    @Override
    public AcfInstance getParentAcf() {
        return parentAcf;
    }

    /**
     * Set the parent acf instance.
     * 
     * @param parentAcf
     *            the parent acf instance, may be null.
     */
    public void setParentAcf(final AcfInstance parentAcf) {
        // Both the id and the object are set, so the writable column and the read-only association
        // stay consistent in memory.
        this.parentAcfId = parentAcf != null ? parentAcf.getId() : null;
        this.parentAcf = parentAcf;
    }

    /**
     * Get the id of the related global acf instance.
     * 
     * @return the id of the related global acf instance.
     */
    public Integer getGlobalAcfId() {
        return globalAcfId;
    }

    /**
     * Set the id of the related global acf instance.
     * 
     * @param globalAcfId
     *            the id of the related global acf instance.
     */
    public void setGlobalAcfId(final Integer globalAcfId) {
        this.globalAcfId = globalAcfId;
    }

    /**
     * Get the parent acf instance id.
     * 
     * @return the parent acf instance id.
     */
    public Integer getParentAcfId() {
        return parentAcfId;
    }

    /**
     * Set the parent acf instance id.
     * 
     * @param parentAcfId
     *            the parent acf instance id.
     */
    public void setParentAcfId(final Integer parentAcfId) {
        this.parentAcfId = parentAcfId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // hashCode uses parentAcfId while equals uses the parentAcf object, so the two fields must
        // be kept in sync through setParentAcf.
        return new HashCodeBuilder(1066399731, -825506549)
                .appendSuper(super.hashCode()).append(this.root)
                .append(this.infrastructureConfig).append(parentAcfId)
                .toHashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof AcfInstanceImpl)) {
            return false;
        }
        AcfInstanceImpl rhs = (AcfInstanceImpl) object;
        return new EqualsBuilder().appendSuper(super.equals(object))
                .append(this.root, rhs.root)
                .append(this.infrastructureConfig, rhs.infrastructureConfig)
                .append(this.parentAcf, rhs.parentAcf).isEquals();
    }
}
