/*
 * Maps a row of the Users table as a user of one organization: username, password, group and an
 * optional link to a global user. The group is loaded eagerly through the composite join on
 * group_id and organization_id, while groupId is the column that actually gets written. The global
 * user is held only as an id. It is fetched from AuthenticationManagerImpl on first access and
 * then kept in a transient field.
 */
package amadeus.permissions.impl;

import amadeus.authentication.GlobalUser;
import amadeus.authentication.impl.AuthenticationManagerImpl;
import amadeus.common.impl.AbstractDomainObject;
import amadeus.permissions.Group;
import amadeus.permissions.User;

import java.text.MessageFormat;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity(name = "User")
@Table(name = "Users")
@Proxy(lazy = false)
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class UserImpl extends AbstractDomainObject implements User {

	private static final long serialVersionUID = 1L;

	@Column(name = "username")
	private String username;

	@Column(name = "password")
	private String password;

	@Column(name = "group_id", nullable = false)
	private int groupId;

	/**
	 * Both join columns are read-only, so assigning this field alone stores nothing. setGroup also
	 * sets groupId, and groupId is what gets saved.
	 */
	@ManyToOne(fetch = FetchType.EAGER, targetEntity = GroupImpl.class)
	@JoinColumns(
	{ @JoinColumn(name = "group_id", referencedColumnName = "id", insertable = false, updatable = false), @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Group group = null;

	/**
	 * The global user may belong to another organization (a parent's user copied into a child
	 * organization), so it is looked up by its id alone.
	 */
	@Column(name = "globaluser_id")
	private Integer globalUserId;

	@Transient
	private GlobalUser globalUser = null;

	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public GlobalUser getGlobalUser() {
		// Loads only when an id is set and nothing is cached yet. If the lookup returns null, the
		// field stays null and the next call tries again.
		if (globalUser == null && globalUserId != null) {
			globalUser = AuthenticationManagerImpl.getInstance().getGlobalUser(globalUserId);
		}
		return globalUser;
	}

	@Override
	public void setGlobalUser(GlobalUser globalUser) {
		// Passing null clears both the id and the cached object.
		this.globalUserId = globalUser != null ? Integer.valueOf(globalUser.getId()) : null;
		this.globalUser = globalUser;
	}

	@Override
	public Group getGroup() {
		return group;
	}

	@Override
	public void setGroup(Group group) {
		// The group must not be null, because its id is read before anything is assigned.
		this.groupId = group.getId();
		this.group = group;
	}

	@Override
	public String toString() {
		return MessageFormat.format("User (id={0}, number={1}, username={2})", getId(), getNumber(), getUsername());
	}

	@Override
	public int hashCode() {
		// Combines the base class hash with the username, the same fields equals compares.
		return new HashCodeBuilder(-1040234327, 1720318293).appendSuper(super.hashCode()).append(this.username).toHashCode();
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof UserImpl))
			return false;
		UserImpl rhs = (UserImpl) object;
		return new EqualsBuilder().appendSuper(super.equals(object)).append(this.username, rhs.username).isEquals();
	}
}
