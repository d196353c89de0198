/*
 * Hibernate entity for a waiter team, stored in WaiterTeams. It uses a nonstrict read-write cache
 * and is loaded without a lazy proxy. Its id, number and name come from AbstractDomainObject.
 */
package amadeus.branch.teams.impl;

import amadeus.branch.teams.WaiterTeam;
import amadeus.common.impl.AbstractDomainObject;
import amadeus.persistency.AmadeusHibernateInterceptor;

import java.text.MessageFormat;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity(name = "WaiterTeam")
@Table(name = "WaiterTeams")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class WaiterTeamImpl extends AbstractDomainObject implements WaiterTeam {

    private static final long serialVersionUID = 1L;

    static {
        // The two on-save hooks, for instances and memberships, are registered with the shared
        // interceptor when the JVM first initializes this class.
        AmadeusHibernateInterceptor.getInstance().register(WaiterTeamInstanceOnSaveInterceptor.getInstance());
        AmadeusHibernateInterceptor.getInstance().register(WaiterTeamMembershipOnSaveInterceptor.getInstance());
    }

    @Override
    public String toString() {
        return MessageFormat.format("WaiterTeam (id={0}, number={1}, name={2})", getId(), getNumber(), getName());
    }
}
