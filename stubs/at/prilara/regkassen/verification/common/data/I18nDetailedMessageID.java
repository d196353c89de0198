// Stand-in for the at.prilara RKSV verification library (no Maven Central package serves it):
// IDs of the detailed messages a verification step reports.
package at.prilara.regkassen.verification.common.data;

public enum I18nDetailedMessageID {
	INPUT_INCOMPLETE,
	INPUT_INCOMPLETE_EMPTY_VALUE,
	INVALID_INPUT,
	SIGNATURE_INVALID,
	CHAINING_VALUE_INVALID,
	TURNOVER_COUNTER_INVALID
}
