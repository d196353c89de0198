// Stand-in for the at.prilara RKSV verification library (no Maven Central package serves it):
// marks a concrete verification module with its ID, input properties and version.
package at.prilara.regkassen.verification.common.annotations;

import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VerificationModule {

	VerificationID verificationID();

	VerificationInputOutput[] inputProperties() default {};

	int version() default 1;
}
