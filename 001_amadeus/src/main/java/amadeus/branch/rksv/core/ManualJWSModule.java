package amadeus.branch.rksv.core;

import amadeus.branch.rksv.common.CashBoxUtils;
import amadeus.branch.rksv.impl.RKSVImpl;

import ch.qos.logback.classic.Logger;

import java.security.MessageDigest;

import org.slf4j.LoggerFactory;

/**
 * JWS module that builds the compact representation itself and uses the smart card only to sign
 * the hash.
 */
public class ManualJWSModule extends AbstractJWSModule
	{
	
	private static Logger logger = (Logger) LoggerFactory.getLogger("RKSV"); 

	
	/**
	  * <p>
	  * <b>Signatur des Belegs und der Startbeleg-Kennzahl</b>.
	  * </p>
	  * 
	  * Folgende Daten werden übergeben:
	  * <pre>
	  * machineCodeRepOfReceipt
	  * </pre>
	  * 
	  *	<p>
	  * <b>Methode signMachineCodeRepOfReceipt:</b>
	  * </p>  
	  *                            
	  * <p>
	  * Liefert die aus den übergebenen Daten erzeugte, Base64URL kodierte
	  * JWS Compact Repräsentation zurück, im Fehlerfall null.
	  * </p>
	  * 
	  * <p>
	  * Die Abschnitte haben dabei folgende Bedeutung <br/>
	  * <ul>
	  * <li>1.Abschnitt header: fest vorgegebener, Base64URL kodierter JWS-Header
	  * </li>
	  * 
	  * <li>
	  * 2.Abschnitt payload: machineCodeRepOfReceipt (die QR-Code Zeichenkette), 
	  * kodiert als Base64URL
	  * </li>
	  * 
	  * <li>
	  * 3.Abschnitt signature: Signatur über den SHA-256-Hash folgender Daten: <br/>
	  *  <pre>     
	  *     JWSData = Base64URL (header) + "." + Base64URL (Beleg + SZ)
	  * </pre>
	  * </li>
	  * 
	  * <li>
	  * JWSCompactRepresentation = JWSData + "." + Base64URL (signature)
	  * </li>
	  * 
	  * </ul>
	  * <b> Ausfall der Sicherheitseinrichtung:</b>
	  * 
	  * 	Ist der Parameter lastSignatureCallDamaged gesetzt, keine Smartcard verbunden oder
	  * 	die gelieferte Signatur ungültig, wird keine Signatur gebildet. Der Signaturteil
	  * 	enthält dann den Base64URL kodierten Ersatzwert:
	  * 
	  * 	"Sicherheitseinrichtung ausgefallen" (ohne Anfuehrungszeichen!)
	  * 
	  * 	Bei gesetztem lastSignatureCallDamaged wird zusätzlich ein Nullbeleg
	  * 	als erforderlich markiert.
	  * 
	  * </p>
	  */

	@Override
	public String signMachineCodeRepOfReceipt(String machineCodeRepOfReceipt, boolean lastSignatureCallDamaged, String smartCardID)
			{
			try
				{
				if ( logger.isDebugEnabled() ) 
					{
					logger.debug("ManualJWSModule.signMachineCodeRepOfReceipt(machineCodeRepOfReceipt=" + machineCodeRepOfReceipt +
							 ", lastSignatureCallDamaged=" + lastSignatureCallDamaged + ", smartCardID=" + smartCardID);
					}
				
				/*****************************************************
				 * JWS Headerdaten definieren
				 *****************************************************/
				String jwsHeaderBase64Url = "eyJhbGciOiJFUzI1NiJ9";
				
				/*****************************************************
				 * 2.Abschnitt: machineCodeRepOfReceipt (die QR-Code Zeichenkette) 
				 * als Base64URL kodiert
				 *****************************************************/
				String jwsPayloadBase64Url = CashBoxUtils.base64Encode(machineCodeRepOfReceipt.getBytes(), true);

				/*****************************************************
				 * 3.Abschnitt: Signatur über  Base64URL (header) + "." + Base64URL (Beleg + SZ),
				 * als Base64URL kodiert
				 *****************************************************/
				String jwsSignatureBase64Url = null;

				/*****************************************************
				 * Signaturgröße: 64 Bytes
				 *****************************************************/
				
				String jwsDataToBeSigned = jwsHeaderBase64Url + "." + jwsPayloadBase64Url;
				// The platform default charset is used here and for the payload, so the signed
				// bytes depend on it.
				byte[] toSign = jwsDataToBeSigned.getBytes();

				// The signature is computed over this SHA-256 hash rather than the raw JWS data.
				MessageDigest md = MessageDigest.getInstance("SHA-256");

				md.update(toSign);

				// SHA256
				byte[] toSignSHA256 = md.digest();
				
				
				// Starts as failed and is cleared only when a valid 64-byte signature comes back;
				// it only affects the debug output.
				Boolean signaturAusgefallen = true;
				if (openSystemSignatureModule.isSmartCardConnected(smartCardID)) 
					{
					
					// A damaged previous call forces the replacement value even with a card
					// connected, and only this path marks a zero receipt as required.
					if ( lastSignatureCallDamaged ) 
						{
						jwsSignatureBase64Url = "Sicherheitseinrichtung ausgefallen";
						jwsSignatureBase64Url = CashBoxUtils.base64Encode( jwsSignatureBase64Url.getBytes() , true );
						
						/*****************************************************
						 * setNullBelegErforderlich(true) setzen 
						 *****************************************************/
						RKSVImpl.getInstance().setNullBelegErforderlich(true);
						
						}
					else
						{
						byte[] signatureResult = openSystemSignatureModule.signData(toSignSHA256, smartCardID);
						// A null signature or one of any other length counts as a failure; the
						// replacement value is written, but no zero receipt is marked.
						if (signatureResult != null && signatureResult.length == 64) 
							{
							jwsSignatureBase64Url = CashBoxUtils.base64Encode(signatureResult, true);
							signaturAusgefallen = false;
							} 
						else
							{
							// signaturausfall
							jwsSignatureBase64Url = "Sicherheitseinrichtung ausgefallen";
							jwsSignatureBase64Url = CashBoxUtils.base64Encode( jwsSignatureBase64Url.getBytes() , true );
							}
						}
					}
				else
					{
					// Without a connected card the replacement value is used, and no zero receipt
					// is marked.
					jwsSignatureBase64Url = "Sicherheitseinrichtung ausgefallen";
					jwsSignatureBase64Url = CashBoxUtils.base64Encode( jwsSignatureBase64Url.getBytes() , true );
					}

				
				// Always three Base64URL parts joined by dots, whether or not a real signature was
				// produced.
				String jwsCompactRepresentation = jwsHeaderBase64Url + "." + jwsPayloadBase64Url + "." +jwsSignatureBase64Url;
				
				if ( logger.isDebugEnabled() ) 
					{
					if ( signaturAusgefallen )
						logger.debug("ManualJWSModule.signMachineCodeRepOfReceipt():  ERROR - Sicherheitseinrichtung ausgefallen");
					
					logger.debug("ManualJWSModule.signMachineCodeRepOfReceipt(): jwsCompactRepresentation=" + jwsCompactRepresentation);
					}
				
				return jwsCompactRepresentation;
				}
			catch (Exception e) 				
				{
				// Any exception, for example a missing SHA-256 provider or a null receipt string,
				// ends in a null return.
				e.printStackTrace();
				}

			return null;
			}
	}
