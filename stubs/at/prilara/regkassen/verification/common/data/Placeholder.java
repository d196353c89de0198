// Stand-in for the at.prilara RKSV verification library (no Maven Central package serves it):
// placeholder values of verification inputs.
package at.prilara.regkassen.verification.common.data;

public enum Placeholder {
	NULL
}
