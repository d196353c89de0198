/*
 * Base for JWS modules that leave the signing to a SignatureModule set through
 * setOpenSystemSignatureModule; the suite and key serial number are read from that module on every
 * call, so it must be set before either getter runs.
 */
package amadeus.branch.rksv.core;

import amadeus.branch.rksv.JWSModule;
import amadeus.branch.rksv.SignatureModule;
import amadeus.branch.rksv.common.RKSuite;

/**
 * JWS module over a signature module that does the actual signing.
 */
public abstract class AbstractJWSModule implements JWSModule {

	protected SignatureModule openSystemSignatureModule;

	public void setOpenSystemSignatureModule(SignatureModule openSystemSignatureModule) {
		this.openSystemSignatureModule = openSystemSignatureModule;
	}

	public SignatureModule getOpenSystemSignatureModule() {
		return openSystemSignatureModule;
	}

	@Override
	public RKSuite getRKSuite() {
		return openSystemSignatureModule.getRKSuite();
	}

	@Override
	public String getSerialNumberOfKeyID() {
		return openSystemSignatureModule.getSerialNumberOfKeyID();
	}
}
