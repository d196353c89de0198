/*
 * Maps a VAT rate row of the Vats table to an entity with a long factor, a required label and five
 * optional description columns, while id, number and name come from AbstractDomainObject. Equality
 * and hashing defer to the superclass, equality also requires the same runtime class, and
 * instances sit in Hibernate's second-level cache with nonstrict read-write concurrency.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.Vat;
import amadeus.common.impl.AbstractDomainObject;

import java.text.MessageFormat;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity(name = "Vat")
@Table(name = "Vats")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class VatImpl extends AbstractDomainObject implements amadeus.branch.article.Vat {

    private static final long serialVersionUID = 1L;

    @Column(name = "factor", nullable = false)
    private long factor;

    /**
     * The column is not nullable, so a label must be set before the entity is flushed.
     */
    @Column(name = "label", nullable = false)
    private String label;

    @Column(name = "description1")
    private String description1;

    @Column(name = "description2")
    private String description2;

    @Column(name = "description3")
    private String description3;

    @Column(name = "description4")
    private String description4;

    @Column(name = "description5")
    private String description5;

    @Override
    public long getFactor() {
        return this.factor;
    }

    @Override
    public void setFactor(long factor) {
        this.factor = factor;
    }

    @Override
    public String getLabel() {
        return this.label;
    }

    @Override
    public void setLabel(String label) {
        // Labels longer than 16 characters are cut to their first 15. A 20-character label keeps
        // 15 characters, but a label of exactly 16 is kept whole.
        this.label = label;
        if (this.label != null && this.label.length() > 16) {
            this.label = this.label.substring(0, 15);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Multiplying by 31 keeps the hash consistent with equals, because objects the superclass
        // treats as equal get the same result.
        int result = super.hashCode();
        return prime * result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // Rejects instances of any other class, subclasses included, even when the superclass
        // considers them equal.
        if (getClass() != obj.getClass())
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Shows the superclass's number and name, not the label or factor. MessageFormat formats
        // numbers by locale, so an id of 1234 may print as "1,234".
        return
                MessageFormat.format(
                        "Vat (id={0}, number={1}, name={2})",
                        getId(),
                        getNumber(),
                        getName()
                );
    }

    @Override
    public void setDescription1(String description1) {
        this.description1 = description1;
    }

    @Override
    public String getDescription1() {
        return this.description1;
    }

    @Override
    public void setDescription2(String description2) {
        this.description2 = description2;
    }

    @Override
    public String getDescription2() {
        return this.description2;
    }

    @Override
    public void setDescription3(String description3) {
        this.description3 = description3;
    }

    @Override
    public String getDescription3() {
        return this.description3;
    }

    @Override
    public void setDescription4(String description4) {
        this.description4 = description4;
    }

    @Override
    public String getDescription4() {
        return this.description4;
    }

    @Override
    public void setDescription5(String description5) {
        this.description5 = description5;
    }

    @Override
    public String getDescription5() {
        return this.description5;
    }

}
