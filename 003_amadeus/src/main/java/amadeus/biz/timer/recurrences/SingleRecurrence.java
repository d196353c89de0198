package amadeus.biz.timer.recurrences;

/**
 * Marker type for a one-time recurrence; it adds no members.
 */
public interface SingleRecurrence extends Recurrence
{
}
