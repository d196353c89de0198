/*
 * A persistent time rule that computes when its macro next runs. The recurrence picks the day and
 * the trigger supplies the time of day as hhmmss. Macro, trigger and recurrence are each stored as
 * an id column; macro and trigger are also mapped as read-only eager relations, and the recurrence
 * is fetched from the recurrence manager by id. Actions form a lazy list without cascade, so each
 * action must be saved on its own.
 */
package amadeus.biz.timer.impl;

import amadeus.biz.timer.TimeRule;
import amadeus.biz.timer.TimeRuleAction;
import amadeus.biz.timer.Trigger;
import amadeus.biz.timer.recurrences.Recurrence;
import amadeus.biz.timer.recurrences.impl.RecurrenceManagerImpl;
import amadeus.branch.Macro;
import amadeus.branch.impl.MacroImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.impl.AbstractDomainObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

/**
 * Domain object class for Time Rule.<br>
 * 
 * 
 */
@Entity(name = "TimeRule")
@Table(name = "TimeRules")
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Proxy(lazy = false)
public class TimeRuleImpl extends AbstractDomainObject implements TimeRule {

	private static final long serialVersionUID = 1L;

	// <editor-fold defaultstate="collapsed" desc="Instance variables">
	@Column(name = "macro_id", nullable = false)
	private Integer macroId;
	/**
	 * Cascade ALL passes session operations on the rule to its macro, but the join columns cannot
	 * write, so macroId is the stored link.
	 */
	@ManyToOne(fetch = FetchType.EAGER, targetEntity = MacroImpl.class, cascade = { CascadeType.ALL })
	@JoinColumns({
			@JoinColumn(name = "macro_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Macro macro;
	@Column(name = "recurrence_id", nullable = false)
	private Integer recurrenceId;
	/**
	 * Not persisted: setRecurrence fills it, but getRecurrence reads through recurrenceId instead.
	 */
	@Transient
	private Recurrence recurrence;
	@Column(name = "trigger_id", nullable = false)
	private Integer triggerId;
	@ManyToOne(fetch = FetchType.EAGER, targetEntity = TriggerImpl.class, cascade = { CascadeType.ALL })
	@JoinColumns({
			@JoinColumn(name = "trigger_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Trigger trigger;

	@OneToMany(cascade = {}, fetch = FetchType.LAZY, targetEntity = TimeRuleActionImpl.class)
	@JoinColumns({
			@JoinColumn(name = "timerule_id", referencedColumnName = "id"),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id") })
	private List<TimeRuleAction> actions = new ArrayList<TimeRuleAction>();
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Get/Set methods">

	/*
	 * Macro
	 */
	public Macro getMacro() {
		return macro;
	}

	public void setMacro(Macro macro) {
		// The setters keep the id column and the object in step, and passing null clears both.
		this.macroId = macro != null ? macro.getId() : null;
		this.macro = macro;
	}

	/*
	 * Recurrence
	 */
	public Recurrence getRecurrence(ApplicationContext appctx) {
		if (recurrenceId == null) {
			return null;
		}
		// Every call is a fresh manager lookup by id, so it returns the manager's recurrence
		// rather than the field filled by setRecurrence.
		return RecurrenceManagerImpl.getInstance().getRecurrence(appctx, recurrenceId);
	}

	public int getRecurrenceId() {
		return recurrenceId;
	}

	public void setRecurrence(Recurrence recurrence) {
		this.recurrenceId = recurrence != null ? recurrence.getId() : null;
		this.recurrence = recurrence;
	}

	/*
	 * Trigger
	 */
	public Trigger getTrigger() {
		return trigger;
	}

	public void setTrigger(Trigger trigger) {
		this.triggerId = trigger != null ? trigger.getId() : null;
		this.trigger = trigger;
	}

	/*
	 * Actions
	 */
	public List<TimeRuleAction> getActions() {
		return actions;
	}

	/**
	 * Get Next Occurrence from the start of today.
	 */
	public Date getNextOccurrence(ApplicationContext appctx) {
		// Truncates the current local time to midnight, so 14:35:12.250 becomes today
		// 00:00:00.000. If the recurrence gives today, a rule with trigger 030000 can then yield
		// today 03:00, even though that time has passed.
		Date offset = new Date(System.currentTimeMillis());
		offset = DateUtils.setHours(offset, 0);
		offset = DateUtils.setMinutes(offset, 0);
		offset = DateUtils.setSeconds(offset, 0);
		offset = DateUtils.setMilliseconds(offset, 0);
		return getNextOccurrence(appctx, offset);
	}

	/**
	 * Get Next Occurrence after offset.
	 */
	public Date getNextOccurrence(ApplicationContext appctx, Date offset) {
		// Example with trigger 030000 and a recurrence that gives today: with offset today 00:00,
		// today 03:00 is after it and is kept. With offset today 04:00 it is not, so the
		// recurrence is asked again from tomorrow. Any exception, such as a missing trigger or an
		// unparsable time, yields null, as does a recurrence with no further day.
		try {
			// Get next occurrence for the recurrence.
			Date occurrence = RecurrenceManagerImpl.getInstance().getNextOccurrence(getRecurrence(appctx), offset);
			// The recurrence gives the day; its time from the trigger not after offset means the next day on.
			if (occurrence != null && !makeCalendar(occurrence).getTime().after(offset))
				occurrence = RecurrenceManagerImpl.getInstance().getNextOccurrence(getRecurrence(appctx), DateUtils.addDays(occurrence, 1));

			if (occurrence == null) {
				return null;
			}

			// Add time from trigger to that occurrence.
			Calendar c = makeCalendar(occurrence);
			return c.getTime();
		} catch (Exception exc) {
			return null;
		}
	}

	/**
	 * Returns the occurrence's date with hour, minute and second taken from the trigger, in the
	 * default time zone; milliseconds keep the occurrence's value. For "031500" the fields become
	 * 3, 15 and 0.
	 */
	private Calendar makeCalendar(Date occurrence) {
        // Make calendar.
        Calendar c = new GregorianCalendar();
        c.setTime(occurrence);
        // Extract time (hhmmss) from trigger.
        String t = trigger.getTime();
        // Reads fixed positions 0–2, 2–4 and 4–6, so a shorter or non-numeric value makes the
        // Integer parse throw.
        int hour = new Integer(StringUtils.substring(t, 0, 2).trim()).intValue();
        int min = new Integer(StringUtils.substring(t, 2, 4).trim()).intValue();
        int sec = new Integer(StringUtils.substring(t, 4, 6).trim()).intValue();
        c.clear(Calendar.HOUR_OF_DAY);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.SECOND);
        // HOUR_OF_DAY reads the trigger hour on a 24-hour clock, so "150000" means 3 pm.
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, sec);
        if (TimeZone.getDefault().inDaylightTime(c.getTime())) {
        }
        return c;
    }

	private static final long MILLISECONDS_PER_HOUR = 60 * 60 * 1000;

	private static final long MILLISECONDS_PER_DAY = 24 * MILLISECONDS_PER_HOUR;

	// </editor-fold>
}
