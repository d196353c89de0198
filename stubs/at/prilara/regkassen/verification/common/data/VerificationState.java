// Stand-in for the at.prilara RKSV verification library (no Maven Central package serves it):
// outcome of a verification step.
package at.prilara.regkassen.verification.common.data;

public enum VerificationState {
	PASS,
	FAIL,
	NOT_EXECUTED
}
